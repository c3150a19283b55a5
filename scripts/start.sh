#!/bin/bash
# Starts the app in its host, Robolectric: the launcher activity's first screen, its texts printed
# and a PNG saved as target/start-screen.png.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q surefire:test -Dtest=AppLaunch -Dstyle.color=never | grep -oE "(ÉCRAN|PNG): .*"
