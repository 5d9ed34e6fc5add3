#!/bin/sh
# Android resource step of the Maven build, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin has copied every AAR to target/aar/<scope>/ (compile, runtime, test).
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path: compile/runtime-scope AARs
#     into target/classes, test-scope ones (androidx.test:monitor, ...) into target/test-classes;
#  2. compiles src/main/res + every AAR's res/ with aapt (API 29 framework) into one resource APK
#     and generates R.java for yo.app and for every library package, compiled here with javac;
#  3. tells Robolectric (binary resources mode) where the APK and manifest are.
# Needs: apt-get install aapt android-framework-res unzip
# usage: sh aapt.sh <project.build.directory> <java.home>
set -eu
cd "$(dirname "$0")"
T=$1 JAVAC=$2/bin/javac X=$1/aar/exploded
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=yo.app MIN_SDK=21 TARGET_SDK=29   # used only where the manifest lacks them (AGP injects them)

# the manifest for aapt and Robolectric (no merging with the libraries' manifests)
M=$T/AndroidManifest.xml && mkdir -p "$T" && cp src/main/AndroidManifest.xml "$M"
grep -q 'package=' "$M" || sed -i "s/<manifest\b/<manifest package=\"$PKG\"/" "$M"
grep -q '<uses-sdk' "$M" || sed -i "s#<application\b#<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    &#" "$M"

RES="" PKGS=""
for aar in "$T"/aar/compile/*.aar "$T"/aar/runtime/*.aar "$T"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$aar" .aar) && rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case $aar in */test/*) out=$T/test-classes ;; *) out=$T/classes
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"
      # aapt1 rejects what aapt2 accepts in AARs: <id name=".."/>, a format on android: attrs in
      # styleables, and @id/x used in a layout before the @+id/x that declares it
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
    # an R class for each library whose code can use one (R.txt absent or not empty)
    [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ] ||
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)" ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
done

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$M" -I "$FRAMEWORK" -S src/main/res -A src/main/assets $RES \
  --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
"$JAVAC" -nowarn --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
