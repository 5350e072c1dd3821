#!/usr/bin/env bash
# Unpacks the Android libraries that the pom copied to target/aar (AARs and the apklib), puts
# their classes on the class path (target/classes; androidx.test's on the test class path) and
# makes R for the app and each library, with the resource table Robolectric reads, through aapt.
set -e
framework_res=$1
cd target
for f in aar/*/*.aar aar/*/*.apklib aar-test/*/*.aar; do
    d=${f%/*}/unpacked
    rm -rf "$d" && unzip -qo "$f" -d "$d"
done
mkdir -p classes test-classes generated-sources/r
for j in aar/*/unpacked/classes.jar aar/*/unpacked/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
done
for j in aar-test/*/unpacked/classes.jar; do unzip -qo "$j" -d test-classes; done
res=() packages=()
for m in aar/*/unpacked/AndroidManifest.xml; do
    d=${m%/*}
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -I "$framework_res" \
    -J generated-sources/r -F resources.ap_
