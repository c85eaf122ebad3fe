#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build folder>/aar, links src/main/res with their res/ through Debian's aapt into the R classes
# (the app's and each library package's) and the resource apk that Robolectric loads, and puts the
# AARs' classes where javac, kotlinc and the tests find them. Argument: the build folder.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S "$root/src/main/res")
packages=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  if [ ! "$aar" -nt "$file" ]; then
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    # This aapt predates the <id> tag of values files: it reads the same id as <item type="id">.
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"
