#!/usr/bin/env bash
# Unpacks the libraries' AARs (classes to target/aar-classes, resources for aapt), makes R and the
# resource package with Debian's aapt, and writes the file that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
# up to date: nothing changed since the last run
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aars" -newer "$T/resources.ap_" | head -1)" ]; then exit 0; fi
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r" "$T/test-config"
mkdir -p "$T/aar" "$T/aar-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
RES=()
PKGS=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/aar-classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/aar-classes"; done
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/aar-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=id.co.aldavio.simsalestracker
PROPS
