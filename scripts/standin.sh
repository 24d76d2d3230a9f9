#!/usr/bin/env bash
# Builds and starts the Supabase stand-in (stubs/supabase, which also holds the LiveKit stand-in's rooms) in the
# background on this machine, waits until it answers, and stops it when the calling shell exits. Sourced by test.sh
# and start.sh.
set -euo pipefail
: "${STANDIN_PORT:=54321}"
export STANDIN_PORT
mvn -B -q -f stubs/supabase/pom.xml package -DskipTests
java -jar stubs/supabase/target/supabase-standin.jar > target/standin.log 2>&1 &
STANDIN_PID=$!
trap 'kill $STANDIN_PID 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
    if curl -s -o /dev/null "http://127.0.0.1:$STANDIN_PORT/auth/v1/settings"; then break; fi
    sleep 0.2
done
export LIGHTGRAB_SUPABASE_URL="http://127.0.0.1:$STANDIN_PORT"
export LIGHTGRAB_SUPABASE_PUBLISHABLE_KEY="${STANDIN_ANON_KEY:-standin-anon-key}"
