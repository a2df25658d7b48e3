#!/usr/bin/env bash
# Build step run by Maven (generate-sources), in the build folder given (default target): unpacks the
# AARs that Maven copied to aars/, puts their classes into classes/, and packages the app's res and
# assets with theirs through Debian's aapt into app.apk (read by Robolectric). The app keeps its own
# R.java (src/main/java/tv/bigtime/app/R.java); the R that aapt writes for tv.bigtime.app is dropped.
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-target}
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/generated-sources/aapt
S=(); X=()
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # This aapt knows neither <id name=".."/> nor android:lStar (newer than its framework-res).
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
        S+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && X+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m -J $t/generated-sources/aapt -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
    --auto-add-overlay -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/app.apk --extra-packages "$(IFS=:; echo "${X[*]}")"
rm -f $t/generated-sources/aapt/tv/bigtime/app/R.java
