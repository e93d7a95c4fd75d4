#!/bin/bash
# Unpacks the Android libraries that Maven copied to target/libs (classes into target/classes,
# library-project sources into target/libsrc) and lets Debian's aapt make R.java and the
# resource apk (target/resources.ap_) that Robolectric loads.
set -e
T=target
GEN=${GEN:-$T/gen}; APK=${APK:-$T/resources.ap_}
mkdir -p $GEN $T/aar $T/classes $T/test-classes $T/libsrc
RES=(-S src/main/res); PKGS=()
add_res() { # $1 = unpacked library folder
  if [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ]; then
    # androidx parts repeat the resources of their support-library twins: R only
    case "$1" in $T/aar/androidx.*) ;; *) RES+=(-S "$1/res");; esac
    PKGS+=("$(grep -o 'package="[^"]*"' "$1/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for f in $T/libs/*.aar $T/libs-test/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then
    unzip -q -o "$f" -d "$d"
    case "$f" in $T/libs-test/*) out=$T/test-classes;; *) out=$T/classes;; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  fi
  case "$f" in $T/libs/*) add_res "$d";; esac
done
for f in $T/libs/*.apklib; do
  n=$(basename "$f" .apklib); d=$T/aar/$n
  if [ ! -d "$d" ]; then
    unzip -q -o "$f" -d "$d"
    cp -r "$d/src/." $T/libsrc/
    # these three override a LinearLayout method with weaker access, which API 35 refuses; the app uses none of them
    rm -f $T/libsrc/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
  fi
  add_res "$d"
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J $GEN -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" --auto-add-overlay \
  --extra-packages "$EXTRA" -I /usr/share/android-framework-res/framework-res.apk -F $APK
# aapt writes Manifest.java for the declared permission; the project already has that class.
rm -f $GEN/com/brabetix/android/Manifest.java
