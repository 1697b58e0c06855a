#!/usr/bin/env bash
# Build step (generate-sources): joins the unpacked AARs to the build and links the resources with Debian's aapt.
#  - each AAR's classes.jar is unpacked into target/classes (test-scope AARs into target/test-classes);
#  - aapt links src/main/AndroidManifest.xml, src/main/res and every AAR's res/ against the framework,
#    writes com.calvotro.engine.R and the AARs' R classes to target/generated-sources/r and the linked apk;
#  - Robolectric finds the apk, manifest and assets through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  fi
  case "$name" in
    monitor-*|espresso-*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unpacked" ]; then
    (cd "$out" && jar xf "$aar/classes.jar" && rm -rf META-INF) && touch "$aar/.unpacked"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # androidx's resources clash with the support library's and aapt can't read some of them; android-job,
  # which brings them, reads none
  if [ -d "$aar/res" ] && [ "$out" = "$target/classes" ] && [[ "$package" != androidx.* ]]; then
    res_args+=(-S "$aar/res")
    packages+=("$package")
  fi
done
extra=$(printf '%s\n' com.calvotro.common.appcompat "${packages[@]}" | sort -u | paste -sd: -)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/engine.apk"
# aapt writes a Manifest class for the <permission> names the manifest declares; the first commit holds
# that class (com/calvotro/engine/Manifest.java), as it holds its R classes
rm -f "$target/generated-sources/r/com/calvotro/engine/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/engine.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.calvotro.engine
PROPS
