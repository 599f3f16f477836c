#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go onto the class path
# (target/classes, or target/test-classes for test-only ones), their res/ is rewritten for
# Debian's aapt 1 and linked with the app's res/ into R (target/generated-sources/r) and the
# resource apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res_args=() packages=()
for aar in $(find $T/aars -name '*.aar' | sort); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  out=$T/classes
  case "$aar" in */androidx/test/*) out=$T/test-classes ;; esac
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x "META-INF/*" -d "$out" 2>/dev/null || true
      # Kotlin top-level functions (lifecycleScope, bundleOf ...) need the libraries' module files.
      [ -f "$jar" ] && unzip -q -o "$jar" "META-INF/*.kotlin_module" -d "$out" 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$out" = "$T/classes" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
