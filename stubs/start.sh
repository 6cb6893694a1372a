#!/usr/bin/env bash
# Starts, as root, what RDT's example and tests talk to here: Xvfb with a window manager,
# chromedriver as an unprivileged user (Chrome refuses root without --no-sandbox), and the device
# stand-in on port 4723, the local hub, which passes web sessions on to chromedriver; links
# NS_WDIR/RDT/chromedriver to Debian's chromedriver.
set -e
cd "$(dirname "$0")/.."
NS_WDIR=${NS_WDIR:-$PWD/nswdir}
mkdir -p "$NS_WDIR/RDT"
ln -sfn /usr/bin/chromedriver "$NS_WDIR/RDT/chromedriver"
export DISPLAY=:99
pgrep -x Xvfb >/dev/null || { Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 & sleep 2; }
pgrep -x openbox >/dev/null || { openbox >/dev/null 2>&1 & }
mkdir -p /tmp/rdt-chrome && chown nobody /tmp/rdt-chrome
curl -sf http://127.0.0.1:9515/status >/dev/null || su nobody -s /bin/sh -c \
  'cd /tmp/rdt-chrome && HOME=/tmp/rdt-chrome DISPLAY=:99 setsid chromedriver --port=9515 >chromedriver.log 2>&1 &'
for i in $(seq 30); do curl -sf http://127.0.0.1:9515/status >/dev/null && break; sleep 1; done
mvn -q -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/cp.txt
curl -s http://127.0.0.1:4723/status >/dev/null || { setsid java -cp "stubs/target/classes:$(cat stubs/target/cp.txt)" stubs.DeviceServer 4723 >/tmp/rdt-device.log 2>&1 & }
for i in $(seq 30); do curl -s http://127.0.0.1:4723/status >/dev/null && break; sleep 1; done
echo "stand-ins started"
