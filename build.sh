#!/usr/bin/env bash
# Run by Maven at initialize: the two steps Maven can't do for an Android app.
# 1. Fetches the libraries pinned in deps.txt (no transitive ones) and unpacks each jar, or an
#    AAR's classes.jar, into target/classes (main) or target/test-classes (test).
# 2. Builds the resources with Debian's aapt (the app's res/ over the AARs' res/) into
#    target/resources.ap_ and the libraries' R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target L=$PWD/target/lib
if [ ! -f "$L/.done" ] || [ deps.txt -nt "$L/.done" ]; then
  rm -rf "$L" && mkdir -p "$L/res" "$L/aar"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    grep -v '^#' deps.txt | while read -r scope gav; do
      IFS=: read -r g a v t <<< "$gav"
      [ "$scope" = main ] && scope=compile; [ "$scope" = plugin ] && scope=provided
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$L/pom.xml"
  mvn -q -f "$L/pom.xml" dependency:copy-dependencies -DoutputDirectory="$L" -Dmdep.useSubDirectoryPerScope=true
  for scope in compile test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    for f in "$L/$scope"/*; do
      n=$(basename "${f%.*}")
      if [[ $f == *.aar ]]; then
        unzip -qo "$f" -d "$L/aar/$n"
        f=$L/aar/$n/classes.jar
        if [ -d "$L/aar/$n/res" ] && [ $scope = compile ]; then
          grep -o 'package="[^"]*"' "$L/aar/$n/AndroidManifest.xml" | cut -d'"' -f2 >> "$L/packages"
          mv "$L/aar/$n/res" "$L/res/$n"
        fi
      fi
      unzip -qo "$f" -d "$out"
    done
    rm -rf "$out/module-info.class" "$out/META-INF/versions"
  done
  # Debian's aapt 1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
  find "$L/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  touch "$L/.done"
fi
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res \
  $(for d in "$L"/res/*; do echo "-S $d"; done) \
  --extra-packages "$(sort -u "$L/packages" | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# src/main/java holds the app's own R.java, with the same ids (res/values/public.xml pins them).
rm "$T/generated-sources/r/ro/prirotra/dept/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ro.prirotra.dept\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
