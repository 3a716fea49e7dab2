#!/bin/sh
# Builds each stand-in native library stubs/native/NAME.c into OUT/libNAME.so.
# A line "// gcc: FLAGS" in a source gives its extra link flags.
set -e
out=$1
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for src in "$(dirname "$0")"/*.c; do
    [ -e "$src" ] || continue
    name=$(basename "$src" .c)
    flags=$(sed -n 's|^// gcc: ||p' "$src")
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$src" $flags
done
