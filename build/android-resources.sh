#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs' classes next to the app's own (test-only
# ones into target/test-classes), then makes R for the app and every library with Debian's aapt2,
# and the resource APK and merged manifest that Robolectric reads (test_config.properties).
set -euo pipefail
package=com.galvania.travel_log
t=target
rm -rf "$t/aar/x" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/res" "$t/generated-sources/r"
packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); x="$t/aar/x/$name"
  mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  out="$t/test-classes"; [ -e "$t/aar/main/$name.aar" ] && out="$t/classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -d "$x/res" ]; then
    # framework-res.apk here is API 29: drop the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i '/android:lStar/d' {} +
    aapt2 compile --dir "$x/res" -o "$t/res/$name.zip"
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
# As Gradle's manifest merger would, the placeholder takes the application id.
sed "s/\${applicationId}/$package/g" src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt2 compile --dir src/main/res -o "$t/app-res.zip"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$t/AndroidManifest.xml" --auto-add-overlay \
  $(for z in "$t"/res/*.zip "$t/app-res.zip"; do printf -- '-R %s ' "$z"; done) \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
