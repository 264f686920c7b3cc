#!/bin/bash
# Links src/main/res with the AARs' res/ by Debian's aapt: writes R.java for the app, for the
# packages whose R the code uses and for each AAR's package, the resources apk, and the
# test_config.properties through which Robolectric finds them. Run by pom.xml (generate-sources).
set -e
cd "$(dirname "$0")/.."
out=target/android
rm -rf $out/gen && mkdir -p $out/gen $out/assets
args=() pkgs=com.iv.ant:com.solsara.libusbcamera
for dir in .aars/*/; do
	[ "$dir" = .aars/monitor/ ] && continue
	pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
	[ -d "$dir/res" ] && [ "$(ls -A $dir/res)" ] && args+=(-S "$dir/res")
done
[ -d src/main/assets ] && cp -r src/main/assets/. $out/assets/
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml \
	-S src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
	-A $out/assets -J $out/gen -F $out/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/$out/assets
android_custom_package=com.nordevik.eserials
PROPS
