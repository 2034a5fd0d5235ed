#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml): stages the sources that are in the build,
# unpacks the AndroidX/Material AARs, compiles the app's and the AARs' res/ with aapt into R.java
# and the resources package that Robolectric loads, and builds the native stand-in library.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java less the files (or folders, ending in /) listed in build/excluded-sources.txt.
rm -rf "$T/app-src"
mkdir -p "$T/app-src"
(cd "$B/src/main/java" && find . -type f -name '*.java' -o -type f -name '*.kt') | sed 's|^\./||' |
  awk 'NR == FNR { if ($0 !~ /^#/ && NF) out[n++] = $0; next }
       { for (i = 0; i < n; i++) if ($0 == out[i] || (out[i] ~ /\/$/ && index($0, out[i]) == 1)) next; print }' \
      "$B/build/excluded-sources.txt" - |
  (cd "$B/src/main/java" && tar -cf - -T -) | tar -xf - -C "$T/app-src"

# 2. AARs: classes into the class output folders, res/ kept for aapt.
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
res_args=(); packages=()
unpack() { # aar, classes folder
  local name; name=$(basename "$1" .aar)
  local dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*' -d "$2"; fi
      # Kotlin finds a library's top-level functions (viewModelScope…) through its .kotlin_module.
      if [ -f "$j" ]; then unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true; fi
    done
    # Debian's aapt rejects what newer tools accept: <id name="…"/> in values (the same declaration
    # as an item passes), a format given again to a framework attribute, and a layout that names an
    # id before the line that creates it.
    if [ -d "$dir/res" ]; then
      { grep -rl '<id \|<attr format="[a-z|]*" name="android:' "$dir/res" --include='*.xml' || true; } |
        xargs -r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g; s#<attr format="[a-z|]+" name="android:#<attr name="android:#g'
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do if [ -f "$a" ]; then unpack "$a" "$T/test-classes"; fi; done

# 3. Resources: R.java for the app and every library package, and the resources package.
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.slv.smarthome
PROPS

# 4. The native stand-in library (stubs/native), on java.library.path in the tests and the start.
if [ -f "$B/stubs/native/build.sh" ]; then bash "$B/stubs/native/build.sh" "$T/native"; fi
