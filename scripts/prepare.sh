#!/bin/sh
# Run by Maven (generate-sources) with the build directory ($1, target by default): unzips the
# AARs that maven-dependency-plugin copied into $1/aar, makes R and the compiled resources with Debian's aapt, writes Robolectric's
# test_config.properties and builds the JNI stand-in library (stubs/native).
set -e
cd "$(dirname "$0")/.."
top=$PWD
out=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
aar=$out/aar
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"
cd "$aar"
for f in *.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir "$d"; (cd "$d" && unzip -qo "../$f")
  if [ -f "$d/classes.jar" ]; then (cd "$out/classes" && unzip -qo "$aar/$d/classes.jar" -x 'META-INF/*'); fi
done
rm -rf test/monitor; mkdir test/monitor
(cd test/monitor && unzip -qo ../monitor.aar)
(cd "$out/test-classes" && unzip -qo "$aar/test/monitor/classes.jar" -x 'META-INF/*')
cd "$top"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$aar/appcompat-v7/res" -S "$aar/support-compat/res" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages android.support.v7.appcompat:android.support.compat
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/resources.ap_" \
  "$top/src/main/AndroidManifest.xml" > "$out"/test-classes/com/android/tools/test_config.properties
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/libZhangLian.so" stubs/native/ZhangLian.c
