#!/usr/bin/env bash
# The Android part of the build that Maven cannot do itself: unpacks every AAR that Maven copied
# (its classes.jar into the class output, its res/ and package into aapt), links the app's
# resources with Debian's aapt into R.java and a resource apk, and writes the
# test_config.properties through which Robolectric reads those resources.
# Usage: android.sh <work dir> <class output dir>
set -euo pipefail
out=$1
classes=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$out/aar" "$out/gen" "$out/test-jars" "$out/test-resources/com/android/tools" "$classes"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  case "$name" in
    androidx.test.monitor-*)
      cp "$dir/classes.jar" "$out/test-jars/monitor-classes.jar"
      continue ;;
    androidx.test.*)
      continue ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -J "$out/gen" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  "${assets[@]}" \
  -I "$framework" \
  -F "$out/resources.ap_"

cat > "$out/test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=bridavex.swiftconnection
PROPS
