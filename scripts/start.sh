#!/usr/bin/env bash
# Starts the app under Robolectric, its host: LightGrabApp and MainActivity are created as Android creates them and
# the screen shown is saved as target/screen.png. With LIGHTGRAB_SUPABASE_URL unset (as in `bash scripts/start.sh
# --no-backend`) the build has no backend settings; otherwise the stand-ins are started and the app points at them.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
if [ "${1:-}" = "--no-backend" ]; then
    unset LIGHTGRAB_SUPABASE_URL LIGHTGRAB_SUPABASE_PUBLISHABLE_KEY
else
    source scripts/standin.sh
fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
echo "Saved target/screen.png"
