#!/usr/bin/env bash
# Unpacks the AARs' classes into the class folders and makes R with Debian's aapt (see README).
set -eu
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"
unpack() { # $1 = folder of AARs, $2 = class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d="$T/aar-res/$(basename "$aar" .aar)"
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
        done
    done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"
res=() pkgs=()
for d in "$T"/aar-res/*; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$T/resources.ap_"
