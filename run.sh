#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's Swing window.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --appclassloader system com.zalnera.flyweb.nemomail
