#!/usr/bin/env bash
# Links the resources into target/resources.ap_ for Robolectric, keeping R.java's ids.
set -euo pipefail
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
out=target/aapt2
mkdir -p "$out"
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                           printf "com.selvavex.posagent:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/com/selvavex/posagent/R.java > "$out/stable-ids.txt"
"$aapt2" compile --dir src/main/res -o "$out/res.zip"
"$aapt2" link -o target/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --stable-ids "$out/stable-ids.txt" --warn-manifest-validation "$out/res.zip"
