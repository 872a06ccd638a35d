#!/usr/bin/env bash
# Builds the app and runs its tests inside a network namespace made for the run and removed after it,
# so that no datagram the app broadcasts leaves this machine. Needs root (ip netns), Maven, Java 17,
# and Debian's aapt, android-framework-res and iproute2. Extra arguments go to Maven (e.g. -Dtest=HomeTest).
set -eu
cd "$(dirname "$0")"
# Dependencies and plugins are fetched first, while the network is reachable.
# (exec:help fetches the exec plugin that starts the PC stand-in, see README)
mvn -B -q test exec:help -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
ns=multiscreen-test-$$
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip -n "$ns" link set lo up
ip -n "$ns" link add wlan0 type veth peer name wlan0-peer
# a phone's Wi-Fi interface has a broadcast address (FlashService broadcasts to it)
ip -n "$ns" addr add 192.168.43.2/24 brd + dev wlan0
ip -n "$ns" link set wlan0 up
ip -n "$ns" link set wlan0-peer up
# the phone's shared storage, where received shares are written (/mnt/sdcard/JLMS/)
mkdir -p /mnt/sdcard
ip netns exec "$ns" mvn -B -o test "$@"
