#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# links the app's and the AARs' resources with Debian's aapt into the apk Robolectric loads, and
# writes Robolectric's test config and the certificate of the website's stand-in (stubs/). The
# committed R.java stays; aapt makes the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/aar-classes" "$out/aar-test-classes" "$out/generated-sources/aapt" "$out/test-config"
mkdir -p "$out/aar-classes" "$out/aar-test-classes" "$out/generated-sources/aapt" "$out/test-config/com/android/tools"
res=() packages=()
for aar in "$out"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  # Test-only AARs (androidx.test) go on the test class path alone.
  classes="$out/aar-test-classes"
  [ -f "$out/aars/main/$name.aar" ] && classes="$out/aar-classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = "$out/aar-classes" ] && [ -d "$dir/res" ] || continue
  # aapt 1 knows neither <id name="x"/> nor android:lStar (API 31, newer than the framework apk).
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -F "$out/resources.apk" -J "$out/generated-sources/aapt" \
  --extra-packages "$extra"
rm "$out/generated-sources/aapt/com/example/vibranium/R.java"
cat > "$out/test-config/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.example.vibranium
CONFIG
# The stand-in's key, which the test JVM also trusts (pom.xml).
[ -f "$out/site.p12" ] || keytool -genkeypair -keystore "$out/site.p12" -storetype PKCS12 -storepass changeit \
  -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=academy.example \
  -ext SAN=dns:academy.example,dns:*.academy.example 2>/dev/null
