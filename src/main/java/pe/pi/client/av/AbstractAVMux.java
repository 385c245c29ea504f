/*
 * Hub for one incoming RTP video stream and a set of audio and video subscribers. Subscribers are
 * kept in lists guarded by the object lock, and each change rebuilds a snapshot array (vall, aall)
 * that the delivery loops iterate without locking. Video arrives through startListeningV, which
 * passes each packet to vDeliverPayload. vDeliverPayload stashes keyframes in a KeyFrameHolder and
 * fans the packet out to every video sink. A newly added video sink is primed with the stashed
 * keyframe. Subclasses supply the audio side, and pollBwe periodically reports the lowest
 * bandwidth estimate across the video sinks.
 */
package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTPProtocolImpl;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.BweSetter;

/**
 * AbstractAVMux - hub and spoke audio and video streams
 */
public abstract class AbstractAVMux {

    public static final String H264 = "H264";
    public static final String VP8 = "VP8";
    public static final String NONE = "none";
    private int lvin;
    protected int vtype = 96;
    protected String vcodec = H264;
    protected String acodec = "OPUS";
    protected int atype = 111;
    private ArrayList<RTPMarkedDataSink> audioSubs;
    private ArrayList<RTPMarkedDataSink> videoSubs;
    protected RTPMarkedDataSink[] vall = new RTPMarkedDataSink[0];
    /**
     * Snapshot arrays are replaced whole, never edited, so a loop that already holds the old array
     * finishes over a consistent list.
     */
    protected RTPMarkedDataSink[] aall = new RTPMarkedDataSink[0];
    private RTPProtocolImpl inrtp;
    protected String selectedAudio = NONE;
    protected String cachedAudioSelection;
    private Timer bwepoller;
    private int maxSubs = 9;

    private KeyFrameHolder keyFrameHolder;

    /**
     * The keyframe holder is built for the default codec and payload type; setVCodec rebuilds it
     * when the codec changes.
     */
    public AbstractAVMux(int localVideoIn) {
        super();
        audioSubs = new ArrayList<>();
        videoSubs = new ArrayList<>();

        lvin = localVideoIn;
        keyFrameHolder = KeyFrameHolder.makeKeyFrameHolder(vcodec, vtype);
    }

    private synchronized void setVall() {
        RTPMarkedDataSink[] tvall = new RTPMarkedDataSink[videoSubs.size()];
        videoSubs.toArray(tvall);
        vall = tvall;
    }

    private synchronized void setAall() {
        RTPMarkedDataSink[] taall = new RTPMarkedDataSink[audioSubs.size()];
        audioSubs.toArray(taall);
        aall = taall;
        // With no audio subscribers left, the audio selection falls back to NONE.
        if (aall.length == 0) {
            selectedAudio = NONE;
        }
    }

    /**
     * @param id the selected audio source
     */
    public void setSelectedAudio(String id) {
        selectedAudio = id;
        Log.debug("selected audio source is " + id);
    }

    public void setVCodec(String codec) {
        String oldvcodec = vcodec;
        // Matching ignores case; an unsupported name throws before anything changes, so vcodec and
        // the holder stay as they were.
        if (VP8.equalsIgnoreCase(codec)) {
            vcodec = VP8;
        } else if (H264.equalsIgnoreCase(codec)) {
            vcodec = H264;
        } else {
            throw new IllegalArgumentException("New Video codec not supported - " + codec);

        }
        // The holder is replaced only on a real change, so setting the current codec again keeps
        // the stashed keyframe.
        if (!vcodec.equals(oldvcodec)) {
            keyFrameHolder = KeyFrameHolder.makeKeyFrameHolder(vcodec, vtype);
        }

    }

    public abstract void audioSink(String from, byte[] data, long stamp, long seqno);

    public abstract void startListeningA(boolean ec) throws SocketException, AudioException;
    
    /**
     * Reused scratch buffer for video copies; it is reallocated only when the payload length
     * differs from the previous one.
     */
    byte[] vmp = new byte[0];

    protected void vDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        videotimestamp = stamp;

        // stash keyframes so new subscribers can be started.
        capture(payload, stamp, ssrc, seqno, mark);

        RTPMarkedDataSink last = vall.length > 0 ? vall[vall.length - 1] : null;
        for (RTPMarkedDataSink s : vall) {
            try {
                if (s != null) {
                    byte[] p = payload;
                    // Sinks marked dirty may modify what they are given, so every dirty sink
                    // except the last gets its own copy. The last sink, and every sink that is not
                    // dirty, gets the original payload.
                    if (s != last && s instanceof DirtyMarkedRTPDataSink) {

                        if (vmp.length != payload.length) {
                            vmp = new byte[payload.length];
                        }
                        System.arraycopy(payload, 0, vmp, 0, payload.length);
                        p = vmp;
                    }
                    s.dataPacketReceived(p, stamp, seqno, mark);
                } else {
                    Log.warn("Hole in the video relay list ");
                }
            } catch (Throwable ex) {
                Log.debug("relay problem " + ex.getMessage());
            }
        }
    }

    public void startListeningV() throws SocketException, AudioException {
        inrtp = new RTPProtocolImpl(lvin, new DatagramSocket(lvin), null, getVtype()) {
            @Override
            protected void deliverPayload(byte[] payload, long rtpstamp, int ssrc, char seqno, int mark) {
                // getIndex() is used in place of the 16-bit char sequence number and is passed on
                // as a long.
                long rseqno = getIndex();

                vDeliverPayload(payload, rtpstamp, ssrc, rseqno, mark);

            }
        };

        inrtp.setRealloc(true);
        inrtp.startrecv();

    }

    /**
     * Video is started before audio; if video setup throws, audio is never started.
     */
    public void startListening(boolean ec) throws SocketException, AudioException {
        startListeningV();
        startListeningA(ec);
    }

    public synchronized void addAudioSub(RTPMarkedDataSink a) throws AVNoRoomException {
        // The check is size <= max, so with the default of 9 a tenth sink is still accepted (size
        // 9 passes) and only the eleventh throws.
        if (audioSubs.size() <= getMaxSubs()) {
            Log.info("adding audio sink " + a.toString());
            if (!audioSubs.contains(a)) {
                audioSubs.add(a);
            } else {
                Log.info("ignoring duplicate add of audio source ");
            }
            // The snapshot is rebuilt even on a duplicate add, which leaves the array unchanged.
            setAall();
        } else {
            throw new AVNoRoomException();
        }
    }

    public long addVideoSub(RTPMarkedDataSink a) throws AVNoRoomException {
        long key = 0;
        boolean added = false;
        synchronized (this) {
            if (videoSubs.size() <= getMaxSubs()) {
                Log.info("adding video sink " + a.toString());
                if (!videoSubs.contains(a)) {
                    added = videoSubs.add(a);
                } else {
                    Log.info("ignoring duplicate add of video source ");
                }
                setVall();
            } else {
                added = false;
                throw new AVNoRoomException();
            }
        }
        // The keyframe is sent outside the lock and only for a sink that was really added. A
        // duplicate add returns 0.
        if (added) {
            key = getKeyframeSeqNo();
            sendKey(a);
        }
        return key;
    }

    public synchronized void removeVideoSub(RTPMarkedDataSink a) {
        if (a != null) {
            videoSubs.remove(a);
            Log.info("removing video sink " + a.toString());
            setVall();
        } else {
            Log.warn("not removing null video sink ");
        }
    }

    public synchronized void removeAudioSub(RTPMarkedDataSink a) {
        if (a != null) {
            Log.info("removing audio sink " + a.toString());
            audioSubs.remove(a);
            setAall();
        } else {
            Log.warn("not removing null audio sink ");
        }
    }

  public abstract String getAudioSampleRate();

    public abstract String getAudioPtime();

    protected void requestKey() {

        Log.debug("no keyframe stashed and no way to request one...");
    }

    /**
     * @return the keyframeSeqNo
     */
    public long getKeyframeSeqNo() {
        return keyFrameHolder.getKeyframeSeqNo();
    }

    public void sendKey(RTPMarkedDataSink a) {

        // The holder reports false when it could not send a stashed keyframe, and only then is a
        // new one requested.
        if (!keyFrameHolder.sendKey(a)) {
            requestKey();
        }
    }

    void capture(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        keyFrameHolder.capture(payload, stamp, ssrc, seqno, mark);
    }

    static class AVNoRoomException extends Exception {

        public AVNoRoomException() {
        }
    }
    /**
     * Starts at 0x300 (768), so the first poll always sends, because its result is at most 2000.
     */
    long oldBWE = 0x300;

    public void pollBwe(final BweSetter b) {
        bwepoller = new Timer();
        TimerTask bwepoll = new TimerTask() {
            @Override
            public void run() {
                Log.debug("BWE Timer poll running");
                // Starts at 2000, so this is the ceiling; with no sinks or no usable stats, 2000
                // is what gets reported.
                int abwe = 2000;
                if (vall != null) {
                    for (RTPMarkedDataSink v : vall) {
                        Map stats = v.getStatsMap();
                        if (stats != null) {
                            Long bwe = (Long) stats.get("bwe");
                            Long ploss = (Long) stats.get("packetloss");
                            if (bwe != null && ploss != null) {
                                // Example: two sinks whose recalculated estimates are 1500000 and
                                // 800000 become 1500 and 800, and 800 is reported.
                                long nbwe = AbstractRelay.recalcBwe(bwe, ploss);
                                nbwe /= 1000;
                                Long ssrc = (Long) stats.get("ssrc");
                                Log.debug("BWE update from " + ssrc + " nbwe=" + nbwe + " bwe=" + bwe);
                                if (nbwe < abwe) {
                                    abwe = (int) nbwe;
                                }
                            } else {
                                Log.debug("bwe or ploss is null" + bwe + " " + ploss);
                            }
                        } else {
                            Log.debug("null stats");
                        }
                    }
                } else {
                    Log.debug("no video senders");
                }

                // The setter is called only when the minimum changes from the last value sent.
                if (abwe != oldBWE) {
                    Log.debug("update bwe");
                    b.sendBwe(abwe);
                    oldBWE = abwe;
                } else {
                    Log.debug("don't update bwe of " + oldBWE + " abwe=" + abwe);
                }
            }
        };
        // Runs every 2000 ms after an initial 2000 ms delay, on the Timer's own thread.
        bwepoller.schedule(bwepoll, 2000, 2000);
        Log.debug("BWE Timer poll configured");

    }

    public synchronized Map[] getVStats() {
        // This is taken under the same lock that setVall uses, so vall.length equals
        // videoSubs.size() and toArray fills this array exactly.
        RTPMarkedDataSink[] all = new RTPMarkedDataSink[vall.length];
        videoSubs.toArray(all);
        Map[] ret = new Map[all.length];
        for (int i = 0; i < all.length; i++) {
            ret[i] = all[i].getStatsMap();

        }

        return ret;
    }

    /**
     * @return the vtype
     */
    public int getVtype() {
        return vtype;
    }
    /**
     * Timestamp of the most recent video packet passed to vDeliverPayload; null until the first
     * one arrives.
     */
    Long videotimestamp;

    /**
     * @return the vcodec
     */
    public String getVcodec() {
        return vcodec;
    }

    /**
     * @return the acodec
     */
    public String getAcodec() {
        return acodec;
    }

    /**
     * @return the atype
     */
    public int getAtype() {
        return atype;
    }

    /**
     * @return the maxSubs
     */
    public int getMaxSubs() {
        return maxSubs;
    }

    /**
     * @param maxSubs the maxSubs to set
     */
    public void setMaxSubs(int maxSubs) {
        this.maxSubs = maxSubs;
    }

}
