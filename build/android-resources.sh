#!/bin/bash
# Unpacks the AARs Maven copied to <build dir>/aar-files: their classes go to target/classes, their
# res/ (made readable by aapt v1) joins the app's. aapt then writes R.java for the app and each
# library package, and the resource APK that Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")/.."
T="${1:-$PWD/target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES_ARGS=()
PACKAGES=com.facebook:com.mukesh
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither <id name=.../>, nor a format on an android: attr, nor @id before @+id.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES_ARGS+=(-S "$d/res")
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# Served web files: jQuery as a raw resource, MathJax 2 (the parts a TeX/MathML page loads) as the
# asset mathjax/, beside the app's own assets.
G="$T/generated-res"; A="$T/generated-assets"
rm -rf "$G" "$A"; mkdir -p "$G/raw" "$A"
unzip -p "$T"/webjar-files/jquery-*.jar 'META-INF/resources/webjars/jquery/*/jquery.min.js' > "$G/raw/jquery_min.js"
M=META-INF/resources/webjars/MathJax/*
unzip -qoW "$T"/webjar-files/MathJax-*.jar "$M/MathJax.js" "$M/config/TeX-AMS-MML_HTMLorMML.js" "$M/extensions/**" "$M/jax/element/**" \
  "$M/jax/input/**" "$M/jax/output/HTML-CSS/*.js" "$M/jax/output/HTML-CSS/autoload/**" "$M/jax/output/HTML-CSS/fonts/TeX/**" \
  "$M/jax/output/NativeMML/**" "$M/jax/output/PreviewHTML/**" "$M/fonts/HTML-CSS/TeX/woff/**" "$M/localization/en/**" -d "$A"
mv "$A"/META-INF/resources/webjars/MathJax/* "$A/mathjax" && rm -rf "$A/META-INF"
cp -r src/main/assets/. "$A"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$G" "${RES_ARGS[@]}" -A "$A" \
  -I "$FRAMEWORK" --extra-packages "$PACKAGES" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galridex.learn.reader
EOF
