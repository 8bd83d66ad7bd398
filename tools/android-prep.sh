#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on Maven's class paths, links the app's and
# the libraries' resources with Debian's aapt into target/resources.ap_ and writes the libraries'
# R classes. The app's own R stays the hand-written src/main/java/xyz/allavel/unzip/R.java.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar-x
rm -rf "$x" "$target/aar-res" "$target/generated-sources/aapt"
mkdir -p "$x" "$target/aar-res" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes" "$target/test-manifest"

resdirs=()
packages=()
for scope in compile test; do
  [ "$scope" = compile ] && out=$target/classes || out=$target/test-classes
  for aar in "$target"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x/$name"
    for jar in "$x/$name"/classes.jar "$x/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$x/$name/res" ]; then
      cp -r "$x/$name/res" "$target/aar-res/$name"
      resdirs+=(-S "$target/aar-res/$name")
    fi
    if [ -s "$x/$name/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/$name/AndroidManifest.xml" | head -1)")
    fi
  done
done

# aapt v1 knows neither <id name=".."/> in values nor android:lStar (API 31).
find "$target/aar-res" -name '*.xml' -path '*values*' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"\s*\/>/d' {} +

# The test manifest adds what ui-test-manifest adds in a Gradle build.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$base/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/test-manifest/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resdirs[@]}" --extra-packages "$extra" \
  -F "$target/resources.ap_" -J "$target/generated-sources/aapt"
rm -f "$target/generated-sources/aapt/xyz/allavel/unzip/R.java"
