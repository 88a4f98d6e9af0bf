#!/usr/bin/env bash
# Links the app's resources the way the Android build would, for the Maven build:
# unpacks the AARs that target/aars holds (classes into target/classes, or target/test-classes
# for test-only ones; res linked beside the app's), builds the assets (scripts/make-assets.sh),
# then one Debian aapt run writes R (app and each AAR package) and target/resources.ap_.
# Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r $T/generated-assets
res_args=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    monitor-*|espresso-*) dest=$T/test-classes ;;
    *) dest=$T/classes ;;
  esac
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -qo "$aar" classes.jar -d "$T/aar-res/$name"
    unzip -qo "$T/aar-res/$name/classes.jar" -d "$dest" -x 'META-INF/*'
  fi
  case "$name" in customactivityoncrash-*|monitor-*|espresso-*) continue ;; esac   # their res are not linked
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name"
    res_args+=(-S "$T/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
bash scripts/make-assets.sh $T/generated-assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A $T/generated-assets -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J $T/generated-sources/r -F $T/resources.ap_
# R$styleable.java (first commit) already has the binary name of the nested R.styleable.
r=$T/generated-sources/r/pt/wm/wordgrid/R.java
awk '/^    public static final class styleable \{/ {skip=1} !skip {print} skip && /^    \};?$/ {skip=0}' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
