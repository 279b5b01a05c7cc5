#!/usr/bin/env bash
# Unpacks each AAR beside itself and puts its classes.jar into the class output folder.
set -euo pipefail
aars=$1; classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
done
rm -rf "$classes/META-INF"
