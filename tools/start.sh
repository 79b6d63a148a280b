#!/usr/bin/env bash
# Starts the app as a user would here: the stand-in server on this machine first, then the app (App and the
# launcher StartActivity) in its host, Robolectric, pointed at the server by server.url. It prints the screen
# the app lands on and saves a screenshot (target/screenshots/launch.png). PORT and SECONDS_TO_RUN may be set.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8090}
java stubs/server/stubserver/StubServer.java "$PORT" stubs/server/seed.json &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 1 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.2
done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false \
  -Dserver.url="http://127.0.0.1:$PORT" -Dlaunch.seconds="${SECONDS_TO_RUN:-5}"
