#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# 1. unpack each AAR that Maven copied to target/aar/{main,test}: its classes go to
#    target/classes or target/test-classes, its resources to aapt;
# 2. aapt makes R (for the app and every AAR package) and the resources APK Robolectric reads;
# 3. CMake builds the native library libeasy4u-lib into target/native.
# Arguments: target dir, framework-res.apk, java.home.
set -euo pipefail
target=$1; framework=$2; javahome=$3
base=$(cd "$(dirname "$0")" && pwd)
res_args=(); packages=()

unpack() { # $1 = main|test, $2 = classes dir
    mkdir -p "$2"
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && "$javahome/bin/jar" xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$2" && "$javahome/bin/jar" xf "$jar" && rm -rf META-INF)
        done
        if [ "$1" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$gen" -F "$target/app.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.mirilor.instantscanner
PROPS

cmake -S "$base/src/main/cpp" -B "$target/cmake" -DJAVA_HOME="$javahome" \
    -DCMAKE_BUILD_TYPE=Release -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$target/native" > /dev/null
cmake --build "$target/cmake" -j 2 > /dev/null
