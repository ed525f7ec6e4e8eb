#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (antrun): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes into target/classes, patches their resources for Debian's aapt (API 29), and
# makes R (zaldetia.packages, it.zaldetia.gesiccontroller and each library package) and target/resources.ap_.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor a format on android: attrs in a styleable, nor API 30+ folders
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
    if grep -rlq 'android:lStar' "$dir/res"; then
      find "$dir/res" -name '*.xml' -exec sed -i 's#android:lStar#android_lStar#g' {} +
      grep -q 'name="android_lStar"' -r "$dir/res" --include=attrs.xml ||
        printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$dir/res/values/lstar_attrs.xml"
    fi
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir/.done"
done
args=() packages=(it.zaldetia.gesiccontroller)
for dir in $T/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# API 29's framework-res knows no "microphone" service type (API 30): aapt reads a copy without it, Robolectric the manifest
sed 's/|microphone"/"/' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${args[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=zaldetia.packages
PROPS
