#!/bin/bash
# Compiles main + test (one mvn at a time), prints errors only; log in /tmp/plan/last-compile.log
cd "$(dirname "$0")/.." && mkdir -p /tmp/plan
flock /tmp/plan/mvn.lock mvn -B -q -Dstyle.color=never test-compile "$@" > /tmp/plan/last-compile.log 2>&1; rc=$?
# aapt's own messages are hidden by -q: add them
grep -q '(aapt) on project' /tmp/plan/last-compile.log && cat target/aapt.log >> /tmp/plan/last-compile.log
# each error once (the failure summary repeats them)
sed -e 's/\x1b\[0m//g' -e '/Failed to execute goal.*compile/Q' /tmp/plan/last-compile.log | grep -av -e '^\[WARNING\]' -e 'not compatible with this version of compiler'
grep -q '(aapt) on project' /tmp/plan/last-compile.log && cat target/aapt.log
exit $rc
