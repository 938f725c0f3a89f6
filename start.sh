#!/bin/bash
# Starts the app: the stand-in server (stubs/server) and, under Robolectric, the launcher activity.
# Usage: bash start.sh [granted]   ("granted": as after the driver gave the permissions)
set -euo pipefail
cd "$(dirname "$0")"
bash ./install.sh
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.file=false -Dapp.permissions="${1:-fresh}"
