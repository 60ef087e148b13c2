#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied to
# target/aars on the classpath, compiles the app's and the AARs' resources with Debian's aapt into
# R.java and target/resources.ap_, and tells Robolectric where they are.
# Argument: the framework-res.apk that aapt compiles against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res="$1"
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    # the test runner's own AARs go on the test classpath only
    case "$(basename "$dir")" in
        androidx.test.*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework_res" --extra-packages "$extra_packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zalterex.scanner
EOF
