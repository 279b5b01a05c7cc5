#!/usr/bin/env bash
# Links src/main/res with every unpacked AAR's res against Debian's framework-res.apk:
# writes R.java (the app's and each library's package) and target/resources.ap_ for Robolectric.
set -euo pipefail
base=$1; aars=$2; framework=$3
out=$base/target/generated-sources/r
mkdir -p "$out"
args=(); pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$out" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" --auto-add-overlay --extra-packages "$extra" -F "$base/target/resources.ap_"
