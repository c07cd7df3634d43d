#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths and makes R and
# target/resources.ap_ with Debian's aapt, then tells Robolectric where they are.
set -eu
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=com.brarevia.flutter_ysdk_plugin
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in "$t/aar-$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        mkdir -p "$d" && (cd "$d" && jar xf "$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$out" && jar xf "$j")
        done
        if [ $scope = main ] && [ -d "$d/res" ]; then
            # Old aapt reads neither these forms of aapt2's nor attributes newer than framework-res
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
                -e '/android:lStar/d' {} +
            res+=(-S "$d/res")
        fi
        if [ $scope = main ] && [ -s "$d/R.txt" ]; then
            pkgs+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" "${res[@]}" --extra-packages "$pkgs"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ixtafen.policy
EOF
