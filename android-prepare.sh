#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the classes of the AARs on the class paths,
# makes R.java and the resource APK with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
base=$1
target=$2
res=()
rm -rf "$target/aar" "$target/aapt-gen" "$target/generated-sources/r"
mkdir -p "$target/aapt-gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$out"; fi
        done
        if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
        fi
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" --extra-packages android.support.v7.appcompat \
    -J "$target/aapt-gen" -F "$target/galvedex.ap_"
# Only R.java: aapt also writes a Manifest.java, which the app already has.
(cd "$target/aapt-gen" && find . -name R.java -exec cp --parents {} "$target/generated-sources/r" \;)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=me.galvedex\n' \
    "$target/galvedex.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
