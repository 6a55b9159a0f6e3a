#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources), after the AARs are copied to target/aar:
# unpacks them, puts each AAR's classes.jar on the class path (target/classes), links the app's manifest with
# every AAR's res/ through Debian's aapt into R classes and a resource apk, and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD; out=$root/target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/res"
res=(); packages=()
for file in "$out"/aar/*.aar; do
    name=$(basename "$file" .aar); aar=$out/aar-unpacked/$name
    rm -rf "$aar"; mkdir -p "$aar"; (cd "$aar" && jar xf "$file")
    [ -f "$aar/classes.jar" ] && (cd "$out/classes" && jar xf "$aar/classes.jar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt 1 rejects <id name="x"/>; the build's copy says <item type="id" name="x"/>
        rm -rf "$out/res/$name"; cp -r "$aar/res" "$out/res/$name"
        find "$out/res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$out/res/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=in.syvator.assettracker
PROPS
