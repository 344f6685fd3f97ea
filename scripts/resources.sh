#!/usr/bin/env bash
# What Android's build tools do before javac, for a Maven build: puts the classes of the support
# library AARs (copied by maven-dependency-plugin) into target/classes, the class path's first entry, compiles src/main/res with every
# AAR's res/ through Debian's aapt into the R classes and a resource APK, and tells Robolectric where
# that APK is (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
testres=$target/generated-test-resources/com/android/tools

classes=$target/classes
for file in $(find "$aar" -name '*.aar'); do
  [ -d "${file%.aar}" ] || unzip -qo "$file" -d "${file%.aar}"
done
if [ ! -f "$classes/.aar-stamp" ] || [ -n "$(find "$aar" -name classes.jar -newer "$classes/.aar-stamp")" ]; then
  mkdir -p "$classes"
  find "$aar" -path '*/libs/*.jar' -o -name classes.jar | sort | while read -r jar; do
    (cd "$classes" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ])
  done
  touch "$classes/.aar-stamp"
fi

res=(-S "$base/src/main/res")
packages=()
for manifest in $(find "$aar" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
done
rm -rf "$gen" && mkdir -p "$gen" "$testres"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$base/src/main/assets" -F "$target/resources.ap_"
cat > "$testres/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=br.com.obnelia.bolmail
PROPS
