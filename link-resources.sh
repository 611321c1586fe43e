#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes into target/classes, and links the app's and the libraries'
# resources with Debian's aapt2 into target/resources.apk, with an R class for the app and for each
# library package. Last it writes the config by which Robolectric finds the manifest and the apk.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/res-compiled" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/res-compiled" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

libraries=()
packages=com.fenletec.qrbarscanner
for aar in "$out"/aars/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/res-compiled/$(basename "$dir").zip"
    libraries+=("$out/res-compiled/$(basename "$dir").zip")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

aapt2 compile --dir src/main/res -o "$out/res-compiled/app.zip"
aapt2 link --auto-add-overlay -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${libraries[@]}" -R "$out/res-compiled/app.zip" -A src/main/assets \
  --extra-packages "$packages" --java "$out/generated-sources/r" -o "$out/resources.apk"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.fenletec.qrbarscanner
EOF
