#!/bin/bash
# Starts the program here, under Robolectric, with the bank host stand-in of stubs/, and does a
# cashier application's part and the part of the person at the terminal: ./run.sh WORDS prints
# each call's JSON answer, each screen step's page and message, then what was printed (see
# CashierExample for the words). ./run.sh api runs the CupApi example instead.
set -e
cd "$(dirname "$0")"
mkdir -p target
# leading -Dname=value words are settings (see README), passed on to the program and the host
settings=(); while [[ $1 == -D* ]]; do settings+=("$1"); shift; done
printf '%s\n' "$@" > target/calls.txt
rm -f target/answers.txt target/printer.out
example=CashierExample
[ "$1" = api ] && example=CupApiExample
# the bank host stand-in and the PIN pad stand-in share a master key; the pad types PIN
tmk=${TMK:-$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')}
mvn -q -B test -Dtest=$example -Dsurefire.failIfNoSpecifiedTests=false \
	-Dhost.tmk="$tmk" -Dpos.pinpad.tmk="$tmk" -Dpos.pin="${PIN:-123456}" -Dpos.printer.out="$PWD/target/printer.out" \
	-Dcalls="$PWD/target/calls.txt" -Danswers="$PWD/target/answers.txt" "${settings[@]}" > target/run.log 2>&1 \
	|| { cat target/run.log; exit 1; }
cat target/answers.txt
[ ! -s target/printer.out ] || { echo "printed (target/printer.out):"; cat target/printer.out; }
