#!/bin/bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes into target/classes and makes the R classes and the resource apk
# (target/resources.ap_, which Robolectric reads) with Debian's aapt against API 29 framework res.
set -e
cd target
pkgs=
res=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
  [ -d "$dir/res" ] || continue
  # aapt 10 knows neither <id> in values, -v3x qualifiers nor android:lStar (API 31).
  rm -rf "$dir"/res/*-v3[0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
done
rm -rf generated-sources/r
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs%:}" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r
# The app's R is the hand-written one.
rm generated-sources/r/nlch/game/Imouto/R.java
# androidx.core reads android:lStar's index; it is the same as that of lStar.
sed -i -E 's/^(\s*public static final int )ColorStateListItem_lStar( = [0-9]+;)/&\n\1ColorStateListItem_android_lStar\2/' \
  $(grep -rl ColorStateListItem_lStar generated-sources/r)
