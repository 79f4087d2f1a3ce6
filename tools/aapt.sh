#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (needs: bash, unzip, Debian's aapt v1 and
# android-framework-res). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars/{main,test}, then compiles the app's res + assets together with every AAR's res:
#   target/resources.ap_               binary resources + AndroidManifest.xml + assets (Robolectric)
#   target/generated-sources/aapt/...  R.java of every library package (compiled by javac)
# and fails if a library R symbol is missing or the hand-written app R
# (src/main/java/<pkg>/R.java) does not match aapt's ids (res/values/public.xml pins them).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(grep -o -m1 'package="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)
GEN=$T/generated-sources/aapt
TMP=$T/aapt-r
rm -rf "$GEN" "$TMP"
mkdir -p "$GEN" "$TMP"

# Unpack each AAR into a folder of its own.
for aar in "$T"/aars/*/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        # exit code 11 = some of these names are not in this AAR
        unzip -q -o "$aar" classes.jar 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml R.txt \
            -d "$dir" 2>/dev/null || [ $? -eq 11 ]
        # aapt2 writes <id name="x"/> in AAR values; aapt v1 only knows <item type="id" name="x"/>.
        # android:lStar (API 31) is not in the API 29 framework-res.apk that aapt v1 links against.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        fi
    fi
done

res_args=()
asset_args=()
pkgs=()
for dir in "$T"/aars/*/*/; do
    dir=${dir%/}
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/assets" ]; then
        asset_args+=(-A "$dir/assets")
    fi
    # Libraries whose code may use R: those with resources or a non-empty R.txt.
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        pkgs+=("$pkg")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets "${asset_args[@]}" \
    -J "$TMP" --extra-packages "$extra" \
    -F "$T/resources.ap_"

# Library R classes go to the compile set; the app's R is hand-written, aapt's copy is only checked.
app_dir=${APP_PKG//.//}
cp -r "$TMP"/. "$GEN"/
rm -f "$GEN/$app_dir/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which vanished with the attr
# removed above: alias it to the lStar slot of the same styleable so that hasValue() stays in bounds.
{ grep -rlZ 'int ColorStateListItem_lStar = ' "$GEN" || true; } | xargs -0 -r sed -i -E \
    's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

status=0
# Every symbol a library's R.txt lists must exist in its generated R class (else NoSuchFieldError).
for dir in "$T"/aars/*/*/; do
    dir=${dir%/}
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    missing=$(comm -23 <(awk '{print $3}' "$dir/R.txt" | sort -u) \
        <(grep -oE 'int(\[\])? [A-Za-z0-9_]+ ?=' "$GEN/${pkg//.//}/R.java" | sed -E 's/.* ([A-Za-z0-9_]+) ?=/\1/' | sort -u))
    if [ -n "$missing" ]; then
        echo "R symbols missing for $pkg: $(echo $missing)" >&2
        status=1
    fi
done
while read -r cls name value; do
    got=$(awk -v c="$cls" -v n="$name" '
        /public static final class/ { k=$5 }
        k==c && $0 ~ ("int " n "=") { sub(/.*=/, ""); sub(/;.*/, ""); print; exit }' "$TMP/$app_dir/R.java")
    # R.java also names resources that no code reads and res/ does not ship: only those may be absent.
    if [ -z "$got" ] && ! grep -rqE "R\.$cls\.$name\b" src/main/java --include=*.kt; then
        continue
    fi
    if [ "${got,,}" != "${value,,}" ]; then
        echo "R mismatch: $cls.$name hand-written $value, aapt ${got:-<missing>}" >&2
        status=1
    fi
done < <(awk '/static final class/ { k=$5 } /static final int/ { gsub(/[=;]/, " "); print k, $5, $6 }' \
            "src/main/java/$app_dir/R.java")
exit $status
