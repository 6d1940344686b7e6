#!/usr/bin/env bash
# Build helper called by the pom (exec-maven-plugin).
#   classes AAR_DIR UNPACK_DIR CLASSES_DIR : unzip each AAR, then its classes.jar and libs/*.jar into CLASSES_DIR
#   aapt BASEDIR TARGET                    : R.java for the app and every AAR package, and the resources apk
set -euo pipefail
case "$1" in
classes)
  aars=$2 unpack=$3 classes=$4
  mkdir -p "$unpack" "$classes"
  [ -d "$aars" ] || exit 0
  for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    rm -rf "$unpack/$name"; mkdir -p "$unpack/$name"
    unzip -qo "$aar" -d "$unpack/$name"
    for jar in "$unpack/$name"/classes.jar "$unpack/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  done
  ;;
aapt)
  base=$2 target=$3
  framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
  args=(-S "$base/src/main/res") packages=()
  for dir in "$target"/aars/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && packages+=("$p")
    fi
  done
  mkdir -p "$target/generated-sources/r" "$base/src/main/assets"
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
  ;;
esac
