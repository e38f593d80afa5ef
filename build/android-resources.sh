#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): puts the AARs' classes on the class paths, merges the
# manifest, has Debian's aapt make R and the resources APK, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

res_args=() packages=() activities=""
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar/x/$name"
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  # Test-only AARs (absent from the runtime set) go to the test class path.
  out="$T/classes"; [ -f "$T/aar/main/$name.aar" ] || out="$T/test-classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$x/res" ]; then
    # aapt v1 rejects <id name=.../>; framework-res (API 29) lacks android:lStar.
    find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
  activities+=$(perl -0777 -ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b[^>]*>.*?<\/activity>)/gs' "$x/AndroidManifest.xml")
done

export ACTIVITIES="$activities"
perl -0777 -pe 's#</application>#$ENV{ACTIVITIES}\n    </application>#' src/main/AndroidManifest.xml > "$T/android/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/android/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -A src/main/assets -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

# The dropped android:lStar attribute keeps its name in R, at the index of the library's own lStar.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
  's/^(\s*public static (?:final )?int ColorStateListItem)_lStar\s*=\s*(\d+);/$&\n$1_android_lStar=$2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$T/android/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.belnevia.fitness
EOF
