#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class paths, and makes the resource apk and the
# libraries' R classes with Debian's aapt (framework-res.apk is API 29: newer attributes are
# stripped from the copies aapt reads). Robolectric finds the apk through test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/manifest"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/manifest"
res=(-S src/main/res)
packages=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    d=$t/aar-x/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ $scope = compile ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
          -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
      fi
    fi
  done
done
sed -E 's/ android:(dataExtractionRules|foregroundServiceType|enableOnBackInvokedCallback|localeConfig)="[^"]*"//' \
  src/main/AndroidManifest.xml > "$t/manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$t/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -m -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed src/main/java/app/badass/vpn/R.java is the app's R.
rm "$t/generated-sources/r/app/badass/vpn/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$t/manifest/AndroidManifest.xml
android_custom_package=app.badass.vpn
EOF
