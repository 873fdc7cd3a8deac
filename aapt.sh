#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts the unpacked AARs' classes on the class path,
# lets Debian's aapt generate R for the app and each library from all res/ folders, and packs the
# resource apk and test_config.properties that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
[ -d src/main/assets ] && res+=(-A src/main/assets)
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ] && res+=(-S "${aar}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
done
packages+=(in.gov.valberio.maadhaarplus)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=in.gov.valberio.mAadhaarPlus
EOF
