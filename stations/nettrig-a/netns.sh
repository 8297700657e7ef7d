#!/bin/sh
# Makes (up) or removes (down) the two test hosts of the network trigger stations: network
# namespaces nettriga (10.217.0.1) and nettrigb (10.217.0.2) joined by a veth pair, each with a hosts
# file naming this machine by its address there (the station finds its own address that way).
# Needs root.
case "$1" in
  up)
    ip netns add nettriga && ip netns add nettrigb || exit 1
    ip link add vnettriga netns nettriga type veth peer name vnettrigb netns nettrigb
    ip -n nettriga addr add 10.217.0.1/24 broadcast 10.217.0.255 dev vnettriga
    ip -n nettrigb addr add 10.217.0.2/24 broadcast 10.217.0.255 dev vnettrigb
    for n in a b; do
      ip -n nettrig$n link set lo up; ip -n nettrig$n link set vnettrig$n up
      mkdir -p /etc/netns/nettrig$n
      printf '127.0.0.1 localhost\n10.217.0.%s %s\n' $([ $n = a ] && echo 1 || echo 2) "$(hostname)" > /etc/netns/nettrig$n/hosts
    done ;;
  down)
    ip netns del nettriga; ip netns del nettrigb; rm -rf /etc/netns/nettriga /etc/netns/nettrigb ;;
  *) echo "usage: netns.sh up|down" >&2; exit 1 ;;
esac
