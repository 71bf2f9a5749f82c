#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unzips the AndroidX AARs into the class folders,
# makes R and resources.ap_ with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
t=target; x=$t/aars/unzipped
rm -rf $x; mkdir -p $x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/test/*.aar; do
  n=$(basename "$a" .aar); d=$x/$n; unzip -qo "$a" -d $d
  c=$t/test-classes; [ -e $t/aars/main/$n.aar ] && c=$t/classes
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $c
  [ $c = $t/classes ] || continue
  if [ -d $d/res ]; then
    # aapt1 rejects the short <id name="x"/> form
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.synerel.two_d_online
P
