#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class paths, makes R and target/resources.ap_ with Debian's aapt, and
# makes the backend stand-in's certificate, the trust store and the hosts file that point the app's
# host names at this machine.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=() pkgs=()
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    out=$t/classes
    case ${d##*/} in monitor|espresso-idling-resource) out=$t/test-classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [[ -d $d/res ]] && res+=(-S "$d/res")
    [[ -s $d/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

hosts="api.backend.example www.app-service.example www.app-server.example www.backend.example www.server.example"
echo "127.0.0.1 localhost $hosts" > $t/hosts
if [[ ! -f $t/trust.jks ]]; then
    san=$(printf ',dns:%s' localhost $hosts)
    keytool -genkeypair -keystore $t/backend.jks -storepass changeit -alias backend -keyalg RSA \
        -dname CN=localhost -ext "san=${san#,}" -validity 3650 >/dev/null
    keytool -exportcert -keystore $t/backend.jks -storepass changeit -alias backend -file $t/backend.cer
    keytool -importcert -noprompt -keystore $t/trust.jks -storepass changeit -alias backend -file $t/backend.cer >/dev/null
fi
