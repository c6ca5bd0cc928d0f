#!/bin/bash
# Starts the program here, under Robolectric, with the bank host stand-in of stubs/, and does a
# cashier application's part: ./run.sh METHOD JSON [METHOD JSON ...] prints each JSON answer.
set -e
cd "$(dirname "$0")"
mkdir -p target
printf '%s\n' "$@" > target/calls.txt
rm -f target/answers.txt
# the bank host stand-in and the PIN pad stand-in share a master key; the pad types PIN
tmk=${TMK:-$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')}
mvn -q -B test -Dtest=CashierExample -Dsurefire.failIfNoSpecifiedTests=false \
	-Dhost.tmk="$tmk" -Dpos.pinpad.tmk="$tmk" -Dpos.pin="${PIN:-123456}" \
	-Dcalls="$PWD/target/calls.txt" -Danswers="$PWD/target/answers.txt" > target/run.log 2>&1 \
	|| { cat target/run.log; exit 1; }
cat target/answers.txt
