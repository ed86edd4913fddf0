#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs to
# target/aars/{main,test}/*.aar:
#  1. unpack each AAR to target/aars/<scope>/<name>/ and unzip its classes.jar (and libs/*.jar)
#     into target/classes (main) or target/test-classes (test): Maven puts no AAR on a class path;
#  2. compile the app's and the main AARs' resources with Debian's aapt (v1) into one resource
#     APK for Robolectric, and generate R.java for the app package and for every AAR package
#     with resources (same ids everywhere, so library code and the resource table agree).
#     The app's own R is src/main/java/.../R.java: a public.xml derived from it gives each name
#     the res folder defines that id in the table, and aapt's R of the app package is dropped.
# Usage: tools/android-prepare.sh <project basedir> <build dir>
set -euo pipefail
base=$1
build=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() {  # unpack <scope dir> <classes output dir>
  local dir=$1 out=$2 aar name
  mkdir -p "$out"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=${aar%.aar}
    if [ ! -d "$name" ] || [ "$aar" -nt "$name" ]; then
      rm -rf "$name"
      unzip -q -o "$aar" -d "$name"
    fi
    for jar in "$name"/classes.jar "$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o -u "$jar" -d "$out"
    done
  done
  rm -rf "$out/META-INF/versions" "$out/module-info.class"
}
unpack "$build/aars/main" "$build/classes"
unpack "$build/aars/test" "$build/test-classes"

gen=$build/generated-sources/r
res=$build/aar-res
rm -rf "$gen" "$res"
mkdir -p "$gen" "$res"

args=()
pkgs=()
for aar in "$build"/aars/main/*/; do
  name=$(basename "$aar")
  manifest=$aar/AndroidManifest.xml
  [ -f "$manifest" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
  [ -n "$pkg" ] || continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$res/$name"
    args+=(-S "$res/$name")
    pkgs+=("$pkg")
  elif [ -s "$aar/R.txt" ]; then
    pkgs+=("$pkg")
  fi
done

# aapt v1 only knows the attributes of framework-res (API 29). Drop the newer ones AARs use
# (android:lStar, API 31, is in androidx.core's ColorStateListItem styleable and color lists);
# after aapt, R gets <Styleable>_android_<attr> as an alias of <Styleable>_<attr> so that the
# library bytecode that reads that field still links.
NEW_ATTRS=(lStar)
for attr in "${NEW_ATTRS[@]}"; do
  grep -rlE "android:$attr" "$res" | xargs -r sed -i -E \
    -e "s/ android:$attr=\"[^\"]*\"//g" -e "/<attr name=\"android:$attr\"[^>]*\/>/d"
done
# aapt2 shorthand <id name="x"/> is unknown to aapt v1.
grep -rlE '<id name=' "$res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

app=$base/src/main/java/net/taltenor/softethervpnclient/R.java
pub=$build/public-res
mkdir -p "$pub/values"
python3 - "$app" "$base/src/main/res" > "$pub/values/public.xml" <<'PY'
import os, re, sys
rjava, res = sys.argv[1], sys.argv[2]
defined = set()
for d in os.listdir(res):
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        if kind != 'values':
            defined.add((kind, os.path.splitext(f.split('.')[0])[0]))
            continue
        for t, n in re.findall(r'<(string|plurals|color|style)\s+name="([^"]+)"', open(os.path.join(res, d, f)).read()):
            defined.add((t, n.replace('.', '_')))
print('<resources>')
kind = None
for line in open(rjava):
    m = re.search(r'class (\w+) \{', line)
    if m: kind = m.group(1)
    m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
    if m and (kind, m.group(1)) in defined:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        print(f'  <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
print('</resources>')
PY

# aapt's framework table (API 29) lacks foregroundServiceType's specialUse flag (API 34): it
# compiles a copy without it (Robolectric reads the manifest itself).
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$build/AndroidManifest.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$build/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$pub" "${args[@]}" \
  -A "$base/src/main/assets" \
  -I "$fw" \
  -m -J "$gen" --extra-packages "$extra" \
  -F "$build/resources.ap_"
for attr in "${NEW_ATTRS[@]}"; do
  find "$gen" -name R.java -print0 | xargs -0 -r sed -i -E \
    "s/^([[:space:]]*)public static (final )?int ([A-Za-z0-9_]+)_$attr = ([0-9]+);/&\n\1public static final int \3_android_$attr = \4;/"
done
rm -f "$gen/net/taltenor/softethervpnclient/R.java"
echo "aapt: $(find "$gen" -name R.java | wc -l) R classes, resource APK $build/resources.ap_"
