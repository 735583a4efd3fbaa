#!/usr/bin/env bash
# For the web stand-ins: makes their self-signed certificate (for *.qweatherapi.com and *.amap.com),
# a trust store holding only that certificate, and a hosts file that points the services' names at
# this machine, all in target/stubs/. The JVM takes them through -Djdk.net.hosts.file and
# -Djavax.net.ssl.trustStore (the pom's surefire argLine and the README's commands); the app's code
# keeps the hosts it names.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/stubs
mkdir -p "$d"
if [ ! -f "$d/trust.p12" ]; then
    rm -f "$d/server.p12"
    keytool -genkeypair -alias stand-ins -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=MotoNav stand-ins" \
        -ext "SAN=dns:*.qweatherapi.com,dns:*.amap.com,dns:amap.com" \
        -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stand-ins -keystore "$d/server.p12" -storepass changeit -file "$d/stand-ins.cer"
    keytool -importcert -noprompt -alias stand-ins -file "$d/stand-ins.cer" -keystore "$d/trust.p12" \
        -storetype PKCS12 -storepass changeit
fi
echo "127.0.0.1 localhost motonav.qweatherapi.com m.amap.com surl.amap.com www.amap.com amap-pc-ssr.amap.com" > "$d/hosts"
