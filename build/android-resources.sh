#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR into
# target/classes, makes R.java and the resources apk with Debian's aapt, and tells
# Robolectric where they are. Arguments: the target folder, framework-res.apk.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r" "$target/aars"
res_args=() packages=()
for file in "$target"/aar-files/*.aar; do
  aar=$target/aars/$(basename "$file" .aar)
  [ -f "$aar/.unpacked" ] || {
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$target/classes" || [ $? -eq 11 ]; }
    done
    # aapt 1 rejects <id name="x"/> in values files.
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    touch "$aar/.unpacked"
  }
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
packages+=(kr.co.fensaza.edubank.hunetlib kr.co.fensaza.hnmobileframework)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" ${EXTRA_RES:+-S $EXTRA_RES} "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app-resources.apk"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/app-resources.apk
android_custom_package=kr.co.fensaza.MobileLearningCenterForPantech
PROPS
# The app's JVM gets stubs/hosts as $target/hosts. The default folder "target" keeps 127.0.0.1; another
# build folder (-DbuildDir=...) gets a loopback address of its own, so test runs side by side each reach
# their own stub server (it listens where the names resolve).
name=$(basename "$target")
addr=127.0.0.1
[ "$name" = target ] || { n=$(printf %s "$name" | cksum | cut -d' ' -f1); addr=127.$((n / 65536 % 256)).$((n / 256 % 256)).$((n % 253 + 1)); }
sed "/ localhost\b/! s/^127\.0\.0\.1 /$addr /" "$base/stubs/hosts" > "$target/hosts"
# The stub server's certificate for every host in stubs/hosts (made again when the list changes),
# trusted by the app's JVM.
if [ ! -f "$target/stub-server.p12" ] || [ "$base/stubs/hosts" -nt "$target/stub-server.p12" ]; then
  rm -f "$target/stub-server.p12" "$target/stub-trust.p12"
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -keystore "$target/stub-server.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server -ext "san=$san" >/dev/null 2>&1
  keytool -exportcert -keystore "$target/stub-server.p12" -storepass changeit -alias stub -file "$target/stub-server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$target/stub-server.cer" >/dev/null 2>&1
fi
