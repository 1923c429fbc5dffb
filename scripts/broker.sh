#!/usr/bin/env bash
# Starts Debian's mosquitto for the tests and the start command, on 127.0.0.1 only: port 1883
# without a login, port 1884 with the login bpps / bpps-secret.
set -euo pipefail
dir="${TMPDIR:-/tmp}/bpps-broker"
mkdir -p "$dir"
rm -f "$dir/passwd"
touch "$dir/passwd"
mosquitto_passwd -b "$dir/passwd" bpps bpps-secret
cat > "$dir/mosquitto.conf" <<CONF
per_listener_settings true
listener 1883 127.0.0.1
allow_anonymous true
listener 1884 127.0.0.1
allow_anonymous false
password_file $dir/passwd
CONF
pkill -x mosquitto || true
sleep 0.5
mosquitto -d -c "$dir/mosquitto.conf"
sleep 0.5
