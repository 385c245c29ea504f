/*
 * Stand-in for the maker's srtplight library: SRTCP (RFC 3711 3.4) with
 * AES_CM_128_HMAC_SHA1_80, keyed from the local (send) and remote (receive) properties.
 * Subclasses say where packets go in sendToNetwork.
 */
package com.phono.srtplight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Unlike RFC 3711, whose receiver keeps a replay list of SRTCP indexes, inbound here accepts any
 * packet whose tag matches, including repeats. send counts its own index from 0 and always sets
 * the E flag.
 */
public abstract class SRTCPProtocolImpl {

    private final SRTPProtocolImpl.Keys out;
    private final SRTPProtocolImpl.Keys in;
    private int index = 0;

    public SRTCPProtocolImpl(Properties local, Properties remote) {
        out = new SRTPProtocolImpl.Keys(local, 3);
        in = new SRTPProtocolImpl.Keys(remote, 3);
    }

    protected abstract void sendToNetwork(byte[] packet) throws IOException;

    public void sendSR(long ssrc, long ntp, long rtpStamp, long pkts, long octets) throws Exception {
        ByteBuffer sr = ByteBuffer.allocate(28);
        sr.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt((int) ssrc).putLong(ntp)
                .putInt((int) rtpStamp).putInt((int) pkts).putInt((int) octets);
        send(sr.array());
    }

    /**
     * Encrypts and sends a compound RTCP packet.
     */
    public synchronized void send(byte[] compound) throws IOException, GeneralSecurityException {
        int len = compound.length;
        byte[] p = Arrays.copyOf(compound, len + 4 + SRTPProtocolImpl.TAG);
        out.crypt(p, 8, len - 8, RTPProtocolImpl.u32(p, 4), index);
        RTPProtocolImpl.put32(p, len, 0x80000000L | index);
        System.arraycopy(out.tag(p, 0, len + 4, new byte[0]), 0, p, len + 4, SRTPProtocolImpl.TAG);
        index = (index + 1) & 0x7fffffff;
        sendToNetwork(p);
    }

    public RTCP[] inbound(DatagramPacket dp) throws InvalidRTCPPacketException, GeneralSecurityException, IOException {
        byte[] p = Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength());
        int len = p.length - 4 - SRTPProtocolImpl.TAG;
        if (len < 8) {
            throw new InvalidRTCPPacketException("short SRTCP packet");
        }
        if (!in.check(p, 0, len + 4, new byte[0])) {
            throw new GeneralSecurityException("SRTCP authentication failed");
        }
        long e = RTPProtocolImpl.u32(p, len);
        if ((e & 0x80000000L) != 0) {
            in.crypt(p, 8, len - 8, RTPProtocolImpl.u32(p, 4), e & 0x7fffffffL);
        }
        return RTCP.parse(p, len);
    }
}
