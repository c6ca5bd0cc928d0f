#!/bin/bash
# Starts the program here, under Robolectric, with the bank host stand-in of stubs/, and does a
# cashier application's part: ./run.sh METHOD JSON [METHOD JSON ...] prints each JSON answer.
set -e
cd "$(dirname "$0")"
mkdir -p target
printf '%s\n' "$@" > target/calls.txt
rm -f target/answers.txt
mvn -q -B test -Dtest=CashierExample -Dsurefire.failIfNoSpecifiedTests=false \
	-Dcalls="$PWD/target/calls.txt" -Danswers="$PWD/target/answers.txt" > target/run.log 2>&1 \
	|| { cat target/run.log; exit 1; }
cat target/answers.txt
