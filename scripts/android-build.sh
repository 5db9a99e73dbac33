#!/usr/bin/env bash
# The Android part of the build, called by the pom in generate-sources: unpacks the support
# libraries' AARs (classes into classes/, test AARs into test-classes/), turns the AIDL interface
# into Java, and links the resources with aapt (R classes and resources.ap_ for Robolectric).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "${1:-$root/target}" && cd "${1:-$root/target}" && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/generated-sources/aidl" "$out/aar-x"

unpack() { # aar, classes dir
  local d="$out/aar-x/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d" && (cd "$d" && jar xf "$1"); fi
  if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
}

res=(); pkgs=()
for a in "$out"/aar/*.aar; do
  unpack "$a" "$out/classes"
  d="$out/aar-x/$(basename "$a" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for a in "$out"/aar-test/*.aar; do [ -e "$a" ] && unpack "$a" "$out/test-classes"; done
rm -rf "$out/classes/META-INF"

aidl -I"$root/src/main/aidl" -o"$out/generated-sources/aidl" $(find "$root/src/main/aidl" -name '*.aidl')

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.obviza.app
PROPS
