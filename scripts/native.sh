#!/usr/bin/env bash
# Run by Maven in process-classes: builds the native stand-in (stubs/native/facesdk.c) into the
# four libraries that FaceNative loads. libfacesdk holds the functions; the other three are empty.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1 out=$2
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libfacesdk.so" stubs/native/facesdk.c
for name in facesdk-new search implementation; do
    gcc -shared -fPIC -x c /dev/null -o "$out/lib$name.so"
done
