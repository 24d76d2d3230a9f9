#!/usr/bin/env bash
# Builds the app and runs all its tests under Robolectric against the stand-ins in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
source scripts/standin.sh
mvn -B test "$@"
