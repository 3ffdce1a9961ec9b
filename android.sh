#!/bin/bash
# Run by Maven (pom.xml) before compiling. Maven copies the aar libraries to target/aar/main and
# target/aar/test but puts none on a classpath: this unpacks each one, puts its classes in
# target/classes or target/test-classes, and runs Debian's aapt over src/main/res and every
# library's res. That gives R for the app and the libraries (one set of ids) and the resources
# apk, which test_config.properties hands to Robolectric.
set -e
cd "$(dirname "$0")"
target=$PWD/target
resources=(-S src/main/res)
packages=()
for scope in main test; do
    classes=$target/classes
    [ $scope = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -q "$aar" -d "$dir"
        unzip -q -o "$dir/classes.jar" -d "$classes"
        if [ $scope = main ]; then
            [ -d "$dir/res" ] && resources+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralvanix.jianghe.DeepOCR
EOF
