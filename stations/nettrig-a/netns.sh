#!/bin/sh
# Makes (up) or removes (down) the two test hosts of the network trigger stations: network
# namespaces nt17a (10.217.0.1) and nt17b (10.217.0.2) joined by a veth pair, each with a hosts
# file naming this machine by its address there (the station finds its own address that way).
# Needs root.
case "$1" in
  up)
    ip netns add nt17a && ip netns add nt17b || exit 1
    ip link add v17a netns nt17a type veth peer name v17b netns nt17b
    ip -n nt17a addr add 10.217.0.1/24 broadcast 10.217.0.255 dev v17a
    ip -n nt17b addr add 10.217.0.2/24 broadcast 10.217.0.255 dev v17b
    for n in a b; do
      ip -n nt17$n link set lo up; ip -n nt17$n link set v17$n up
      mkdir -p /etc/netns/nt17$n
      printf '127.0.0.1 localhost\n10.217.0.%s %s\n' $([ $n = a ] && echo 1 || echo 2) "$(hostname)" > /etc/netns/nt17$n/hosts
    done ;;
  down)
    ip netns del nt17a; ip netns del nt17b; rm -rf /etc/netns/nt17a /etc/netns/nt17b ;;
  *) echo "usage: netns.sh up|down" >&2; exit 1 ;;
esac
