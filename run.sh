#!/usr/bin/env bash
# Builds the MIDlet, starts the gateway stand-in on this machine and the MIDlet in MicroEmulator's
# Swing window, pointed at the stand-in for both the gateway and the WAP proxy.
set -e
cd "$(dirname "$0")"
port=${GATEWAY_PORT:-18070}
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
java stubs/gateway/Gateway.java "$port" stubs/gateway/site &
gateway=$!
trap 'kill $gateway' EXIT
java -Dflyweb.gateway="http://127.0.0.1:$port/web/servlet" -Dflyweb.proxy="http://127.0.0.1:$port/proxy" \
    -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --appclassloader system com.zalnera.flyweb.nemomail
