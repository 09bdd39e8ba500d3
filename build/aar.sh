#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven resolved and has aapt make R and resources.ap_
# from the app's resources and theirs. $1: the app's AARs, $2: the tests' own AARs (path lists in
# Maven's order), $3: the build directory.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd); target="$3"; out="$target/aar"
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(); pkgs=(); i=0
unpack() {
    local dir="$out/$i"; i=$((i + 1))
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
    if [ "$2" = "$target/classes" ]; then
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
IFS=: read -ra main <<< "$1"; IFS=: read -ra tests <<< "$2"
for aar in "${main[@]}"; do unpack "$aar" "$target/classes"; done
for aar in "${tests[@]}"; do unpack "$aar" "$target/test-classes"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
