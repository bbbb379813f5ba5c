#!/bin/sh
# Builds the plugin files the local back end serves (stubs/backend-data/files/) from backend-src/:
#   theme/demo_theme.apk   - resources + assets (aapt) + the JVM classes of DemoThemePlugin
#   sticker/basic_pack.apk - resources only (drawables icon, sticker_1..3)
# The theme's classes are JVM bytecode, not dex: under Robolectric, PluginManager's DexClassLoader
# reads them through the test shadow for dalvik.system.DexFile (see stubs/backend-data/README.md).
# Usage: backend-src/build.sh            (compiles the host's theme API itself, ~30 s)
#        APP_CLASSES=target/classes backend-src/build.sh   (after a Maven compile)
set -e
cd "$(dirname "$0")"
ROOT=$(cd .. && pwd)
M2=${M2:-$HOME/.m2/repository}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
ANDROID_ALL=$(ls "$M2"/org/robolectric/android-all/*/android-all-*.jar | head -1)
KV=2.2.10
STDLIB=$M2/org/jetbrains/kotlin/kotlin-stdlib/$KV/kotlin-stdlib-$KV.jar
OUT=$ROOT/stubs/backend-data/files
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

/usr/bin/python3 make_art.py

# The host API the theme compiles against; the host supplies it at run time, so it is not packaged.
SRC=$ROOT/src/main/java/com/pribelio
if [ -n "$APP_CLASSES" ]; then
    API=$APP_CLASSES
else
    API=$TMP/api
    mkdir -p "$API"
    KOTLINC_CP=$M2/org/jetbrains/kotlin/kotlin-compiler-embeddable/$KV/kotlin-compiler-embeddable-$KV.jar:$STDLIB
    KOTLINC_CP=$KOTLINC_CP:$M2/org/jetbrains/kotlin/kotlin-script-runtime/$KV/kotlin-script-runtime-$KV.jar
    KOTLINC_CP=$KOTLINC_CP:$(ls "$M2"/org/jetbrains/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar | head -1)
    KOTLINC_CP=$KOTLINC_CP:$M2/org/jetbrains/kotlin/kotlin-daemon-embeddable/$KV/kotlin-daemon-embeddable-$KV.jar
    KOTLINC_CP=$KOTLINC_CP:$(ls "$M2"/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/*/kotlinx-coroutines-core-jvm-*.jar | head -1)
    KOTLINC_CP=$KOTLINC_CP:$(ls "$M2"/org/jetbrains/annotations/*/annotations-*.jar | head -1)
    java -cp "$KOTLINC_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
        -cp "$ANDROID_ALL:$STDLIB" -d "$API" \
        "$SRC"/plugins/theme/*.kt "$SRC"/plugins/theme/*.java "$SRC"/function/overlay/ImageSequenceBean.java
    javac -nowarn -d "$API" -cp "$API:$ANDROID_ALL:$STDLIB" \
        "$SRC"/plugins/theme/*.java "$SRC"/function/overlay/ImageSequenceBean.java
fi

mkdir -p "$OUT/theme" "$OUT/sticker"

# Theme plugin: resources and assets first (aapt also writes R.java), then the classes.
mkdir -p "$TMP/gen" "$TMP/cls"
aapt package -f -M theme-demo/AndroidManifest.xml -S theme-demo/res -A theme-demo/assets \
    -I "$FW" -J "$TMP/gen" -F "$TMP/demo_theme.apk"
javac -nowarn --release 17 -d "$TMP/cls" -cp "$API:$ANDROID_ALL:$STDLIB" \
    $(find theme-demo/src "$TMP/gen" -name '*.java')
(cd "$TMP/cls" && zip -q -r "$TMP/demo_theme.apk" com/pribelio/theme/demo)
cp "$TMP/demo_theme.apk" "$OUT/theme/demo_theme.apk"

# Sticker pack: resources only.
aapt package -f -M sticker-basic/AndroidManifest.xml -S sticker-basic/res -I "$FW" -F "$OUT/sticker/basic_pack.apk"

ls -l "$OUT/theme/demo_theme.apk" "$OUT/sticker/basic_pack.apk"
