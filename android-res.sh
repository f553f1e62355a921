#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AARs that pom.xml copied into
# target/aars (classes into target/classes, androidx.test's into target/test-classes), runs aapt
# over the app's and the AARs' resources (R classes and target/resources.ap_), and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
root=$(pwd)
t=$root/target
gen=$t/generated-sources/r
mkdir -p "$gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/aar"

unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        fi
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            # exit code 11: the jar holds nothing but META-INF
            [ ! -e "$jar" ] || unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
        done
    done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

res_args=() packages=()
for d in "$t"/aar/*/; do
    if [ -d "$d/res/values" ]; then
        res_args+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.alnevex.songspk
EOF
