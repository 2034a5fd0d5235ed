#!/bin/sh
# STAND-IN build for the app's native libraries (NOT the real ones): builds the stand-in
# libshnative.so (shnative.c: JNI crypto + remote-access engine stand-in, OpenSSL libcrypto)
# and an empty stand-in libc++_shared.so (cxx_shared.c) with gcc.
#
# Usage: stubs/native/build.sh OUTPUT_DIR        e.g. stubs/native/build.sh target/native
# Needs gcc, a JDK (JAVA_HOME, else found from `javac` on PATH) and libssl-dev (OpenSSL 3).
# Then run Java with -Djava.library.path=OUTPUT_DIR.
set -eu

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTPUT_DIR" >&2
    exit 2
fi
out=$1
src=$(cd "$(dirname "$0")" && pwd)

# JDK home: $JAVA_HOME if it has jni.h, else the JDK that owns `javac`.
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    javac_path=$(command -v javac || true)
    if [ -z "$javac_path" ]; then
        echo "$0: no JDK found (set JAVA_HOME or put javac on PATH)" >&2
        exit 1
    fi
    jdk=$(dirname "$(dirname "$(readlink -f "$javac_path")")")
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "$0: $jdk/include/jni.h not found" >&2
    exit 1
fi

CC=${CC:-gcc}
CFLAGS="-O2 -g -Wall -Wextra -fPIC -std=c11"
JNI_INC="-I$jdk/include -I$jdk/include/linux"

mkdir -p "$out"
$CC $CFLAGS $JNI_INC -shared -o "$out/libshnative.so" "$src/shnative.c" -lcrypto -lpthread
$CC $CFLAGS -shared -o "$out/libc++_shared.so" "$src/cxx_shared.c"
echo "built $out/libshnative.so and $out/libc++_shared.so"
