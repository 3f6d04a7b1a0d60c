#!/bin/bash
# Unpacks the Android libraries that maven-dependency-plugin copied to target/libs (their classes
# into target/classes) and compiles the manifest with Capacitor's and the libraries' resources with
# Debian's aapt: the libraries' R classes and target/resources.ap_, which Robolectric loads.
set -e
cap=$1 t=target res=() pkgs=com.getcapacitor.android
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
for f in $t/libs/*.jar; do unzip -qo $f -d $t/classes; done
for f in $t/libs/*.aar; do
  d=$t/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -e $j ] || unzip -qo $j -d $t/classes; done
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt 1 knows neither <id name=".."/> nor API 31's android:lStar.
sed -i 's/<id name=/<item type="id" name=/' $t/aar/*/res/values/values.xml
sed -i '/name="android:lStar"/d' $t/aar/core-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $cap/res "${res[@]}" -A $cap/assets \
  -J $t/generated-sources/r --extra-packages $pkgs -F $t/resources.ap_
# The app's R class is the checked-in one.
rm $t/generated-sources/r/com/cydafen/hd/R.java
# androidx.core reads the dropped attribute's index when it inflates a colour state list.
sed -i 's/\(int ColorStateListItem_\)lStar *= *\([0-9]*\);/&\n  public static final \1android_lStar=\2;/' \
  $t/generated-sources/r/androidx/core/R.java
# What Robolectric loads.
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" com.cydafen.hd \
  > $t/test-classes/com/android/tools/test_config.properties
