#!/usr/bin/env bash
# Build step for the Android parts Maven can't handle: unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes where javac, kotlinc and surefire look, and compiles
# src/main/res with the AARs' res/ through Debian's aapt into target/resources.ap_ and R.java
# (the app's R and one R per library package, all with the same ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar, classes dir
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  return 0
}

# The app's res first: with --auto-add-overlay the first -S wins a clash; the old support libraries last.
res=(-S src/main/res)
packages=(com.bratalia.appwall)
for a in $(ls "$T"/aars/main/*.aar | grep -v "/com.android.support\\|/android.arch"; ls "$T"/aars/main/com.android.support.*.aar "$T"/aars/main/android.arch.*.aar); do
  unpack "$a" "$T/classes"
  d="$T/aar/$(basename "$a" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt 1 (API 29) rejects the shorthand id, and knows no android:lStar: a plain attr keeps the styleable field.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$d/res")
done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

# The old support libraries define some enum and flag attrs again with another format than AndroidX:
# there they become plain references, so both share AndroidX's definition.
perl -0pi -e 's{<attr(?=[^>]*\sname="([^"]+)")[^>]*[^/]>\s*<(?:enum|flag)\b.*?</attr>}{<attr name="$1"/>}gs' \
  "$T"/aar/com.android.support.*/res/values/values.xml

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.miribex.controler' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra" 2>&1 \
  | { grep -v 'nothing matches overlay file' || true; }

# Robolectric reads the compiled resources through this file.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.miribex.controler
PROPS
