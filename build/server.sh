#!/usr/bin/env bash
# Runs the stand-in game server (stubs/server) on its own, on 127.0.0.1:8787.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt
exec java -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" se.brisatra.stubserver.StubGameServer
