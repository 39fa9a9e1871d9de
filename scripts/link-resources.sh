#!/bin/bash
# Unpacks the support library AARs onto the class path and links the app's resources
# with theirs (Debian's aapt) into the R classes and the resource APK that Robolectric loads.
set -e
target=target
rm -rf "$target/aar-x" && mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r"
res_dirs=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    case "$name" in androidx.core.*) continue ;; esac
    if [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
