#!/usr/bin/env bash
# Android part of the build, run by Maven (exec-maven-plugin) after the AARs are copied to $B/aar:
#  - each AAR's classes.jar is unpacked into $B/classes, so that it is on the compile and test class paths;
#  - src/main/res and the AARs' res/ are compiled by Debian's aapt against its framework-res.apk into
#    $B/android-res.apk, with the R classes of the app and of each library package in $B/generated-sources/aapt;
#  - Robolectric is pointed at that apk and the manifest (com/android/tools/test_config.properties).
set -euo pipefail
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$B/generated-sources/aapt"
mkdir -p "$B/classes" "$B/aar-x" "$GEN" "$B/test-classes/com/android/tools"

packages=()
res_dirs=()
for aar in "$B"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$B/aar-x/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$B/classes" -x 'META-INF/*'; fi
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$B/classes" -x 'META-INF/*'; done
    # aapt (v1) reads neither aapt2's <id/> tag, a format on a redeclared android: attribute, nor an @id
    # that its layout declares further down.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    fi
    touch "$dir/.done"
  fi
  pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done

MANIFEST="$ROOT/src/main/AndroidManifest.xml"
if [ ! -f "$MANIFEST" ]; then
  MANIFEST="$B/AndroidManifest.xml"
  cat > "$MANIFEST" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.solvevik.bloodhonor">
    <application />
</manifest>
XML
fi
main_res=()
[ -d "$ROOT/src/main/res" ] && main_res=(-S "$ROOT/src/main/res")
[ -d "$ROOT/src/main/assets" ] && main_res+=(-A "$ROOT/src/main/assets")

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${main_res[@]}" "${res_dirs[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$B/android-res.apk"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/android-res.apk
android_merged_manifest=$MANIFEST
android_custom_package=com.solvevik.bloodhonor
PROPS
