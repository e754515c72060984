#!/usr/bin/env bash
# Prepares what the app module builds against, from the libraries that this module fetched:
#   target/android-libs.jar   every AAR's classes.jar and libs/*.jar, the fetched jars, and the R
#                             classes of com.bridemex.app and of each library package
#   target/resources.ap_      src/main/res with the libraries' res, compiled by Debian's aapt (v1)
#   target/native/libgojni.so the Go core stand-in (stubs/gocore), built with gcc
#   target/test-config/...    test_config.properties, telling Robolectric where the above are
# aapt v1 cannot read some of what today's AARs hold, so each library's res/ is rewritten first.
# Usage: prepare.sh PROJECT_DIR TARGET_DIR
set -euo pipefail
top=$(cd "$1" && pwd); out=$(cd "$2" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$top/src/main/AndroidManifest.xml
rm -rf "$out/aar" "$out/gen" "$out/merged" "$out/native" "$out/test-config"
mkdir -p "$out/aar" "$out/gen" "$out/merged" "$out/native"

resdirs=(-S "$top/src/main/res"); pkgs=()
for f in "$out"/fetched/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  rm -rf "$d"/res/*-v3[0-9]
  find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id ([^>]*?)\/>/<item type="id" $1\/>/g;
    s/<attr ([^>]*?)name="android:lStar"[^>]*\/>//g;
    s/<attr (?=[^>]*name="android:)[^>]*?(name="android:[^"]*")[^>]*\/>/<attr $1\/>/g;
    s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;'
  # Macros: each <macro name="m">V</macro> is dropped and @macro/m becomes V wherever it is used.
  macros=$( { grep -rhoP '<macro name="[^"]*">[^<]*</macro>' "$d/res" || true; } )
  [ -z "$macros" ] || find "$d/res" -name '*.xml' -print0 | MACROS=$macros xargs -0 perl -pi -e '
    BEGIN { for (split /\n/, $ENV{MACROS}) { $m{$1} = $2 if /name="([^"]*)">([^<]*)</ } }
    s/\@macro\/([\w.]+)(?=["<])/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge'
  find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/<macro name="[^"]*">[^<]*<\/macro>//g; s/ android:lStar="[^"]*"//g'
  find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
  resdirs+=(-S "$d/res")
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${resdirs[@]}" -I "$fw" \
  -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$extra"
# androidx.core reads ColorStateListItem_android_lStar, which went with the lStar attribute above.
find "$out/gen" -name R.java -print0 | xargs -0 perl -0pi -e \
  's/(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)/$1\n        public static final int ColorStateListItem_android_lStar=$2;/'

mkdir -p "$out/merged/classes"
javac -nowarn -encoding UTF-8 -d "$out/merged/classes" $(find "$out/gen" -name '*.java')
for j in "$out"/aar/*/classes.jar "$out"/aar/*/libs/*.jar "$out"/fetched/*.jar; do
  [ -f "$j" ] && unzip -q -o "$j" -d "$out/merged/classes"
done
(cd "$out/merged/classes" && jar cf "$out/android-libs.jar" .)

if [ -d "$top/stubs/gocore" ]; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/native/libgojni.so" "$top"/stubs/gocore/*.c
fi

mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.bridemex.app
PROPS
