#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in target/aars
# (the app's) and target/test-aars (all), puts their classes on the class path (target/classes, and
# target/test-classes for those only the tests use), makes R and the resource APK with aapt, tells
# Robolectric where they are, and makes the key store that the Graph API stand-in and the tests share.
set -euo pipefail
framework_res=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=com.facebook.android
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done

for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/${aar##*/}" ] || (cd "$target/test-classes" && jar xf "$aar" classes.jar && jar xf classes.jar \
        && rm -rf classes.jar META-INF)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework_res" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/scope.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/scope.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.scopefacebook
EOF

[ -f "$target/graph.p12" ] || keytool -genkeypair -alias graph -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=graph.facebook.com -ext san=dns:graph.facebook.com -storetype PKCS12 \
    -keystore "$target/graph.p12" -storepass changeit -keypass changeit
