#!/usr/bin/env bash
# Stands in for the exchange's communication server (MD + UD link), which cannot be had here.
# Compiles the stand-in's sources beside this script against the program's build (target/ezoes.jar,
# target/lib/*.jar) and starts it on 127.0.0.1: MD port 10005 + 100*envNo, UD port 10006 + 100*envNo.
# Usage: stubs/exchange/run.sh [envNo]      (default: envNo of run/ezoes.ini, else 0)
# Settings beside this script: exchange.properties, users.properties, instruments.txt.
# NTP for the clock-sync job is chrony, see stubs/chrony.conf.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
[ -f "$root/target/ezoes.jar" ] || { echo "build first: mvn -q package -DskipTests" >&2; exit 1; }
env="${1:-}"
if [ -z "$env" ]; then
  env="$(sed -n 's/^[[:space:]]*envNo[[:space:]]*=[[:space:]]*\([0-9][0-9]*\).*/\1/p' \
         "${EZOES_HOME:-$root/run}/ezoes.ini" 2>/dev/null | head -n 1)"
  env="$((10#${env:-0}))"
fi
out="${TMPDIR:-/tmp}/exchange-stand-in"
# runs on a copy of the build, so that a new build does not change the jars under it
mkdir -p "$out/lib"
cp "$root/target/ezoes.jar" "$root"/target/lib/*.jar "$out/lib/"
cp="$out/lib/ezoes.jar"
for j in "$out"/lib/*.jar; do cp="$cp:$j"; done
javac -encoding UTF-8 -nowarn -d "$out" -cp "$cp" "$here"/*.java
# the exchange keeps the time of the console's default zone (timezone in ezoes.ini: GMT+08:00)
exec java -Duser.timezone=GMT+08:00 -Dexchange.dir="$here" -cp "$out:$cp" exchange.Exchange "$env"
