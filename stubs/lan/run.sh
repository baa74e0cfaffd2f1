#!/usr/bin/env bash
# Stand-in LAN for host discovery: the devices that answer on a real network. Not part of the plug-in.
#
# Usage, as root: stubs/lan/run.sh PORT PAYLOAD PAYLOAD [PAYLOAD ...] -- COMMAND [ARG ...]
#
# Makes a bridge with an IPv4 address and broadcast address on a private test subnet on this
# machine, and one peer per PAYLOAD, each in a network namespace of its own behind a veth on that
# bridge, answering discovery on PORT with its PAYLOAD (stubs/lan/Peer.java). Then it runs COMMAND
# with LAN_ADDRESS (this machine's address on the LAN), LAN_PORT and LAN_PEERS (one line per peer:
# its address, a space, its payload) in the environment, removes all it made, and exits with
# COMMAND's status. Broadcasts to the LAN's broadcast address leave only through the bridge.
set -u
subnet=10.213.77
bridge=slanbr

[ $# -ge 4 ] || { echo "usage: $0 PORT PAYLOAD PAYLOAD [PAYLOAD ...] -- COMMAND [ARG ...]" >&2; exit 2; }
port=$1; shift
payloads=()
while [ $# -gt 0 ] && [ "$1" != "--" ]; do payloads+=("$1"); shift; done
[ $# -ge 2 ] || { echo "$0: no COMMAND after --" >&2; exit 2; }
shift

work=$(mktemp -d)
pids=()
cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null; done
    for i in "${!payloads[@]}"; do
        ip link del "slan$i" 2>/dev/null
        ip netns del "slan-peer$i" 2>/dev/null
    done
    ip link del "$bridge" 2>/dev/null
    rm -rf "$work"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

javac -d "$work" "$(dirname "$0")/Peer.java" || exit 1
ip link add "$bridge" type bridge || exit 1
ip addr add "$subnet.1/24" brd + dev "$bridge"
ip link set "$bridge" up

peers=""
for i in "${!payloads[@]}"; do
    ns="slan-peer$i"; addr="$subnet.$((11 + i))"
    ip netns add "$ns" || exit 1
    ip link add "slan$i" type veth peer name "slanp$i" netns "$ns" || exit 1
    ip link set "slan$i" master "$bridge" up
    ip -n "$ns" addr add "$addr/24" brd + dev "slanp$i"
    ip -n "$ns" link set "slanp$i" up
    ip netns exec "$ns" java -cp "$work" Peer "$port" "${payloads[$i]}" > "$work/peer$i.out" &
    pids+=($!)
    peers+="$addr ${payloads[$i]}"$'\n'
done

# wait until every peer listens
for i in "${!payloads[@]}"; do
    until grep -q listening "$work/peer$i.out"; do
        kill -0 "${pids[$i]}" 2>/dev/null || { echo "$0: peer $i did not start" >&2; exit 1; }
        sleep 0.1
    done
done

LAN_ADDRESS="$subnet.1" LAN_PORT="$port" LAN_PEERS="$peers" "$@"
