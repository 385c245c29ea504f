#!/bin/bash
# Stand-in for the external H264 pipeline (on a device, a GStreamer pipeline that sends SRTP).
# Called as ./gst.sh csrc ptype keyhex keyhex host port: it sends a few RTP datagrams of that
# payload type, with csrc as their ssrc, to host:port and exits.
csrc=$1
ptype=$2
ssrc=$(printf '\\x%02x\\x%02x\\x%02x\\x%02x' $((csrc >> 24 & 255)) $((csrc >> 16 & 255)) $((csrc >> 8 & 255)) $((csrc & 255)))
for seq in 1 2 3; do
    # dd writes the packet whole: bash's printf would split it at a newline byte in the ssrc
    printf "\\x80\\x$(printf %02x "$ptype")\\x00\\x0${seq}\\x00\\x00\\x00\\x0${seq}${ssrc}gst${seq}" | dd bs=64k iflag=fullblock status=none > "/dev/udp/$5/$6"
    sleep 0.1
done
