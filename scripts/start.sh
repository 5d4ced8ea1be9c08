#!/bin/sh
# Start command: builds the app, starts the stand-in game server (stubs/server) on a loopback
# port, points Config's setting at it and runs the app on Robolectric (ShellAppStart), which
# prints what the screen shows and writes a screenshot (target/start.png).
# Usage: scripts/start.sh [login-id]   (with an id, the login dialog is answered with it)
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
java stubs/server/GameServer.java "$PORT" stubs/server/www &
SERVER=$!
trap 'kill $SERVER' EXIT
ENDPOINT="http://127.0.0.1:$PORT"
ARGS="-Dshellapp.endpoint=$ENDPOINT -Dshellapp.whitelist=$ENDPOINT/json/webview.json -Dshellapp.servertype=prod_sandbox"
[ -n "$1" ] && ARGS="$ARGS -Dshellapp.login=$1"
mvn -B -q test -Dtest=ShellAppStart -Dsurefire.failIfNoSpecifiedTests=false "-Dshellapp.args=$ARGS" \
  -Dsurefire.useFile=false -DtrimStackTrace=false -Dsurefire.redirectTestOutputToFile=false 2>&1 \
  | grep -E '^(Dialog|WebView URL|Screenshot|\[ERROR\])' || true
