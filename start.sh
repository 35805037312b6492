#!/usr/bin/env bash
# The start: runs the Stratos stand-in on loopback, then opens the app's launcher in Robolectric
# pointed at it and prints what the screen shows. Pass USER:PASSWORD to log in, e.g.
#   bash start.sh alice:alice123
set -e
cd "$(dirname "$0")"
port=${PORT:-8089}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stratos.StratosServer "$port" &
trap 'kill $!' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=StartApp -Dblocmobile.server="http://127.0.0.1:$port" ${1:+-Dlogin="$1"}
