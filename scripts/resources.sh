#!/bin/sh
# Puts the unpacked AARs' classes where Kotlin and the tests find them, then makes R.java and the
# resource apk (read by Robolectric) with Debian's aapt from the app's and the AARs' resources.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $T/aars/*.aar $T/test-aars/*.aar; do rm -rf ${f%.aar}; unzip -qo $f -d ${f%.aar}; done
S=""; P=""
for a in $T/aars/*/; do a=${a%/}
  unzip -qo $a/classes.jar -d $T/classes
  # aapt v1 refuses <id name="x"/> in values: the same id in the form it reads.
  [ -f $a/res/values/values.xml ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $a/res/values/values.xml
  [ -d $a/res ] && S="$S -S $a/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)"
done
for a in $T/test-aars/*/; do unzip -qo $a/classes.jar -d $T/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "${P#:}" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.networkscanner
P
