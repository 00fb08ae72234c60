#!/usr/bin/env bash
# Run by Maven before the compile: unpacks the AARs that it copied to target/aar, puts their classes where
# the compiler and the tests see them, and has Debian's aapt link the app's and their resources into
# target/app.ap_ and R.java for the app and each library package.
set -eu
cd target
res=() packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  classes=classes
  [[ $aar == aar/test/* ]] && classes=test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] || continue
  # Debian's aapt reads an id only as <item type="id">, and knows no Android 12 attribute of values-v31.
  rm -rf "$dir/res/values-v31"
  grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_
