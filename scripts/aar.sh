#!/bin/bash
# Unzips each AAR's classes into target/classes and runs aapt for R.java (app + AAR packages) and target/resources.ap_
set -e
cd "$(dirname "$0")/.."
T=target C=target/classes
rm -rf $T/aar-x
mkdir -p $C target/generated-sources/r target/assets
res=() pk=()
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $C; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# our stub (stubs/) replaces the AAR's AndroidX-based adapter
rm -rf $C/META-INF $C/me/everything/android/ui/overscroll/adapters/RecyclerViewOverScrollDecorAdapter*.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)" \
  -J target/generated-sources/r -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
