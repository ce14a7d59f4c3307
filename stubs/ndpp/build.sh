#!/bin/bash
# Builds the libndpp stand-in (ndpp.c) into $1 (default: current directory) as libndpp.so.
set -euo pipefail
out="${1:-.}"
jdk="${JAVA_HOME:-}"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    "$(dirname "$0")/ndpp.c" -o "$out/libndpp.so" -lcrypto -llzma
