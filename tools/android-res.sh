#!/usr/bin/env bash
# Android resource step for the Maven build (no Android SDK): runs after dependency:copy-dependencies
# (includeTypes=aar -> target/aar-files).
#  - copies every AAR's classes.jar (and libs/*.jar) into target/classes so javac and surefire see them
#  - aapt (v1) links the app's res and all AAR res against Debian's framework-res.apk, writes final-id
#    R.java for the app package and every AAR package (--extra-packages) and target/android/resources.ap_
#  - writes com/android/tools/test_config.properties (read by Robolectric) into target/generated-test-resources/android
set -euo pipefail
BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR=$T/aar; OUT=$T/android; GEN=$T/generated-sources/r
CFG=$T/generated-test-resources/android/com/android/tools
rm -rf "$GEN" "$OUT" "$AAR"; mkdir -p "$OUT/assets" "$GEN" "$CFG" "$T/classes" "$AAR"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); unzip -qo "$f" -d "$AAR/$n"; done
rm -rf "$T/aar-files"   # copy-dependencies never removes stale versions; it re-copies next build
# drop resource dirs for API levels newer than the framework-res linked against (29)
find "$AAR" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -print0 | xargs -0 -r rm -rf
# aapt1 reads AAR values written by aapt2 after these rewrites
find "$AAR" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'

# resource priority: app first, then the AARs in alphabetical order (first -S wins in aapt)
resdirs=(-S "$BASE/src/main/res"); pkgs=()
for d in "$AAR"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
done
# aapt1 rejects forward references (@id/x before @+id/x): declare every id used anywhere
mkdir -p "$OUT/ids-res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#resdirs[@]}; i+=2)); do grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "${resdirs[$i]}" || true; done \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'; } > "$OUT/ids-res/values/ids.xml"
resdirs+=(-S "$OUT/ids-res")
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${resdirs[@]}" -A "$OUT/assets" \
  -I "$FW" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$OUT/resources.ap_"

APP_PKG=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
cat > "$CFG/test_config.properties" <<P
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_custom_package=$APP_PKG
P
