#!/usr/bin/env bash
# Build steps Maven runs at generate-sources: unpack the AARs (classes into target/classes),
# make R and the resource apk with Debian's aapt, write Robolectric's test_config, build the
# native stand-ins of stubs/ and set up the SoftHSM2 token.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
aars=$target/aars
unpacked=$target/aar
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

packages=(com.belvovio.firmafacil.ecuador com.belvovio.ddna.timestamp)
resdirs=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        out=$target/classes
        [[ $name == test-* ]] && out=$target/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
        done
        values=$dir/res/values/values.xml
        [ -f "$values" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$values"
        touch "$dir/.done"
    fi
    [[ $name == test-* ]] && continue   # test libraries: classes only
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
done

extra=$(printf '%s:' "${packages[@]}"); extra=${extra%:}
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package com.belvovio.ddna --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.belvovio.ddna
PROPS

# native stand-ins (stubs/native)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libnativelib.so" "$base/stubs/native/nativelib.c"
gcc -shared -fPIC -o "$target/native/libmupdf_java.so" "$base/stubs/native/empty.c"
gcc -shared -fPIC -o "$target/native/libmwlibrary.so" "$base/stubs/native/empty.c" \
    -Wl,--no-as-needed -L/usr/lib/softhsm -l:libsofthsm2.so -Wl,-rpath,/usr/lib/softhsm

# the SoftHSM2 token (stubs/token/setup.sh), made once per build folder
[ -f "$target/token/.done" ] || bash "$base/stubs/token/setup.sh" "$target/token"
