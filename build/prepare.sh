#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied (target/aars) and compiles the app's
# resources with Debian's aapt: R.java for every package that reads R, and the .ap_ that
# Robolectric loads (through com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/android

unpack() { # unpack each AAR of $1 into target/aar/<name> and its classes.jar into $2
  for aar in $T/aars/$1/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
      (cd "$2" && jar xf "../../$dir/classes.jar" && rm -rf META-INF)
    fi
  done
}
unpack main $T/classes
unpack test $T/test-classes

res_of() { ls -d $T/aar/com.android.support.$1-28.0.0/res; }
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res \
  -S "$(res_of appcompat-v7)" -S "$(res_of support-compat)" \
  -S "$(res_of coordinatorlayout)" -S "$(res_of support-media-compat)" \
  -A src/main/assets \
  --extra-packages se.brisatra.quizkampen.base:com.facebook:android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coordinatorlayout:android.support.mediacompat \
  -J $T/generated-sources/r -F $T/android/app.ap_

rm -f $T/generated-sources/r/se/brisatra/quizkampen/base/Manifest.java  # the given base/Manifest.java is the source
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/android/app.ap_
android_merged_assets=src/main/assets
android_custom_package=se.brisatra.quizkampen.de.premium
PROPS
