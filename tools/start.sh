#!/usr/bin/env bash
# The README's start command: builds, starts the stub servers and launches the app's launcher activity under
# Robolectric (AppLauncher), walking the steps given as the first argument.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.graphicsMode="$mode" -Dapp.steps="${1:-}"
