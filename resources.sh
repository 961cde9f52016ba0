#!/bin/bash
# Run by Maven before javac: puts the AARs' classes on the class path, makes the resource apk and
# R classes with Debian's aapt, and tells Robolectric where they are.
set -e
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
mkdir -p $t/r $t/classes/com/android/tools
for a in $t/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt v1 knows neither android:lStar nor the <id name="x"/> shorthand.
find $t/aar -path '*/values*.xml' -exec sed -i -e '/"android:lStar"/d' \
  -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $cap/res "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/r --extra-packages $pkgs
printf '%s\n' android_merged_manifest=$PWD/src/main/AndroidManifest.xml android_merged_assets=$PWD/$cap/assets \
  android_resource_apk=$t/resources.apk android_custom_package=au.com.dravolix.litreless \
  > $t/classes/com/android/tools/test_config.properties
