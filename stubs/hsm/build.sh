#!/usr/bin/env bash
# Builds the HSM stand-in's JNI shim (development and tests only; not the real caviumjca library):
# target/native/libcaviumjca.so for this machine's architecture (x86_64 or aarch64), from
# src/main/c/caviumjca.c with gcc and the JDK's JNI headers. Point java.library.path at target/native.
set -euo pipefail
cd "$(dirname "$0")"
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Werror -I"$JDK/include" -I"$JDK/include/linux" \
	-o target/native/libcaviumjca.so src/main/c/caviumjca.c
echo "built $(pwd)/target/native/libcaviumjca.so ($(uname -m))"
