#!/usr/bin/env bash
# Stand-in for the app's server: makes the TLS material the local stand-in server uses.
# Usage: certs.sh DIR  -> DIR/ca.crt, DIR/server.key, DIR/server.crt and DIR/trust.p12
# (PKCS12, password changeit, holding the CA) for the test JVM. Does nothing when DIR/trust.p12 exists.
set -euo pipefail
DIR="${1:?usage: certs.sh DIR}"
[ -f "$DIR/trust.p12" ] && exit 0
HERE="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$DIR"
TMP="$(mktemp -d "$DIR/.tmp.XXXXXX")"
trap 'rm -rf "$TMP"' EXIT

# SAN: every name in the hosts file, plus *.example, 127.0.0.1 and localhost.
SAN="DNS:*.example,DNS:localhost,IP:127.0.0.1"
for n in $(grep -v '^\s*#' "$HERE/hosts" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u); do
  [ "$n" = localhost ] || SAN="$SAN,DNS:$n"
done

openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Driver app stand-in CA" \
  -keyout "$TMP/ca.key" -out "$TMP/ca.crt" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=api.example" -keyout "$TMP/server.key" -out "$TMP/server.csr" 2>/dev/null
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=%s\n' "$SAN" > "$TMP/ext.cnf"
openssl x509 -req -in "$TMP/server.csr" -CA "$TMP/ca.crt" -CAkey "$TMP/ca.key" -CAcreateserial \
  -days 3650 -sha256 -extfile "$TMP/ext.cnf" -out "$TMP/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias standin-ca -file "$TMP/ca.crt" \
  -keystore "$TMP/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1

mv -f "$TMP/ca.crt" "$TMP/server.key" "$TMP/server.crt" "$DIR/"
mv -f "$TMP/trust.p12" "$DIR/trust.p12"   # last: its presence means the set is complete
