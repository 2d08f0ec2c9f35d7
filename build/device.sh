#!/usr/bin/env bash
# Starts the app on the device stand-in (stubs/device): builds, then runs MainActivity under
# Robolectric with the stand-in game server in-process, reading commands from standard input.
# Usage: build/device.sh            (type "help" at the prompt; "quit" ends)
#        build/device.sh < session.txt
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never test-compile >&2
CP=target/device-classpath.txt
if [ ! -s $CP ] || [ pom.xml -nt $CP ]; then
  mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=$CP >&2
fi
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat $CP)" se.brisatra.quizkampen.device.Device
