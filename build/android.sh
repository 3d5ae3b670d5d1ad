#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unpacks each AAR's
# classes into target/classes (test-only ones into target/test-classes), hands every res/ to one
# aapt run that makes R and the resource apk, and writes the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar/x" "$T/r"
mkdir -p "$T/aar/x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  n=$(basename "$a" .aar)
  out=$T/classes
  if [[ $a == */test/* ]]; then
    [ -e "$T/aar/main/$n.aar" ] && continue
    out=$T/test-classes
  fi
  d=$T/aar/x/$n
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$out"
  [[ $out == */test-classes ]] && continue
  if [ -d "$d/res" ]; then
    # aapt1 with the API 29 framework knows nothing of API 31 on, nor of a few newer forms
    find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    for f in $(grep -rhoE '<dimen name="[^"]*">[0-9.]+%' "$d/res" | cut -d'"' -f2); do
      grep -rl "@dimen/$f\b" "$d/res" | xargs -r sed -i "s|@dimen/$f\b|@fraction/$f|g"
    done
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="fraction">\2</item>|g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$T/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.vallenor.library
EOF
