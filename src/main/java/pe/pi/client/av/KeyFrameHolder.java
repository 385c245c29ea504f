/*
 * Buffers the RTP packets of the video frame being captured, keyed by sequence number. When a
 * packet with the marker bit closes the frame, a codec-specific subclass decides whether that set
 * is a frame playback can start from. An accepted set is kept as lastKey and can be replayed in
 * sequence order to an RTPMarkedDataSink, or queried for its first sequence number.
 * makeKeyFrameHolder picks the subclass from the codec name: H264, VP8, or a fallback that keeps
 * every frame.
 */
package pe.pi.client.av;

import com.phono.srtplight.Log;

import java.util.HashMap;
import java.util.Optional;

/*
 * Keeps a track of the last Key/self contained frame seen by capture.
 * also tracks the seqno of the start of the last keyframe seen.
 */
public abstract class KeyFrameHolder {

    /**
     * Timestamp shared by the packets of the frame being captured; firstcap marks that the next
     * packet starts a new frame.
     */
    private long lastcapstamp;
    private boolean firstcap = true;
    /**
     * The last accepted frame, null until filterKeyFrame first returns a set; it is the captured
     * map itself, which capture never changes again because it starts a new map for each frame.
     */
    private HashMap<Long, Pkt> lastKey = null;
    private HashMap<Long, Pkt> cap;
    private final int vtype;
    private final String vcodec;

    public static boolean LOGKEYFRAMES = false;

    /**
     * Private, so instances come only from makeKeyFrameHolder through the nested subclasses.
     */
    private KeyFrameHolder(String codec, int ptype) {
        vtype = ptype;
        vcodec = codec;
    }

    public static KeyFrameHolder makeKeyFrameHolder(String codec, int ptype) {
        KeyFrameHolder ret = null;
        // Matching is exact and case-sensitive, so "h264" gets a LastFrameHolder.
        switch (codec) {
            case "H264":
                ret = new H264KeyFrameHolder(codec, ptype);
                break;
            case "VP8":
                ret = new VP8KeyFrameHolder(codec, ptype);
                break;
            default:
                ret = new LastFrameHolder(codec, ptype);
                break;
        }
        return ret;
    }

    void logDebug(String s) {
        // Passes the message to Log.debug when LOGKEYFRAMES is set or the log level is above
        // Log.DEBUG.
        if (LOGKEYFRAMES || Log.getLevel() > Log.DEBUG) {
            Log.debug(s);
        }
    }

    public void capture(byte payload[], long stamp, int ssrc, long seqno, int mark) {
        Log.verb("saw video RTP  packet length " + payload.length + "seq =" + (int) seqno + " csrc=" + ssrc + " stamp=" + stamp);
        Pkt part = new Pkt(payload, stamp, ssrc, seqno, getVtype(), mark);
        // The first packet after a completed frame fixes the frame's timestamp and gets a fresh
        // map.
        if (firstcap) {
            /* quick catchup for first time play */
            lastcapstamp = stamp;
            cap = new HashMap<>();
            firstcap = false;
        }
        // Only packets with that timestamp are stored: a frame stamped 9000 with seqnos 10, 11 and
        // 12 collects all three, while a stray packet stamped 3000 arriving in between is left
        // out; a repeated seqno replaces the earlier packet.
        if ((lastcapstamp == stamp) && (cap != null)) {
            /* guard to avoid a late broadcaster booting us out of the capture */
            cap.put(seqno, part);
        }
        // The marker packet, stored above if its timestamp matched, closes the frame: the map is
        // filtered and the state reset so that the next packet opens a new frame.
        if (1 == mark) {

            Log.verb("got frame at " + stamp + "seq =" + (int) seqno);
            HashMap<Long, Pkt> newkey = filterKeyFrame(cap);
            if (newkey != null) {
                // A frame that is not accepted leaves the previous lastKey in place.
                lastKey = newkey;
                logDebug("got keyframe at " + stamp + "seq =" + (int) seqno);
            }
            lastcapstamp = 0;
            firstcap = true;
        }
    }

    /**
     * Returns the captured map if it is a usable start frame, otherwise null.
     */
    abstract HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> cap);

    public boolean sendKey(RTPMarkedDataSink vsender) {
        boolean sent = true;
        if (lastKey != null) {
            // lastKey is read once, so the check and the resend use the same map.
            HashMap<Long, Pkt> myKey = lastKey;
            Optional<Pkt> f = myKey.values().stream().findFirst();
            if (f.isPresent()) {

                Log.info("(re)sending keyFrame with stamp " + f.get().stamp + "on " + vsender.toString());
                // sorted uses Pkt.compareTo, so packets go out in ascending seqno, and each
                // payload is copied so that the sink cannot alter the stored frame.
                myKey.values().stream().sorted().forEach((Pkt p) -> {
                    byte[] mp = new byte[p.payload.length];
                    System.arraycopy(p.payload, 0, mp, 0, p.payload.length);
                    vsender.dataPacketReceived(mp, p.stamp, p.seqno, p.mark);
                    logDebug("resending " + (int) p.seqno);
                });
            } else {
                sent = false;
            }
        } else {
            sent = false;
        }
        return sent;
    }

    public long getKeyframeSeqNo() {
        long ret = 0;
        if (lastKey != null) {
            try {
                // Smallest seqno in the stored frame; the result stays 0 when no frame is stored
                // or the lookup fails.
                ret = lastKey.values().stream().sorted().findFirst().get().seqno;
            } catch (Throwable npe) {
                Log.warn("empty keyframe ?!");
            }
        }
        return ret;
    }

    private int getVtype() {
        return vtype;
    }

    private String getVcodec() {
        return vcodec;
    }

    private static class H264KeyFrameHolder extends KeyFrameHolder {

        private long[] none = new long[0];

        public H264KeyFrameHolder(String codec, int ptype) {
            super(codec, ptype);

        }

        @Override
        HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> cap) {
            HashMap<Long, Pkt> ret = null;
            if (cap != null) {
                // Key frames must be complete, so the sorted seqnos must be contiguous: 100 to 103
                // holds 4 packets and passes, while 100, 101 and 103 holds 3 packets against a
                // span of 4 and is rejected with a warning.
                long[] seqs = cap.keySet().stream().sorted().mapToLong(l -> l).toArray();
                long first = seqs[0];
                long last = seqs[seqs.length - 1];
                if (cap.size() == (last - first + 1)) {
                    byte[] buffer = cap.get(first).payload;
                    if (buffer.length < 2) {
                        return ret;
                    }
                    // this needs looking at for STAP
                    int fragment = buffer[0] & 0x1F;
                    int nal = buffer[1] & 0x1F;
                    boolean start_bit = (buffer[1] < 0);

                    // If the first packet has NAL type 9 and its next byte's low five bits are 16,
                    // the second packet is examined instead, provided it has at least two bytes.
                    if (fragment == 9 && nal == 16 && seqs.length > 1 && cap.get(seqs[1]).payload.length >= 2) {
                        // first packet is an access unit delimiter - look at the next one
                        buffer = cap.get(seqs[1]).payload;
                        fragment = buffer[0] & 0x1F;
                        nal = buffer[1] & 0x1F;
                        start_bit = (buffer[1] < 0);
                    }
                    // Accepted when the frame starts with type 7 directly (first byte 0x67) or
                    // with a fragment of inner type 7: first bytes 0x7C 0x87 give fragment 28,
                    // inner type 7 and the start bit set.
                    if ((fragment == 7) || (((fragment == 28) || (fragment == 29)) && (nal == 7))) {
                        // starts with an SPS - a frame we can start from
                        logDebug("H264 Key Frame -> nal =" + nal + " frag=" + fragment + " start=" + start_bit);
                        ret = cap;
                    }
                    // A STAP-A packet (type 24) is only logged and is not accepted.
                    if (fragment == 24) {// STAPA
                        logDebug("H264 24!=42 - but it's better than nothing ?!?");
                    }
                    Log.verb("nal =" + nal + " frag=" + fragment + " start=" + start_bit);
                } else {
                    Log.warn("Missing part in video frame " + cap.size() + " != " + (int) last + " - " + (int) first);
                }
            }
            return ret;
        }

    }

    private static class VP8KeyFrameHolder extends KeyFrameHolder {

        public VP8KeyFrameHolder(String codec, int ptype) {
            super(codec, ptype);
        }

        @Override
        HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> cap) {
            HashMap<Long, Pkt> ret = null;
            if (cap != null) {
                Object[] seqs = cap.keySet().stream().sorted().toArray();
                long first = (long) seqs[0];
                long last = (long) seqs[seqs.length - 1];
                // Uses the same contiguity check as the H.264 holder.
                if (cap.size() == (last - first + 1)) {
                    // FIXME - buffer containing vp8 stream here 
                    // may need to gulp the header too
                    /*
                     VP8 frame tag, 3 octets:
                     frame_type : 1 (0 for a key frame)
                     version : 3
                     show_frame : 1
                     first_part_size : 19
                     */
                    byte c[] = cap.get(first).payload;
                    if (c.length < 3) {
                        return ret;
                    }
                    // Assembles the frame tag with c[0] as the lowest byte and then reads the
                    // fields listed above; they are logged when the key-frame bit is 0.
                    long tmp = (c[2] << 16) | (c[1] << 8) | (c[0]);
                    boolean key_frame = ((tmp & 0x01) == 0x00);
                    byte version = (byte) ((tmp >> 1) & 0x7);

                    boolean show_frame = (((tmp >> 4) & 0x01) == 0x01);
                    long first_part_size = (tmp >> 5) & (0x7FFFF);
                    if (key_frame) {
                        logDebug("VP8 Keyframe. Version=" + version + " show_frame=" + show_frame + " first_part_size=" + first_part_size);
                    }

                }

            }
            return ret;
        }

    }

    private static class LastFrameHolder extends KeyFrameHolder {

        public LastFrameHolder(String codec, int ptype) {
            super(codec, ptype);
        }

        @Override
        HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> cap) {
            // Each completed frame is handed back, so each one becomes lastKey.
            Log.warn("Unknown codec format - returning most recent frame");
            return cap; //FIXME this is probably not a keyframe
        }

    }
}
