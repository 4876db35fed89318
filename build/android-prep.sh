#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin), after maven-dependency-plugin copied the AARs into
# target/aar/{main,test}/. Needs Debian packages aapt and android-framework-res.
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes
#  2. aapt: builds target/resources.ap_ from src/main/res + AAR res, and R.java for every library package
#     into target/generated-sources/aapt; the app's own R.java is hand-written (src/main/java) with ids
#     pinned by src/main/res/values/public.xml, so the generated copy is only compared with it, then dropped
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources)
#  4. copies src/main/java, less the files that build/not-yet-built.txt names, into target/main-src
set -euo pipefail
APP_PACKAGE=$1
T=target; AAR=$T/aar; GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "android-prep: run build/install-deps.sh (needs aapt, android-framework-res)" >&2; exit 1; }

# 0. unpack each AAR once into target/aar/<scope>/<name>/
for aar in $AAR/*/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || [ -f "$dir/AndroidManifest.xml" ]
done

# 1. classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for jar in $AAR/$scope/*/classes.jar $AAR/$scope/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
done

# 2. resources, made digestible for aapt v1:
#    - <id name="x"/> (aapt2 syntax) becomes <item type="id" name="x"/>
#    - framework-res.apk is API 29 and lacks android:lStar (API 31), which androidx.core >= 1.7 declares in
#      ColorStateListItem: a local attr "android_lStar" takes its place, so R.styleable keeps the field
#      ColorStateListItem_android_lStar that androidx.core's compiled code reads (as on API < 31, it is
#      never set and the library's own lStar attr is used)
for v in $AAR/*/*/res/values/values.xml; do
  sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$v"
done
res_args=(-S src/main/res) pkgs=()
for dir in $AAR/main/*/ $AAR/test/*/; do dir=${dir%/}
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# manifest attributes newer than API 29 are unknown to framework-res.apk: strip them from aapt's copy
mkdir -p $T/aapt
sed -E 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
  src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
rm -rf $GEN; mkdir -p $GEN
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/aapt/AndroidManifest.xml -I $FRAMEWORK "${res_args[@]}" \
  --extra-packages "$extra" -J $GEN -F $T/resources.ap_

app_r=$GEN/${APP_PACKAGE//.//}/R.java
committed=src/main/java/${APP_PACKAGE//.//}/R.java
# every id in the committed R.java must equal aapt's id for the same type/name
awk 'FNR==1{f++} /class [a-z]+ *\{/{match($0,/class [a-z]+/); c=substr($0,RSTART+6,RLENGTH-6)}
     /int [A-Za-z0-9_]+ *= *0x/{match($0,/int [A-Za-z0-9_]+/); n=substr($0,RSTART+4,RLENGTH-4);
       match($0,/0x[0-9a-fA-F]+/); v=tolower(substr($0,RSTART,RLENGTH));
       if (f==1) gen[c"."n]=v; else if (gen[c"."n]!=v) { print "R id mismatch: " c "." n " committed " v " aapt " gen[c"."n]; bad=1 } }
     END{exit bad}' "$app_r" "$committed"
rm "$app_r"

# 3. Robolectric: binary resources from the apk built above
cfg=$T/test-classes/com/android/tools; mkdir -p $cfg
cat > $cfg/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
PROPS

# 4. the main sources that build now: src/main/java less build/not-yet-built.txt (README: 'not yet built')
rm -rf $T/main-src; mkdir -p $T/main-src
(cd src/main/java && find . -name '*.kt' -o -name '*.java' | sed 's|^\./||' \
  | grep -vxF -f <(grep -v '^#' ../../../build/not-yet-built.txt | sed '/^$/d' | sed 's|^|kz/lormerel/sloi/|'; echo '') \
  | xargs cp --parents -t ../../../$T/main-src)
