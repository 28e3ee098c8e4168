#!/bin/bash
# Puts the AARs' classes on the class paths and builds the Android resources for Robolectric.
# usage: android.sh TARGET_DIR FRAMEWORK_RES_APK   (after copy-dependencies into TARGET/aars/{main,test})
# Main AARs' classes go into target/classes, test-only ones into target/test-classes (the Kotlin
# plugin's class path is fixed). aapt v1 packs the app's and the AARs' resources and assets into one
# resource apk and writes the R classes of every AAR package; the app's own R.java stays in src.
set -euo pipefail; shopt -s nullglob
T=$1 FRAMEWORK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
GEN=$T/generated-sources/r FIXED=$T/aar-res ASSETS=$T/assets
rm -rf "$GEN" "$FIXED" "$ASSETS" "$T/aar"; mkdir -p "$GEN" "$FIXED" "$ASSETS" "$T/classes" "$T/test-classes/com/android/tools"
cp -r "$ROOT/src/main/assets/." "$ASSETS/"
args=(-S "$ROOT/src/main/res"); pk=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in "$T/aars/$kind"/*.aar; do
    d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' -d "$out"; done
    [ $kind = test ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar
      cp -r "$d/res" "$FIXED/$(basename "$d")"
      find "$FIXED/$(basename "$d")" -path '*/values*/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      args+=(-S "$FIXED/$(basename "$d")")
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$ASSETS/"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pk+=("$p")
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$ROOT/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$FRAMEWORK" -A "$ASSETS" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm -f "$GEN/app/myproblem/testmode/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.myproblem.testmode
PROPS
