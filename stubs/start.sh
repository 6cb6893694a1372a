#!/usr/bin/env bash
# Starts, as root, what RDT's example and tests talk to here: Xvfb with a window manager, and
# chromedriver as an unprivileged user (Chrome refuses root without --no-sandbox) as the local web
# hub; links NS_WDIR/RDT/chromedriver to Debian's chromedriver.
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
echo "stand-ins started"
