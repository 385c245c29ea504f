/*
 * Stand-in for the maker's srtplight library: plain RTP (RFC 3550) on a datagram socket.
 * A reader thread parses what arrives and hands each payload to deliverPayload; getIndex()
 * is the extended sequence number (ROC << 16 | seq) of the packet being delivered.
 */
package com.phono.srtplight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class RTPProtocolImpl {

    protected final int id;
    protected final DatagramSocket ds;
    protected final InetSocketAddress far;
    protected int ptype;
    protected long ssrc;
    private char seqno;
    private boolean realloc = false;
    private byte[] payloadBuf = new byte[0];
    private volatile boolean running = true;
    private long roc = 0;
    private int highest = -1;
    private long index;
    private long sendRoc = 0;
    private int lastSent = -1;

    public RTPProtocolImpl(int id, DatagramSocket ds, InetSocketAddress far, int ptype) {
        this.id = id;
        this.ds = ds;
        this.far = far;
        this.ptype = ptype;
    }

    public void startrecv() {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            while (running) {
                try {
                    dp.setLength(buf.length);
                    ds.receive(dp);
                    parse(dp);
                } catch (IOException x) {
                    Log.debug("rtp receive " + x.getMessage());
                }
            }
        }, "rtp-" + id);
        t.setDaemon(true);
        t.start();
    }

    public void terminate() {
        running = false;
        if (ds != null) {
            ds.close();
        }
    }

    public void setRealloc(boolean r) {
        realloc = r;
    }

    public void setSSRC(long s) {
        ssrc = s;
    }

    public char getSeqno() {
        return seqno;
    }

    public long getIndex() {
        return index;
    }

    static long u32(byte[] d, int off) {
        return ((d[off] & 0xffL) << 24) | ((d[off + 1] & 0xff) << 16) | ((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff);
    }

    static void put32(byte[] d, int off, long v) {
        for (int i = 0; i < 4; i++) {
            d[off + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    /**
     * RFC 3711 appendix A: the index a received sequence number most likely has.
     */
    private long guessIndex(int seq) {
        long v = roc;
        if (highest >= 0) {
            if (highest < 32768) {
                if (seq - highest > 32768) {
                    v = Math.max(0, roc - 1);
                }
            } else if (highest - 32768 > seq) {
                v = roc + 1;
            }
        }
        return (v << 16) | seq;
    }

    protected void parse(DatagramPacket dp) throws IOException {
        byte[] d = dp.getData();
        int off = dp.getOffset();
        int len = dp.getLength();
        if (len < 12 || (d[off] & 0xc0) != 0x80) {
            throw new IOException("not an RTP packet");
        }
        int hlen = 12 + 4 * (d[off] & 0x0f);
        if ((d[off] & 0x10) != 0) {
            hlen += 4 + 4 * (((d[off + hlen + 2] & 0xff) << 8) | (d[off + hlen + 3] & 0xff));
        }
        int seq = ((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff);
        int ssrcIn = (int) u32(d, off + 8);
        long idx = guessIndex(seq);
        int plen = unprotect(d, off, len, hlen, idx, ssrcIn) - hlen;
        if ((d[off] & 0x20) != 0) {
            plen -= d[off + hlen + plen - 1] & 0xff;
        }
        if (plen < 0) {
            throw new IOException("short RTP packet");
        }
        if ((idx >> 16) > roc) {
            roc = idx >> 16;
            highest = seq;
        } else if ((idx >> 16) == roc && seq > highest) {
            highest = seq;
        }
        index = idx;
        byte[] payload = (realloc || payloadBuf.length != plen) ? new byte[plen] : payloadBuf;
        payloadBuf = payload;
        System.arraycopy(d, off + hlen, payload, 0, plen);
        deliverPayload(payload, u32(d, off + 4), ssrcIn, (char) seq, (d[off + 1] & 0x80) >> 7);
    }

    /**
     * @return the length of the packet without any trailer, its payload made plain
     */
    protected int unprotect(byte[] d, int off, int len, int hlen, long idx, int ssrcIn) throws IOException {
        return len;
    }

    protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seqno, int mark) {
        Log.verb("rtp payload " + payload.length + " seq " + (int) seqno);
    }

    byte[] mkHeader(char seq, long stamp, int type, boolean mark) {
        byte[] h = new byte[12];
        h[0] = (byte) 0x80;
        h[1] = (byte) ((type & 0x7f) | (mark ? 0x80 : 0));
        h[2] = (byte) (seq >> 8);
        h[3] = (byte) seq;
        put32(h, 4, stamp);
        put32(h, 8, ssrc);
        return h;
    }

    public void sendPacket(byte[] payload, long stamp, char seq, int type, boolean mark) throws IOException {
        if (lastSent >= 0 && seq < lastSent && lastSent - seq > 32768) {
            sendRoc++;
        }
        lastSent = seq;
        seqno = seq;
        sendToNetwork(protect(mkHeader(seq, stamp, type, mark), payload, (sendRoc << 16) | seq));
    }

    /**
     * @return the packet to send; payload may be changed in place
     */
    protected byte[] protect(byte[] header, byte[] payload, long idx) throws IOException {
        byte[] p = new byte[header.length + payload.length];
        System.arraycopy(header, 0, p, 0, header.length);
        System.arraycopy(payload, 0, p, header.length, payload.length);
        return p;
    }

    protected void sendToNetwork(byte[] packet) throws IOException {
        ds.send(new DatagramPacket(packet, packet.length, far));
    }
}
