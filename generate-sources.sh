#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the support library's AARs (classes into target/classes,
# resources for aapt), makes R for the app and the library packages with Debian's aapt, and compiles
# the AIDL interfaces with Debian's aidl into target/gen.
set -euo pipefail
cd target
mkdir -p gen classes aar-unpacked
res_args=()
packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages "$extra"
aidl --lang=java -I../src/main/aidl -o gen $(find ../src/main/aidl -name '*.aidl')
