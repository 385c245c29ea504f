/*
 * Answers a remote peer's JSON offer of audio and/or video with a receive-only answer, then
 * decrypts the SRTP media that arrives over the ICE link and hands it to the RTPAVMux delivery
 * methods. Control flows in through the inner JSON endpoint. setConsumerICE stores the slice
 * connection, points the selected candidate pair's RTP callback at this object and sends an
 * upgrade request. An "offer" message records payload types and SSRCs and returns the answer, and
 * an "ok" message runs upgrade, which builds one SRTP receiver per offered medium and an SRTCP
 * handler from the flipped crypto properties. Inbound packets reach onEvent, which routes them by
 * payload type to the audio or video receiver, or otherwise to SRTCP; slice must be set before an
 * offer or ok arrives, since both use it.
 */
package pe.pi.client.av;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCEventData;
import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.audio.AudioException;
import com.phono.srtplight.InvalidRTCPPacketException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTCP;
import com.phono.srtplight.SRTCPProtocolImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.SliceConnect;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPMessage;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.DataChunk;

/*
 * associates audio and video recievers (from other browser) and feeds into an audio 
 * and video sender 
 */
public class ConsumerAVMux extends RTPAVMux implements EventHandler {

    /**
     * Endpoint on the SCTP stream that carries the offer, the answer, the upgrade request and the
     * ok message; it is created in the constructor.
     */
    JsonEndpoint jsonendpoint;
    /**
     * Set by setConsumerICE, or directly in main; gotOffer, upgrade and the SRTP receivers all
     * rely on it.
     */
    SliceConnectJSON slice;
    /**
     * Crypto properties taken from slice in setConsumerICE; upgrade flips them with
     * AbstractRelay.flipProps before keying the receivers and SRTCP.
     */
    private Properties[] cprops;
    RTCIceTransport tr;
    /**
     * Audio SRTP receiver, created by upgrade only when an audio payload type was offered; while
     * it is null, onEvent drops audio packets.
     */
    private ICESRTP srcasrtp;
    private ICESRTP srcvsrtp;
    /**
     * SRTCP handler for the RTCP that shares the link; while it is null, packets that are not
     * media are logged as lost.
     */
    private SRTCPProtocolImpl srcsrtcp;

    /**
     * Adapts the JSON endpoint callbacks to this mux: messages go to doJsonMessage and the ICE
     * connection goes to setConsumerICE.
     */
    class IcedJsonEndpoint extends JsonEndpoint implements NeedsICE {

        IcedJsonEndpoint(SCTPStream s) {
            super(s);
        }

        @Override
        public JsonObject onJsonMessage(JsonObject jo) {
            Log.debug("message to consumer...");
            // Whatever doJsonMessage returns becomes this callback's result: the answer for an
            // offer, otherwise null.
            return doJsonMessage(jo);
        }

        @Override
        public void setICE(SliceConnectJSON ice) {
            setConsumerICE(ice);
        }
    }

    /**
     * Shared counter for instance ids, stepped by 2 so that each consumer reserves id for its
     * audio receiver and id + 1 for video: the first consumer gets 1 and 2, the next gets 3 and 4.
     */
    static int ID = 1;
    private final int id;
    /**
     * SSRCs parsed from the offer's csrc strings and given to the receivers in upgrade; they stay
     * 0 if the offer omits them.
     */
    long vssrc;
    long assrc;

    public ConsumerAVMux(SCTPStream s, String lab, SmallScreen lcd) {
        super(0, 0);
        // Payload types start at 0, meaning not offered; gotOffer sets them, and upgrade creates
        // only the receivers whose type is non-zero.
        atype = 0;
        vtype = 0;
        id = ID;
        ID += 2;
        jsonendpoint = new IcedJsonEndpoint(s);
    }

    public JsonEndpoint getListener() {
        return jsonendpoint;
    }

    public JsonObject doJsonMessage(JsonObject jo) {
        Log.debug("Consumer got some Json ");
        JsonObject ret = null;

        // Unknown types, and messages without a type, fall through and yield null.
        String act = jo.getString("type", "unknown");
        if (act.equals("offer")) {
            ret = gotOffer(jo);
        } else if (act.equals("ok")) {
            Log.debug("got OK");
            // upgrade reads cprops and slice, so this relies on setConsumerICE having run, as it
            // does before it sends its upgrade request.
            upgrade();
        }
        return ret;
    }

    private JsonObject gotOffer(JsonObject jo) {
        /* 
         * builds a recvonly answer for the offered audio and/or video
         */
        Log.debug("got an offer");
        JsonObject vinfo = jo.getJsonObject("vinfo");
        Log.debug("vinfo " + (vinfo == null ? "null" : "present"));
        JsonObject ainfo = jo.getJsonObject("ainfo");
        Log.debug("ainfo " + (ainfo == null ? "null" : "present"));

// lets construct the answer's media sections .....
        int mediaCount = 0;
        if (ainfo != null) {
            mediaCount++;
        }
        if (vinfo != null) {
            mediaCount++;
        }

        // One builder per offered medium; mids gets an extra leading slot for the data channel's
        // mid.
        JsonObjectBuilder[] mediaContentBuilders = new JsonObjectBuilder[mediaCount];
        String[] mids = new String[mediaCount + 1];
        // The data mid defaults to "data" and is overridden by each entry's datamid, so video's
        // value wins when both media are present.
        mids[0] = "data";
        int i = 0;
        if (ainfo != null) {
            JsonObjectBuilder content = Json.createObjectBuilder();
            // A missing mid falls back to the section index: with both media and no mids, audio
            // gets "0" and video "1", giving mids of [data, 0, 1].
            String mid = ainfo.getString("mid", "" + i);
            haveAudio(ainfo, content, mid);
            mids[0] = ainfo.getString("datamid", mids[0]);
            mediaContentBuilders[i] = content;
            mids[i + 1] = mid;
            i++;
        }
        if  (vinfo != null) {
            JsonObjectBuilder content = Json.createObjectBuilder();
            String mid = vinfo.getString("mid", "" + i);
            haveVideo(vinfo, content, mid);
            mediaContentBuilders[i] = content;
            mids[0] = vinfo.getString("datamid", mids[0]);
            mids[i + 1] = mid;
            i++;
        }
        // With neither medium offered, the answer is built from no builders and a mids array
        // holding only the data entry.
        JsonObject ans = slice.mkAnswer(mediaContentBuilders, mids);

        return ans;
    }

    private void haveVideo(JsonObject vinfo, JsonObjectBuilder ret, String mid) {
        // FIXME only gimme videocodecs
        String vc = vinfo.getString("csrc", null);
        if (vc != null) {
            vssrc = Long.parseLong(vc);
        }
        // Defaults to "0" when absent, which leaves the video receiver uncreated in upgrade.
        String vt = vinfo.getString("vtype", "0");
        if (vt != null) {
            vtype = Integer.parseInt(vt);
        }
        Log.debug("vtype now " + getVtype());
        // The media line lists only the payload type the offer used.
        ret.add("media", Json.createObjectBuilder()
                .add("type", "video")
                .add("port", "9")
                .add("proto", "UDP/TLS/RTP/SAVP")
                .add("pts", Json.createArrayBuilder()
                        .add("" + getVtype())
                        .build()).build());

        ret.add("candidates", Json.createArrayBuilder());
        ret.add("sctpmap", Json.createArrayBuilder());
        String cinfo = vinfo.getString("codec", "H264/90000");
        // "H264/90000" splits into the name H264 and clockrate 90000; a codec string with no slash
        // gets clockrate 90000.
        String[] cbits = cinfo.split("/");
        // need to pick based on what we negotiated between us and server
        ret.add("codecs", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("id", vtype)
                        .add("name", cbits[0])
                        .add("clockrate", cbits.length > 1 ? cbits[1] : "90000")
                        .add("rtcpfbs", Json.createArrayBuilder()
                                .add(Json.createArrayBuilder()
                                        .add("goog-remb")
                                )
                                .add(Json.createArrayBuilder()
                                        .add("nack")
                                ))
                        // we should figure out what fmtp the 2nd stream actually uses
                        .add("fmtp", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f")
                )
        );
        ret.add("mid", mid);
        ret.add("rtcp-mux", true);
        ret.add("direction", "recvonly");
    }

    private void haveAudio(JsonObject ainfo, JsonObjectBuilder ret, String mid) {
        String vc = ainfo.getString("csrc", null);
        if (vc != null) {
            // Parsed the same way as the video csrc; a non-numeric value throws
            // NumberFormatException.
            assrc = Long.parseLong(vc);
        }
        String at = ainfo.getString("atype", "0");
        if (at != null) {
            atype = Integer.parseInt(at);
        }
        String cinfo = ainfo.getString("codec", "opus/48000/2");
        // "opus/48000/2" gives the name opus, clockrate 48000 and 2 channels; missing parts
        // default to 48000 and 2, so "PCMU/8000" is answered with 2 channels.
        String[] cbits = cinfo.split("/");
        Log.debug("atype now " + getAtype());
        // need to pick based on what we negotiated between us and server
        ret.add("media", Json.createObjectBuilder()
                .add("type", "audio")
                .add("port", "9")
                .add("proto", "UDP/TLS/RTP/SAVP")
                .add("pts", Json.createArrayBuilder()
                        .add("" + getAtype())
                        .build()).build());

        ret.add("candidates", Json.createArrayBuilder());
        ret.add("sctpmap", Json.createArrayBuilder());
        // need to pick based on what we negotiated between us and server
        ret.add("codecs", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("id", atype)
                        .add("name", cbits[0])
                        .add("clockrate", cbits.length > 1 ? cbits[1] : "48000")
                        .add("channels", cbits.length > 2 ? cbits[2] : "2")
                        // we should figure out what fmtp the 2nd stream actually uses
                        .add("fmtp", "minptime=10;useinbandfec=1")
                )
        );

        ret.add("rtcp-mux", true);
        ret.add("direction", "recvonly");
        ret.add("mid", mid);
    }

    @Override
    public void startListeningV() throws SocketException, AudioException {
        // Receivers are created by upgrade once ICE and the offer are in place, so the inherited
        // listener start methods refuse to run.
        throw new UnsupportedOperationException("Not externally callable");
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        throw new UnsupportedOperationException("Not externally callable");
    }

    void upgrade() {
        // flip[0] and flip[1] are the two property sets that key every receiver and the SRTCP
        // handler; cprops must already have been set by setConsumerICE.
        Properties[] flip = AbstractRelay.flipProps(cprops, slice);
        if (getAtype() != 0) {
            srcasrtp = new ICESRTP(id, getAtype(), flip[0], flip[1]) {
                @Override
                protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                    super.deliverPayload(payload, stamp, ssrc, cseqno, mark);
                    Log.verb("decrypted audio....");
                    // After super has processed the packet, getIndex() supplies a long sequence
                    // index that replaces the 16-bit cseqno in the call to aDeliverPayload.
                    long seqno = getIndex();
                    aDeliverPayload(payload, stamp, ssrc, seqno, mark);
                }
            };

            // Each receiver is tied to the slice connection and expects the SSRC announced in the
            // offer.
            srcasrtp.setICE(slice);
            srcasrtp.setSSRC(assrc);
            srcasrtp.setRealloc(true);
        }
        if (getVtype() != 0) {
            srcvsrtp = new ICESRTP(id + 1, getVtype(), flip[0], flip[1]) {
                @Override
                protected void deliverPayload(byte[] payload, long stamp, int ssrc, char cseqno, int mark) {
                    super.deliverPayload(payload, stamp, ssrc, cseqno, mark);
                    Log.verb("decrypted video....");
                    long seqno = getIndex();
                    vDeliverPayload(payload, stamp, ssrc, seqno, mark);
                }
            };
            srcvsrtp.setICE(slice);
            srcvsrtp.setSSRC(vssrc);
            srcvsrtp.setRealloc(true);
        }
        // Outgoing RTCP is sent through the audio receiver's sendToNetwork.
        srcsrtcp = new SRTCPProtocolImpl(flip[0], flip[1]) {

            @Override
            protected void sendToNetwork(byte[] pay) throws IOException {
                srcasrtp.sendToNetwork(pay);
            }

        };
    }

    void setConsumerICE(SliceConnectJSON ice) {
        Log.debug("consumer ice set ");
        // slice and cprops are stored first because gotOffer and upgrade read them later.
        slice = ice;
        cprops = slice.extractCryptoProps();
        // This local tr is separate from the field of the same name.
        RTCIceTransport tr = slice.getCDT().getTransport();
        RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
        // From here on, inbound RTP on the selected pair arrives in onEvent.
        cp.onRTP = this;
        EventHandler ocpc = tr.oncandidatepairchange;
        // The previous change handler is kept and called first, and then the newly selected pair
        // is pointed at this object as well, so media keeps reaching onEvent after an ICE pair
        // switch.
        tr.oncandidatepairchange = d -> {
            Log.debug("candidate pair changed after link came up");
            ocpc.onEvent(d);
            RTCIceCandidatePair sel = (RTCIceCandidatePair) d;
            sel.onRTP = this;
        };
        Log.debug("consumer is about to send upgrade ");
        // An "ok" message, handled in doJsonMessage, is what then runs upgrade.
        sendUpgradeReq();
    }

    protected boolean checkType(int t) {
        // A packet counts as media when its payload type equals either offered type; anything else
        // takes the RTCP path in onEvent.
        return getAtype() == t || getVtype() == t;
    }

    @Override
    public void onEvent(RTCEventData pkt) {
        Log.verb("inbound encrypted srtp packet.");
        if (pkt != null && pkt instanceof RTCRtpPacket) {
            try {
                DatagramPacket data = ((RTCRtpPacket) pkt).data;
                // The low seven bits of the second byte are the RTP payload type, and the top bit
                // is the marker: 0xE0 gives 96. An RTCP sender report has 200 there, which masks
                // to 72 and so normally fails checkType.
                int ptype = 0x7f & data.getData()[data.getOffset() + 1];
                if (checkType(ptype)) {
                    // Copies exactly the packet's bytes into a fresh array at offset 0 and keeps
                    // the sender's address and port, so the parser gets a packet of its own rather
                    // than the original datagram's buffer.
                    byte[] buff = new byte[data.getLength()];
                    DatagramPacket ndp = new DatagramPacket(buff, buff.length);
                    System.arraycopy(data.getData(), data.getOffset(), buff, 0, buff.length);
                    ndp.setAddress(data.getAddress());
                    ndp.setPort(data.getPort());
                    // Before upgrade there is no receiver, so a media packet is dropped without a
                    // log.
                    if (ptype == getAtype() && srcasrtp != null) {
                        srcasrtp.parseICEPacket(ndp);
                    } else if (ptype == getVtype() && srcvsrtp != null) {
                        srcvsrtp.parseICEPacket(ndp);
                    }
                    Log.verb("parsed encrypted srtp packet.");
                } else {
                    if (srcsrtcp != null) {
                        // inbound decrypts and parses the RTCP, and each resulting report is
                        // passed to rtcpRecieved.
                        RTCP[] rtcps = srcsrtcp.inbound(data);
                        for (RTCP rtcp : rtcps) {
                            Log.verb("RTCP " + rtcp);
                            rtcpRecieved(rtcp);

                        }
                    } else {
                        // Before upgrade there is no SRTCP handler, so the packet is only logged.
                        Log.warn("lost packet ptype =" + data.getData()[1]);
                    }
                }
            } catch (InvalidRTCPPacketException ex) {
                // Bad packets are logged and dropped, and none of these checked exceptions leave
                // onEvent, so later packets are still handled.
                Log.warn("Didn't like rtcp packet " + ex.getMessage());
                if (Log.getLevel() > Log.DEBUG) {
                    ex.printStackTrace();
                }
            } catch (GeneralSecurityException ex) {
                Log.error("problem with crypto in RTCP " + ex.getMessage());
            } catch (IOException ex) {
                Log.warn("Didn't like rtp/rtcp packet " + ex.getMessage());
                if (Log.getLevel() >= Log.DEBUG) {
                    ex.printStackTrace();
                }
                Log.warn("rejected packet ptype =" + ((RTCRtpPacket) pkt).data.getData()[1]);
                Log.warn("rejected packet length =" + ((RTCRtpPacket) pkt).data.getData().length);
            }
        }
    }

    private void rtcpRecieved(RTCP rtcp) {
        // Every RTCP report is logged and otherwise ignored.
        Log.warn("RTCP packet type " + rtcp.toString() + " ignored");
    }

    @Override
    protected void requestKey() {
// keyframe requests are not sent from here
    }

    private void sendUpgradeReq() {
        try {
            // The request carries this consumer's id in its "time" field; a send failure is logged
            // rather than thrown, so setConsumerICE still returns normally.
            JsonObject upgradeReq = Json.createObjectBuilder().add("type", "upgrade").add("time", id).build();
            jsonendpoint.sendJson(upgradeReq);
            Log.debug("Sent upgrade! ");
        } catch (Exception ex) {
            Log.error("cant send upgrade req " + ex.getMessage());
        }

    }

    /**
     * Feeds a canned offer through a stub stream, which logs the answer. slice is made here as
     * the program's mkIce makes it, with no connection behind it, so mkAnswer can build the answer.
     */
    public static void main(String[] args) throws Exception {
        Log.setLevel(Log.DEBUG);
        String message = "{\"type\":\"offer\",\"vinfo\":{\"msid\":\"6ae6b4b428ddc61cf8cc\",\"datamid\":\"data\",\"vtype\":\"96\",\"codec\":\"H264/90000\",\"appdata\":\"978e4943e4a686f80958\",\"csrc\":\"1304895603\"},\"ainfo\":{\"msid\":\"6ae6b4b428ddc61cf8cc\",\"datamid\":\"data\",\"atype\":\"111\",\"codec\":\"opus/48000/2\",\"appdata\":\"556627410ed1e4473672\",\"csrc\":\"2063469931\",\"samplerate\":\"48000\",\"ptime\":\"20\"}}";
        // Stub stream whose string send logs the outgoing JSON instead of transmitting it; the
        // other overrides do nothing.
        SCTPStream dummyStream = new SCTPStream(null, 100) {

            @Override
            public void send(String message) throws java.lang.Exception {
                Log.debug("Sending -> " + message);
            }

            @Override
            public void deliverMessage(SCTPMessage message) {
            }

            @Override
            public void send(byte[] message) throws java.lang.Exception {
            }

            @Override
            public void delivered(DataChunk d) {
            }

        };
        dummyStream.setLabel("consumerTest");
        ConsumerAVMux consumer = new ConsumerAVMux(dummyStream, "dummy", null);
        // slice is assigned directly, so setConsumerICE never runs: no upgrade request is sent and
        // upgrade is never triggered.
        consumer.slice = new SliceConnectJSON(new SliceConnect(new JksCertMaker(null), new DummyScreen()));
        JsonEndpoint li = consumer.getListener();
        // Delivers the offer as if it had arrived on the stream, driving IcedJsonEndpoint,
        // doJsonMessage and gotOffer.
        li.onMessage(dummyStream, message);
        try {
            // keep the test alive for 10s
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
        }
    }
}
