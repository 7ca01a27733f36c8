#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs into the class path, makes R and the
# resources APK with Debian's aapt, the AIDL interfaces with Debian's aidl, the Robolectric test config,
# and the android-extensions compiler plugin that kotlinc loads.
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk
cd "$base"
rm -rf "$out/aar-unpacked" "$out/generated-sources/r" "$out/generated-sources/aidl"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/generated-sources/aidl" "$out/test-config/com/android/tools"
res_args=(); packages=(com.lu.lulib)
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF stays: kotlinc finds top-level functions (lifecycleScope) through its .kotlin_module files.
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects two aapt2-only forms: <id name=".."/> and format= on android: attrs in styleables.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A src/main/assets -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl --lang=java -I src/main/aidl -o "$out/generated-sources/aidl" "$f"
done
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.jalderio.vpn
PROPS
tools="$out/tools"
if [ ! -f "$tools/android-extensions-remapped.jar" ]; then
  java -cp "$tools/asm.jar:$tools/asm-tree.jar:$tools/asm-commons.jar" build/RemapPlugin.java \
    "$tools/kotlin-android-extensions.jar" "$tools/android-extensions-remapped.jar"
fi
