#!/usr/bin/env bash
# Starts the stub server from stubs/, runs the example app under Robolectric, which prints the SID
# and phone id it got, then stops the server. The server prints each batch that arrived.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
java stubs/StatsStubServer.java "$port" &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -q -B org.codehaus.mojo:exec-maven-plugin:3.5.0:exec -Dexec.classpathScope=test -Dexec.executable=java \
    -Dexec.args="-Drobolectric.usePreinstrumentedJars=false -Dstub.port=$port -cp %classpath cz.obrirel.stats.example.ExampleLauncher"
