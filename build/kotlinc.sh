#!/usr/bin/env bash
# Compiles the app (main: src/main/java, the Google stand-ins in stubs/google, R) or the tests
# (test: src/test/java, the server stand-in in stubs/server) with Kotlin 1.7.22, the last version
# whose Android Extensions plugin runs, as the kotlinx.android.synthetic imports need.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
# test-parameter-injector, brought by Robolectric, crashes kotlinc under -Xskip-metadata-version-check
CP=$(tr ':' '\n' < "$T/classpath-$1.txt" | grep -v -e '\.aar$' -e test-parameter-injector | paste -sd: -)
CP="$CP:$T/aar-classes"
if [ "$1" = main ]; then
    OUT=$T/classes; SRC=(src/main/java stubs/google "$T/generated-sources/r")
else
    OUT=$T/test-classes; SRC=(); CP="$T/classes:$CP"
    for d in src/test/java stubs/server; do [ -d $d ] && SRC+=($d); done
fi
mkdir -p "$OUT"
# up to date: no source changed since the last compile
STAMP=$T/kotlinc-$1.stamp
if [ -f "$STAMP" ] && [ -z "$(find "${SRC[@]}" "$T/classes" src/main/res -newer "$STAMP" -type f | head -1)" ]; then exit 0; fi
# classes of deleted sources go too
find "$OUT" -name '*.class' -delete
java -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 1.8 -nowarn \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
    -Xplugin="$T/kotlinc-plugins/kotlin-android-extensions-1.7.22.jar" \
    -P plugin:org.jetbrains.kotlin.android:package=id.co.aldavio.simsalestracker \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -cp "$CP" -d "$OUT" "${SRC[@]}"
if [ "$1" = main ]; then
    javac -nowarn -encoding UTF-8 -source 8 -target 8 -cp "$OUT:$CP" -d "$OUT" $(find "$T/generated-sources/r" -name '*.java')
fi
touch "$STAMP"
