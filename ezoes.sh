#!/usr/bin/env bash
# Starts the console: ./ezoes.sh [-DshareType=BSHR] [-M]
# Runs sse.ngts.val2legacy.EZOES from ./run (ezoes.ini, cfgA/, misc/, log4j/) with the class path
# the build lays out in target/ (ezoes.jar first, then target/lib/*.jar, mina-core as mina-core.jar).
# stubs/bin goes first on the PATH: it holds the stand-ins for cmd, notepad and EzOESCfg.exe.
root="$(cd "$(dirname "$0")" && pwd)"
[ -f "$root/target/ezoes.jar" ] || { echo "build first: mvn -q package -DskipTests" >&2; exit 1; }
cp="$root/target/ezoes.jar"
for j in "$root"/target/lib/*.jar; do cp="$cp:$j"; done
jvm=(); app=()
for a in "$@"; do case "$a" in -D*) jvm+=("$a") ;; *) app+=("$a") ;; esac; done
cd "${EZOES_HOME:-$root/run}" || exit 1
export PATH="$root/stubs/bin:$PATH"
exec java "${jvm[@]}" -cp "$cp" sse.ngts.val2legacy.EZOES "${app[@]}"
