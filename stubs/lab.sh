#!/usr/bin/env bash
# Closed LAN stand-in: NOT a network of real hosts, only two network namespaces joined by a veth
# pair, for the programs that broadcast (DomoIPManagerPanelTest and ArtnetTest send to
# 255.255.255.255) and for ModbusTest (it binds local port 502 itself, so the board cannot share
# its host). Nothing of it reaches this machine's own network.
#
# Run as root:   stubs/lab.sh <command> [args...]
# It starts stubs/Board.java in the board's namespace at $BOARD_IP (10.0.0.20 when unset), runs
# the command in the program's namespace (192.168.77.1, default route through the pair, so
# broadcasts stay inside), and removes it all when the command ends. The board can be
# re-addressed anywhere in 10.0.0.0/8. Its lines are printed with a "board: " prefix.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
board_ip=${BOARD_IP:-10.0.0.20}
prog=lab-prog-$$
board=lab-board-$$

cleanup() {
	for ns in "$prog" "$board"; do
		ip netns pids "$ns" 2>/dev/null | xargs -r kill 2>/dev/null || true
		ip netns del "$ns" 2>/dev/null || true
	done
}
trap cleanup EXIT

ip netns add "$prog"
ip netns add "$board"
ip link add "labp$$" netns "$prog" type veth peer name "labb$$" netns "$board"

ip -n "$prog" addr add 192.168.77.1/30 dev "labp$$"
ip -n "$prog" link set lo up
ip -n "$prog" link set "labp$$" up
ip -n "$prog" route add default via 192.168.77.2

ip -n "$board" addr add 192.168.77.2/30 dev "labb$$"
ip -n "$board" link set lo up
ip -n "$board" link set "labb$$" up
ip -n "$board" route add local 10.0.0.0/8 dev lo

ip netns exec "$board" java "$here/Board.java" "$board_ip" 2>&1 | sed -u 's/^/board: /' &
for i in $(seq 100); do
	ip netns exec "$board" ss -Hlun 'sport = :502' | grep -q . && break
	sleep 0.1
done

ip netns exec "$prog" "$@"
