#!/usr/bin/env bash
# Starts the browser in MicroEmulator from target/app.jad (built by `mvn package`), under Xvfb
# when there is no display. Record stores and the JSR-75 file roots live in target/mehome.
set -eu
cd "$(dirname "$0")"
[ -f target/app.jad ] && [ -f target/test-classes/Gateway.class ] || mvn -B -q -DskipTests package
mvn -B -q dependency:get -Dtransitive=false -Dartifact=org.microemu:microemulator:2.0.4
mvn -B -q dependency:get -Dartifact=org.microemu:microemu-jsr-75:2.0.4
mvn -B -q dependency:get -Dartifact=org.jsoup:jsoup:1.24.1
M2=$HOME/.m2/repository/org/microemu
# the stand-in gateway (stubs/gateway, built with the tests) on the descriptor's 127.0.0.1:18075
java -cp "target/test-classes:$HOME/.m2/repository/org/jsoup/jsoup/1.24.1/jsoup-1.24.1.jar" Gateway 18075 &
GATEWAY_PID=$!
XVFB_PID=
trap 'kill $GATEWAY_PID $XVFB_PID 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 800x600x24 -nolisten tcp &
  XVFB_PID=$!
  export DISPLAY=:99
  sleep 1
fi
mkdir -p target/mehome
java -Duser.home="$PWD/target/mehome" \
  -cp "$M2/microemulator/2.0.4/microemulator-2.0.4.jar:$M2/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar:target/app.jar:target/app-wma.jar" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --resizableDevice 240 320 target/app.jad
