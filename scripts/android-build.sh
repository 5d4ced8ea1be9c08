#!/bin/sh
# Android steps that Maven has no plugin for here (called by maven-antrun in generate-sources):
# unpacks the AARs that maven-dependency copied (classes.jar, res/), makes R and the resource APK
# with Debian's aapt, writes Robolectric's test_config.properties and builds the native
# library createjs-jni from stubs/native with gcc.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-res $T/aar-test-classes/com/android/tools $T/generated-sources/r $T/native

unpack() { # aar, classes dir
  name=$(basename "$1" .aar)
  mkdir -p "$T/aar-x/$name"
  unzip -qo "$1" classes.jar -d "$T/aar-x/$name" 2>/dev/null || true
  [ -f "$T/aar-x/$name/classes.jar" ] && unzip -qo "$T/aar-x/$name/classes.jar" -d "$2" -x 'META-INF/*'
  unzip -qo "$1" AndroidManifest.xml -d "$T/aar-x/$name"
}

RES_ARGS=""
PACKAGES=""
for aar in $T/aar/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unpack "$aar" $T/classes
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -qo "$aar" 'res/*' -d "$T/aar-res/$name"
    RES_ARGS="$RES_ARGS -S $T/aar-res/$name/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-x/$name/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
  fi
done
for aar in $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  unpack "$aar" $T/aar-test-classes
done

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS \
  ${PACKAGES:+--extra-packages $PACKAGES} -I $FRAMEWORK -F $T/resources.ap_

BASE=$(pwd)
cat > $T/aar-test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$BASE/$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=jp.co.zenvanex.gbf
PROPS

if [ -f stubs/native/createjs-jni.c ]; then
  JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native/createjs-jni.c \
    -lpng -ljpeg -o $T/native/libcreatejs-jni.so
fi
