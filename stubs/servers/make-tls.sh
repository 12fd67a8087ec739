#!/usr/bin/env bash
# Stand-in for Cloud Storage's certificate: makes, once, the self-signed key pair that the storage
# stand-in serves (keystore.p12) and a trust store holding its certificate (truststore.p12), in $1.
set -eu
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -alias stand-in \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=storage.googleapis.com" \
  -ext "SAN=dns:storage.googleapis.com,dns:oauth2.googleapis.com,dns:localhost" -noprompt
keytool -exportcert -keystore "$dir/keystore.p12" -storepass changeit -alias stand-in -file "$dir/stand-in.cer"
keytool -importcert -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit -alias stand-in \
  -file "$dir/stand-in.cer" -noprompt
