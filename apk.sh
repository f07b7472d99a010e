#!/bin/bash
# Run by Maven before compiling, with the JDK's home: builds the engine stand-in from stubs/ for
# this machine's ABI, packs the manifest and res/ with Debian's aapt into target/apk/app.apk,
# which R, Robolectric and Patcher.firstSet read, and adds the library as lib/<abi>/libepnew.so.
# It also takes classes.jar, which the tests need, out of the androidx.test:monitor AAR.
set -e
case "$(uname -m)" in
    aarch64 | arm64) abi=arm64-v8a ;;
    *) abi=x86_64 ;;
esac
rm -rf target/apk
mkdir -p target/apk/lib/$abi target/generated-sources/r
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/engine.c -o target/apk/lib/$abi/libepnew.so
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/apk/app.apk
(cd target/monitor && "$1/bin/jar" xf monitor.aar classes.jar)
cd target/apk && aapt add app.apk lib/$abi/libepnew.so >/dev/null
