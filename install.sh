#!/bin/bash
# Installs what the build needs on a new machine: Debian's aapt and framework resources, unzip and
# openssl, and the stand-in server's npm packages.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v openssl >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip openssl
fi
[ -d stubs/server/node_modules/socket.io ] || (cd stubs/server && npm ci --no-audit --no-fund)
