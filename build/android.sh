#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin at generate-sources, in target/): unpacks the AARs' classes
# onto the class paths, makes R and the resource apk with Debian's aapt, and writes the configuration
# that Robolectric reads in place of Gradle's. Arguments: project folder, framework-res.apk.
set -e
base=$1 framework=$2
mkdir -p classes test-classes/com/android/tools generated-sources/r
for kind in main test; do
  dest=classes; [ "$kind" = test ] && dest=test-classes
  for aar in aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then (cd "$dest" && jar xf "../$dir/classes.jar"); fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" -S aar/main/androidx.core.core-1.1.0/res \
  -S aar/main/androidx.swiperefreshlayout.swiperefreshlayout-1.1.0/res \
  --extra-packages androidx.core:androidx.swiperefreshlayout -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=nmas.chess\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
