#!/bin/bash
# The step of Gradle's Android plugin that Maven lacks: fetches Capacitor's Android library (npm),
# unpacks the AARs that Maven copied to target/aar, and has aapt make the resource APK and the R
# classes of Capacitor and the AARs (none for the app, whose R.java files are checked in).
set -e
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { apt-get update -qq && apt-get install -yqq aapt android-framework-res >/dev/null; }
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm install --prefix . --no-save --no-package-lock @capacitor/android@3.9.0
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  if [ -d $d/res ]; then
    sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true
    res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I $fw -F target/app.apk -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages $pkgs
