#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the support AARs, runs aidl and aapt (R classes and
# the resource package) and writes Robolectric's test_config.properties. Called by Maven in generate-sources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt aidl unzip; do
    command -v "$tool" >/dev/null || { echo "missing $tool: run  sudo apt-get install aapt aidl android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: run  sudo apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-unpacked" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar-unpacked/main" "$T/aar-unpacked/test" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/android"

# unpack: $1 = folder of AARs, $2 = where their classes go, $3 = where they are unzipped
unpack() {
    find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        rel=${aar#"$1"/}
        dir="$3/${rel//\//_}"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/aars" "$T/classes" "$T/aar-unpacked/main"
unpack "$T/test-aars" "$T/test-classes" "$T/aar-unpacked/test"

if [ -d src/main/aidl ]; then
    find src/main/aidl -name '*.aidl' | while read -r f; do
        aidl --lang=java -I src/main/aidl -o "$T/generated-sources/aidl" "$f"
    done
fi

# The app's res comes first (aapt 1: the first -S wins); every library with res adds its own and its R package.
res=(-S src/main/res)
packages=app.res.generated:flash.caller.app:brivanor.system.theme:brivanor.system.wallpaper
for dir in "$T"/aar-unpacked/main/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res[@]}" "${assets[@]}" --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=raltara.background.wallpaper4k.colorphone.callerscreen
PROPS
