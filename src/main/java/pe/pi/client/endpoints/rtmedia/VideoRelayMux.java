/*
 * Relays video from a shared AV mux across one data-channel session. The sink built in mkRelay
 * takes each marked payload from the mux, records stats, renumbers it by vidSeqOffset and adds the
 * captured packet to missed. Meanwhile a dedicated thread calls sendOne on outsrtp about once a
 * millisecond. mkComponent describes the stream in a JSON offer, startMedia subscribes the sink to
 * the mux, and close unsubscribes it and ends the loop. startMedia, resendKeyFrame and close all
 * pass vsender, which only mkRelay sets.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;

import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class VideoRelayMux extends AbstractRelay {

    private final AbstractAVMux mux;
    RTPMarkedDataSink vsender;
    /**
     * Subtracted from every incoming sequence number; nothing here changes it from 0, so seq 1000
     * goes out as 1000.
     */
    long vidSeqOffset = 0;
    long lastVidSeqSent = 0;
    /**
     * Volatile so that the send loop sees close clearing it and stops after its current pass.
     */
    private volatile Thread vSendThread;
    private final String vcodec;

    public VideoRelayMux(SCTPStream s, String lab, SmallScreen lcd, AbstractAVMux gmux) throws Exception {
        super(s, lab, lcd);
        // csrc becomes the SSRC of outsrtp in mkRelay, is advertised in the offer and is compared
        // against keyframe requests.
        csrc = Math.abs(r.nextInt());
         type = gmux.getVtype();
        vcodec = gmux.getVcodec();
        mux = gmux;
        r.nextBytes(msid);
        r.nextBytes(appdata);
        Log.debug("VideoRelayMux init");
    }

    @Override
    void mkRelay() throws Exception {

        vsender = new RTPMarkedDataSink() {
            @Override
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                vstats.addStats(stamp, payload.length, csrc);
                long nseq = seq - vidSeqOffset;
                lastVidSeqSent = nseq;
                Pkt p =  capture(payload, stamp, (int) csrc, nseq, type, mark, false);
                missed.add(p);
                Log.verb("session "+slice._session+" sending video " + stamp + " seq" + nseq);
            }

            @Override
            public void setSSRC(long ss) {
                outsrtp.setSSRC(ss);
            }

            @Override
            public String toString() {
                return "v->" + farPrint;
            }

            @Override
            public Map getStatsMap() {
                return getStats();
            }
        };
        // super.mkRelay runs before outsrtp is touched, and setSSRC follows so that packets carry
        // the same csrc the offer advertises.
        super.mkRelay();
        outsrtp.setSSRC(csrc);
        // An interrupt during the sleep is ignored; the loop ends only when vSendThread becomes
        // null.
        vSendThread = new Thread(() -> {
            while (vSendThread != null) {
                sendOne(outsrtp);
                long nap = 1;
                Log.verb("nap is " + nap);
                try {
                    Thread.sleep(nap);
                } catch (InterruptedException e) {

                }
            }
        });
        vSendThread.setName("vsmux" + (id + 1));
        vSendThread.start();
    }

    @Override
    JsonObject mkComponent(SliceConnectJSON slice) {
        String vmsidS = Packet.getHex(msid);
        String vappdataS = Packet.getHex(appdata);

        JsonObject offer = Json.createObjectBuilder()
                .add("type", "offer")
                .add("info",
                        Json.createObjectBuilder()
                                .add("msid", vmsidS)
                                .add("datamid", slice._mid)
                                .add("vtype", "" + type)
                                .add("codec", vcodec + "/90000")
                                .add("appdata", vappdataS)
                                .add("csrc", "" + csrc)
                ).build();
        return offer;
    }

    @Override
    public void close(SCTPStream aThis) {
        // Clearing vSendThread first lets the loop finish on its own; the sink is then dropped
        // from the mux so that no new payloads are captured.
        vSendThread = null;
        mux.removeVideoSub(vsender);
          super.close(aThis);
    }
   
    @Override
    void startMedia(JsonValue v) throws Exception {
        Log.debug("media on session " + slice._session+" starting ");
        mux.addVideoSub(vsender);
    }

    @Override
    protected void resendKeyFrame(long ssrc) {
        // Only a request naming this relay's csrc asks the mux for a keyframe on this sink; other
        // requests are logged and ignored.
        if (ssrc == csrc) {
            Log.debug("sending a keyframe ");
            mux.sendKey(vsender);
        } else {
            Log.debug("won't be sending a keyframe ");
        }
    }
}
