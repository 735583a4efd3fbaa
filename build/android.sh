#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by the pom at generate-sources:
# each AAR's classes.jar onto the class path (target/classes, test AARs target/test-classes),
# Debian's aapt compiling src/main/res with every AAR's res into target/resources.ap_ and the
# libraries' R classes, and Robolectric's test_config.properties pointing at them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/aar-res"

unpack() { # aar, classes dir
    local d=${1%.aar}
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$1" -d "$d"; }
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    return 0
}

res=() packages=()
for a in "$t"/aar/*.aar; do
    unpack "$a" "$t/classes"
    d=${a%.aar}
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        r=$t/aar-res/$(basename "$d")
        rm -rf "$r"; cp -r "$d/res" "$r"
        # Debian's aapt refuses <id name="…"/> in values; the same id as an item is accepted.
        { grep -rl '<id name=' "$r" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$r")
    fi
done
for a in "$t"/aar-test/*.aar; do # the test scope's own AARs (androidx.test:monitor)
    [ -f "$t/aar/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
# framework-res.apk is API 29: aapt gets the manifest without the API 31 attribute.
mkdir -p "$t/aapt"; sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$framework" \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# The app's R stays the one in src/main/java; res/values/public.xml gives aapt the same ids.
rm -f "$t/generated-sources/aapt/com/example/motonav/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.motonav
EOT
