#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project's root. Unpacks the AARs that
# maven-dependency-plugin copied into target/aar (the app's) and target/test-aar (Robolectric's),
# puts their classes on the class path, makes R and the resource APK with Debian's aapt, and
# writes the config that Robolectric reads.
set -euo pipefail
fw=/usr/share/android-framework-res/framework-res.apk
res=() packages=()

unpack() { # unpack <aar> <classes dir>
  local dir=${1%.aar} jar
  rm -rf "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt1 reads no <id name="…"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
}

mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
for aar in target/aar/*/*.aar; do unpack "$aar" target/classes; done
for aar in target/test-aar/*/*.aar; do unpack "$aar" target/test-classes; done

aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -I "$fw" -S src/main/res "${res[@]}" -A src/main/assets \
  -J target/generated-sources/r -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.sylevia.nocropdpmkrwhtsprofile
CONFIG
