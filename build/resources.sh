#!/bin/bash
# Unpacks the support library AARs that Maven copied to target/aar: their classes go to
# target/classes (Maven puts no AAR on a class path), and their res/ goes with the app's own
# to Debian's aapt, which makes R and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-unpacked $out/generated-sources/r
mkdir -p $out/aar-unpacked $out/classes $out/test-classes/com/android/tools $out/generated-sources/r
res_args=()
packages=()
for aar in $(find $out/aar -name '*.aar' | sort); do
    dir=$out/aar-unpacked/$(dirname "${aar#$out/aar/}" | tr / _)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=no.nordicsemi.android.nrfcloudgateway
PROPS
