#!/bin/bash
# Runs the tests (one mvn at a time), e.g. scripts/test.sh -Dtest=CartTest; full log in /tmp/plan/last-test.log
cd "$(dirname "$0")/.." && mkdir -p /tmp/plan
flock /tmp/plan/mvn.lock mvn -B test "$@" > /tmp/plan/last-test.log 2>&1; rc=$?
grep -aE 'Tests run:|<<<|BUILD|^\[ERROR\] (  |/)' /tmp/plan/last-test.log | grep -av '^\s*at ' | head -80
exit $rc
