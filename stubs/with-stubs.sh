#!/usr/bin/env bash
# Starts the stand-in servers, runs the command given (from the project root), then stops them:
#   relay/RelayStub.java    the game's WebSocket relay, as wss://PLAY_DOMAIN (TLS, port 443 of 127.0.0.2)
#   deezer/DeezerStub.java  the Deezer API, as https://api.deezer.com (TLS, port 443 of 127.0.0.3)
# The app keeps its addresses: .run/hosts maps both names to those loopback addresses and
# .run/truststore.p12 trusts their self-signed certificate; pom.xml hands both to the test JVM
# (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore). Needs java, keytool and mvn; binds port 443.
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/.run" RELAY_ADDR=127.0.0.2 DEEZER_ADDR=127.0.0.3 PASS=changeit
PLAY_DOMAIN=$(grep -o 'PLAY_DOMAIN = "[^"]*"' ../src/main/java/com/bravirio/net/RelayHostConnection.kt | cut -d'"' -f2)
DEEZER_HOST=$(grep -o 'BASE_URL = "https://[^"]*"' ../src/main/java/com/bravirio/deezer/DeezerApiClient.kt | cut -d/ -f3 | tr -d '"')
rm -rf "$RUN" && mkdir -p "$RUN"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=stub \
    -ext "SAN=dns:$PLAY_DOMAIN,dns:$DEEZER_HOST" -keystore $RUN/server.p12 -storetype PKCS12 -storepass $PASS 2>/dev/null
keytool -exportcert -alias stub -keystore $RUN/server.p12 -storepass $PASS -file $RUN/server.cer 2>/dev/null
keytool -importcert -noprompt -alias stub -file $RUN/server.cer -keystore $RUN/truststore.p12 \
    -storetype PKCS12 -storepass $PASS 2>/dev/null
printf '127.0.0.1 localhost\n%s %s\n%s %s\n' $RELAY_ADDR "$PLAY_DOMAIN" $DEEZER_ADDR "$DEEZER_HOST" > $RUN/hosts
TLS="-Djavax.net.ssl.keyStore=$RUN/server.p12 -Djavax.net.ssl.keyStorePassword=$PASS"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=$RUN/classpath > $RUN/mvn.log || { cat $RUN/mvn.log >&2; exit 1; }
# The relay is started again whenever it stops: a test stops it (its pid is in .run/relay.pid) to
# see the host go offline and come back.
while :; do
    java $TLS -cp "$(cat $RUN/classpath)" relay/RelayStub.java $RELAY_ADDR 443 >> $RUN/relay.log 2>&1 &
    echo $! > $RUN/relay.pid
    wait $! || true
done &
pids=$!
java $TLS deezer/DeezerStub.java $DEEZER_ADDR 443 > $RUN/deezer.log 2>&1 &
pids="$pids $!"
trap 'kill $pids 2>/dev/null; kill "$(cat $RUN/relay.pid)" 2>/dev/null || true' EXIT
for _ in $(seq 150); do
    grep -qs listening $RUN/relay.log && grep -qs listening $RUN/deezer.log && break
    sleep 0.2
done
grep -qs listening $RUN/relay.log && grep -qs listening $RUN/deezer.log || { cat $RUN/*.log >&2; exit 1; }
cd ..
"$@"
