#!/bin/bash
# 解包AAR: classes.jar进类路径(测试用的进test-classes), 与本应用资源一起由aapt生成R和资源包
set -e
cd target
res=() pkgs=()
for scope in main test; do
    out=classes; [ $scope = test ] && out=test-classes
    mkdir -p $out
    for aar in aar/$scope/*.aar; do
        dir=${aar%.aar}
        unzip -qo $aar -d $dir
        [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d $out
        if [ $scope = main ] && [ -d $dir/res ]; then
            res+=(-S $dir/res)
            pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
        fi
    done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J generated-sources/r -F resources.apk
# Robolectric从测试类路径读取清单和资源包
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$PWD/resources.apk
android_custom_package=com.quarilia.android.webview.demo
END
