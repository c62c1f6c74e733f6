#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the unpacked AARs' classes on the class path,
# mends the three things Debian's aapt (v1) rejects in their res/, compiles all resources with aapt
# into the resource apk and generates R for the app and for every AAR that has resources.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/extra-ids/values"

res_args=() packages=()
rm -rf "$T/aar"; mkdir -p "$T/aar"
for file in "$T"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aar/$name
  unzip -qo "$file" -d "$aar"
  dest=$T/classes
  [ "$name" = monitor ] && dest=$T/test-classes
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qqo "$jar" -x 'META-INF/*' -d "$dest" || [ $? = 11 ]
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # <id name="x"/> in values must read <item type="id" name="x"/>
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    # no format= on android: attributes inside declare-styleable
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

# ids that library layouts use as @id/x before any @+id/x
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' "$T"/aar/*/res/layout* 2>/dev/null | sort -u | sed 's|@id/\(.*\)|  <item type="id" name="\1"/>|'
  echo '</resources>'
} > "$T/extra-ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" -S "$T/extra-ids" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/app.ap_" \
  --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=jp.branotix.nobapp.soundanalyzer.free
PROPS
