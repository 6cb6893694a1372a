#!/usr/bin/env bash
# Starts, as root, what RDT's examples and tests talk to here, inside the network namespace "rdt"
# whose hosts file maps the device cloud's REST hosts to 127.0.0.1: Xvfb with a window manager,
# chromedriver as an unprivileged user (Chrome refuses root without --no-sandbox), the device
# stand-in on port 4723 (the local hub), the device-cloud stand-in on https port 443 (its
# certificate put in the JVM's trust store), and tinyproxy on 8888 as the host's proxy. Links
# NS_WDIR/RDT/chromedriver, NS_WDIR/RDT/BrowserStackLocal, NS_WDIR/thirdparty/lib/libopencv_java.so
# and the host's video tools. Run RDT with: ip netns exec rdt <command>
set -e
cd "$(dirname "$0")/.."
if [ "$(ip netns identify)" != rdt ]; then
  mvn -q -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  # the namespace has no network: fetch what the build and its tests use first
  mvn -q verify -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  mvn -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
  ip netns list | grep -qw rdt || ip netns add rdt
  mkdir -p /etc/netns/rdt
  echo "127.0.0.1 localhost api.browserstack.com app-automate.browserstack.com" > /etc/netns/rdt/hosts
  ip netns exec rdt ip link set lo up
  keytool=$(dirname "$(readlink -f "$(which java)")")/keytool
  if [ ! -f stubs/target/cloud.p12 ]; then
    $keytool -genkeypair -alias rdt-cloud -keyalg RSA -keystore stubs/target/cloud.p12 -storetype PKCS12 -storepass changeit \
      -dname CN=127.0.0.1 -ext SAN=dns:api.browserstack.com,dns:app-automate.browserstack.com,ip:127.0.0.1 -validity 30
    $keytool -exportcert -alias rdt-cloud -keystore stubs/target/cloud.p12 -storepass changeit -file stubs/target/cloud.crt
    $keytool -delete -alias rdt-cloud -cacerts -storepass changeit >/dev/null 2>&1 || true
    $keytool -importcert -noprompt -alias rdt-cloud -cacerts -storepass changeit -file stubs/target/cloud.crt
  fi
  exec ip netns exec rdt bash "$0"
fi
NS_WDIR=${NS_WDIR:-$PWD/nswdir}
mkdir -p "$NS_WDIR/RDT" "$NS_WDIR/thirdparty/lib"
ln -sfn /usr/bin/chromedriver "$NS_WDIR/RDT/chromedriver"
ln -sfn "$PWD/stubs/bin/BrowserStackLocal" "$NS_WDIR/RDT/BrowserStackLocal"
ln -sfn "$(ls /usr/lib/jni/libopencv_java*.so | head -1)" "$NS_WDIR/thirdparty/lib/libopencv_java.so"
ln -sfn "$PWD/stubs/bin/nsu_split_video" /usr/local/bin/nsu_split_video
ln -sfn "$PWD/stubs/bin/nsu_split_video_to_img" /usr/local/bin/nsu_split_video_to_img
export DISPLAY=:99
pgrep -x Xvfb >/dev/null || { rm -f /tmp/.X99-lock; setsid Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 & sleep 2; }
pgrep -x openbox >/dev/null || { setsid openbox >/dev/null 2>&1 & }
mkdir -p /tmp/rdt-chrome && chown nobody /tmp/rdt-chrome
up() { for i in $(seq 30); do curl -sk "$1" >/dev/null && return; sleep 1; done; echo "$1 did not start"; exit 1; }
curl -sf http://127.0.0.1:9515/status >/dev/null || su nobody -s /bin/sh -c \
  'cd /tmp/rdt-chrome && HOME=/tmp/rdt-chrome DISPLAY=:99 setsid chromedriver --port=9515 >chromedriver.log 2>&1 &'
up http://127.0.0.1:9515/status
cp="stubs/target/classes:$(cat stubs/target/cp.txt)"
curl -s http://127.0.0.1:4723/status >/dev/null || { setsid java -cp "$cp" stubs.DeviceServer 4723 >/tmp/rdt-device.log 2>&1 & }
curl -sk https://127.0.0.1/status >/dev/null || { setsid java -cp "$cp" stubs.CloudServer 443 >/tmp/rdt-cloud.log 2>&1 & }
curl -s http://127.0.0.1:8888 >/dev/null || setsid tinyproxy -c stubs/tinyproxy.conf
up http://127.0.0.1:4723/status
up https://127.0.0.1/status
echo "stand-ins started in network namespace rdt"
