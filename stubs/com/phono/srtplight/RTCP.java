/*
 * Stand-in for the maker's srtplight library: RTCP packets (RFC 3550, 4585) parsed from a
 * compound packet: sender and receiver reports, BYE, and transport and payload-specific
 * feedback; other types are kept as plain RTCP.
 */
package com.phono.srtplight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTCP {

    protected final int type;
    protected final int count;
    protected final long ssrc;

    RTCP(byte[] d) {
        count = d[0] & 0x1f;
        type = d[1] & 0xff;
        ssrc = RTPProtocolImpl.u32(d, 4);
    }

    /**
     * Splits a compound packet of len bytes.
     */
    public static RTCP[] parse(byte[] d, int len) throws InvalidRTCPPacketException {
        List<RTCP> ret = new ArrayList<>();
        int off = 0;
        while (off < len) {
            if (len - off < 8 || (d[off] & 0xc0) != 0x80) {
                throw new InvalidRTCPPacketException("bad RTCP header at " + off);
            }
            int plen = 4 + 4 * (((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff));
            if (off + plen > len) {
                throw new InvalidRTCPPacketException("RTCP length " + plen + " past the end");
            }
            byte[] one = Arrays.copyOfRange(d, off, off + plen);
            switch (d[off + 1] & 0xff) {
                case 200:
                    ret.add(new SenderReport(one));
                    break;
                case 201:
                    ret.add(new ReceiverReport(one, 8));
                    break;
                case 203:
                    ret.add(new BYE(one));
                    break;
                case 205:
                    ret.add(new RTPFB(one));
                    break;
                case 206:
                    ret.add(new PSFB(one));
                    break;
                default:
                    ret.add(new RTCP(one));
            }
            off += plen;
        }
        return ret.toArray(new RTCP[0]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " type=" + type + " count=" + count + " ssrc=" + ssrc;
    }

    public static class ReportBlock {

        private final long ssrc;
        private final long cumulost;
        private final long highestSeqRcvd;

        ReportBlock(byte[] d, int off) {
            ssrc = RTPProtocolImpl.u32(d, off);
            cumulost = RTPProtocolImpl.u32(d, off + 4) & 0xffffff;
            highestSeqRcvd = RTPProtocolImpl.u32(d, off + 8);
        }

        public long getSsrc() {
            return ssrc;
        }

        public long getCumulost() {
            return cumulost;
        }

        public long getHighestSeqRcvd() {
            return highestSeqRcvd;
        }
    }

    public static class ReceiverReport extends RTCP {

        private final ReportBlock[] reports;

        ReceiverReport(byte[] d, int blocksAt) throws InvalidRTCPPacketException {
            super(d);
            if (d.length < blocksAt + 24 * count) {
                throw new InvalidRTCPPacketException("short report");
            }
            reports = new ReportBlock[count];
            for (int i = 0; i < count; i++) {
                reports[i] = new ReportBlock(d, blocksAt + 24 * i);
            }
        }

        public ReportBlock[] getReports() {
            return reports;
        }
    }

    public static class SenderReport extends ReceiverReport {

        SenderReport(byte[] d) throws InvalidRTCPPacketException {
            super(d, 28);
        }
    }

    public static class BYE extends RTCP {

        BYE(byte[] d) {
            super(d);
        }
    }

    /**
     * Feedback (RFC 4585 6.1): the count field is the format, then the media source and FCI.
     */
    public static class FB extends RTCP {

        private final long mssrc;
        private final byte[] fci;

        FB(byte[] d) throws InvalidRTCPPacketException {
            super(d);
            if (d.length < 12) {
                throw new InvalidRTCPPacketException("short feedback");
            }
            mssrc = RTPProtocolImpl.u32(d, 8);
            fci = Arrays.copyOfRange(d, 12, d.length);
        }

        public int getFmt() {
            return count;
        }

        public long getMssrc() {
            return mssrc;
        }

        public byte[] getFci() {
            return fci;
        }
    }

    public static class PSFB extends FB {

        PSFB(byte[] d) throws InvalidRTCPPacketException {
            super(d);
        }
    }

    public static class RTPFB extends FB {

        RTPFB(byte[] d) throws InvalidRTCPPacketException {
            super(d);
        }

        /**
         * @return the sequence numbers a NACK names: each PID and those its BLP bits mark
         */
        public List<Long> getSeqList() {
            List<Long> ret = new ArrayList<>();
            byte[] f = getFci();
            for (int i = 0; i + 4 <= f.length; i += 4) {
                int pid = ((f[i] & 0xff) << 8) | (f[i + 1] & 0xff);
                int blp = ((f[i + 2] & 0xff) << 8) | (f[i + 3] & 0xff);
                ret.add((long) pid);
                for (int b = 0; b < 16; b++) {
                    if ((blp & (1 << b)) != 0) {
                        ret.add((long) ((pid + b + 1) & 0xffff));
                    }
                }
            }
            return ret;
        }
    }
}
