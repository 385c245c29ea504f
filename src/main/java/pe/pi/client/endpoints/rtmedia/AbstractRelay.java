/*
 * Relays real-time media for an endpoint reached over an SCTP data channel. JSON text arrives in
 * onMessage, is parsed and handed to onJsonMessage, and any reply goes back through sendJson. An
 * "upgrade" message asks the subclass for a component through mkComponent and then runs mkRelay,
 * which builds the outbound SRTP and SRTCP senders and hooks inbound packets on the selected ICE
 * candidate pair; a later "answer" calls startMedia. Inbound RTCP feeds rtcpRecieved, which tracks
 * loss and bandwidth and queues NACKed packets from a 100-slot cache for sendAMissed to drain.
 * setICE must be called before an upgrade, since mkRelay reads slice.
 */
package pe.pi.client.endpoints.rtmedia;

import com.ipseorama.slice.ORTC.EventHandler;
import com.ipseorama.slice.ORTC.RTCEventData;
import com.ipseorama.slice.ORTC.RTCIceCandidate;
import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.srtplight.InvalidRTCPPacketException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTCP;
import com.phono.srtplight.SRTCPProtocolImpl;
import com.phono.srtplight.SRTPProtocolImpl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;

import pe.pi.client.av.Pkt;
import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.endpoints.rtmedia.util.REMB;
import pe.pi.client.small.CandidateTransport;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public abstract class AbstractRelay extends JsonEndpoint implements NeedsICE {

    /**
     * Shared by all instances: each constructor adds 4, and mkRelay passes whatever value it holds
     * at that moment to ICESRTP, so a single relay sees 14.
     */
    static int id = 10;
    SliceConnectJSON slice;
    long csrc;
    /**
     * One daemon timer runs the Stats tasks of every relay, so it does not keep the JVM alive.
     */
    protected static Timer tock = new Timer("AbstractRelayTimer", true);
    /**
     * checkType compares this against the low 7 bits of each inbound packet's second byte, and
     * mkRelay also passes it to ICESRTP.
     */
    int type = 0;
    protected String label;
    byte[] msid = new byte[10];
    SRTCPProtocolImpl outsrtcp;
    ICESRTP outsrtp;
    protected Stats vstats;
    protected SCTPStream stream;
    byte[] appdata = new byte[10];
    protected final SecureRandom r;
    protected Properties[] cprops;
    protected boolean mustReceive = true;
    /**
     * The peer id of the SCTP association, used in log lines and returned by getClientId.
     */
    protected final String farPrint;
    private final SmallScreen lcd;

    /**
     * Counts the packets and octets this relay sends and, once started, sends an RTCP sender
     * report built from those totals every 20 seconds.
     */
    protected class Stats extends TimerTask {

        private long pkts;
        private long octs;
        private long stamp;
        private long startStamp;
        private long ssrc;
        boolean stop = false;

        /**
         * Only the first call with a non-zero ssrc records the start stamp and schedules the
         * reports; stamp is the RTP timestamp of the latest packet and goes into every later
         * report.
         */
        public void addStats(long stamp, int octs, long ssrc) {
            this.pkts++;
            this.octs += octs;
            this.stamp = stamp;
            if (this.ssrc == 0) {
                this.ssrc = ssrc;
                this.startStamp = stamp;
                this.startSendingSR();
            }
        }
 
        /**
         * Only sets a flag: the task cancels itself on its next run, which can be up to 20 seconds
         * later.
         */
        public void cancelStats() {
            stop = true;
        }

        protected void startSendingSR() {
            Log.debug("scheduling RTCP SRs for " + this.ssrc);
            try {
                // The first report goes out after 10 ms, then every 20000 ms. A TimerTask can be
                // scheduled only once, and the timer refuses a cancelled task; both cases throw
                // IllegalStateException, which is logged here.
                tock.scheduleAtFixedRate(this, 10, 20 * 1000);
            } catch (IllegalStateException x) {
                Log.error("can't schedule stats for " + farPrint + " because " + x.getMessage());
            }

        }

        @Override
        public void run() {
            if (stop) {
                this.cancel();
            } else {
                // Pairs wall-clock time in NTP form with the latest RTP stamp, so the receiver can
                // map media time to real time.
                long ntp = AudioRelay.toNtpTime(System.currentTimeMillis());
                try {
                    outsrtcp.sendSR(ssrc, ntp, stamp, pkts, octs);
                } catch (Exception ex) {
                    Log.debug("problem sending SR packet " + ex.getMessage());
                    if (Log.getLevel() >= Log.DEBUG) {
                        ex.printStackTrace();
                    }
                    // Any send failure ends the reports: the next run sees the flag and cancels
                    // the task.
                    stop = true;
                }
            }
        }
    }

    /**
     * Fills msid and appdata with random bytes and derives csrc from a random int; the stream must
     * already belong to an association, because its peer id is read here.
     */
    public AbstractRelay(SCTPStream s, String lab, SmallScreen lcd) throws Exception {
        super(s);
        this.stream = s;
        Log.debug("AbstractRelay init");
        id += 4;
        r = new SecureRandom();
        r.nextBytes(msid);
        r.nextBytes(appdata);
        csrc = Math.abs(r.nextInt());
        label = lab;

        farPrint = this.stream.getAssociation().getPeerId();
        vstats = new Stats();
        // A concurrent queue, so resendPkts, driven by inbound RTCP, and sendAMissed, driven by
        // the send path, can share it without a lock.
        missed = new ConcurrentLinkedQueue<>();
        this.lcd = lcd;
        lcd.setStatus("M", "N");
    }

    abstract void startMedia(JsonValue sdp) throws Exception;

    abstract JsonObject mkComponent(SliceConnectJSON ice);

    protected Properties[] flipProps(Properties[] cprops) {
        return flipProps(cprops, slice);
    }

    /**
     * cprops needs at least two entries. A DTLS client keeps the order; otherwise the pair is
     * swapped to {cprops[1], cprops[0]}, so flip[0] and flip[1] always reach ICESRTP and SRTCP in
     * the order that matches this side's role.
     */
    public static Properties[] flipProps(Properties[] cprops, SliceConnectJSON ls) {
        boolean client = ls.getMice().getDtlsClientRole();
        Properties[] svp = {cprops[1], cprops[0]};
        return client ? cprops : svp;
    }

    /**
     * A null result sends the packet down the RTCP path. Example: with type 96, a second byte of
     * 0xE0 gives 0x60 = 96 and matches, while an RTCP sender report (200) gives 72 and does not.
     */
    protected ICESRTP checkType(int t) {
        return (type == t) ? outsrtp : null;
    }

    /**
     * Throws if the transport has no selected pair yet; onJsonMessage then answers the upgrade
     * with an exception message.
     */
    void mkRelay() throws Exception {
        cprops = slice.extractCryptoProps();
        lcd.setStatus("M", "M");
        RTCIceTransport tr = slice.getCDT().getTransport();
        RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
        // hook up incoming RTP
        EventHandler onRTP = (RTCEventData pkt) -> {
            Log.verb("inbound encrypted srtp packet.");
            if (pkt != null && pkt instanceof RTCRtpPacket) {
                try {
                    DatagramPacket data = ((RTCRtpPacket) pkt).data;
                    ICESRTP srtp;
                    if (null != (srtp = checkType(data.getData()[data.getOffset() + 1] & 0x7f))) {
                        // Copies just this packet's bytes into a fresh buffer at offset 0 and
                        // keeps the source address and port before parsing.
                        byte[] buff = new byte[data.getLength()];
                        DatagramPacket ndp = new DatagramPacket(buff, buff.length);
                        System.arraycopy(data.getData(), data.getOffset(), buff, 0, buff.length);
                        ndp.setAddress(data.getAddress());
                        ndp.setPort(data.getPort());
                        srtp.parseICEPacket(ndp);
                        Log.verb("parsed encrypted srtp packet.");
                    } else {
                        // onRTP is installed before outsrtcp is built, so RTCP arriving in that
                        // gap is dropped here.
                        if (outsrtcp != null) {
                            RTCP[] rtcps = outsrtcp.inbound(data);
                            for (RTCP rtcp : rtcps) {
                                Log.verb("RTCP " + rtcp);
                                rtcpRecieved(rtcp);
                            }
                        }
                    }
                } catch (InvalidRTCPPacketException ex) {
                    Log.debug("Didn't like rtcp packet " + ex.getMessage());
                    if (Log.getLevel() > Log.DEBUG) {
                        ex.printStackTrace();
                    }
                } catch (GeneralSecurityException ex) {
                    Log.error("problem with crypto in RTCP " + ex.getMessage());
                } catch (IOException ex) {
                    Log.debug("Didn't like rtp/rtcp packet " + ex.getMessage());
                    if (Log.getLevel() > Log.DEBUG) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        cp.onRTP = onRTP;
        // Chains onto the previous handler, then moves onRTP to the newly selected pair so inbound
        // media keeps arriving after ICE switches pairs.
        EventHandler ocpc = tr.oncandidatepairchange;
        tr.oncandidatepairchange = (RTCEventData d) -> {
            Log.debug("candidate pair changed after audio came up");
            ocpc.onEvent(d);
            RTCIceCandidatePair sel = (RTCIceCandidatePair) d;
            sel.onRTP = onRTP;
        };

        //init outbound RTP
        Properties[] flip = flipProps(cprops);
        outsrtp = new ICESRTP(id, type, flip[0], flip[1]);
        outsrtp.setICE(slice);
        outsrtp.setSSRC(csrc);
        outsrtp.setRealloc(true);

        //outbound RTCP
        outsrtcp = new SRTCPProtocolImpl(flip[0], flip[1]) {
            @Override
            protected void sendToNetwork(byte[] pay) throws IOException {
                outsrtp.sendToNetwork(pay);
            }
        };

    }

    /**
     * Sends at most one queued retransmission and returns its payload size. It returns 0 when the
     * queue is empty or sending fails, and an EOF also closes this relay.
     */
    protected int sendOne(SRTPProtocolImpl vsrtp) {
        int psize = 0;
        try {
            psize = sendAMissed(vsrtp);

        } catch (EOFException eof) {
            Log.info("session " + slice._session + " eof video on send-side - close() stream " + eof.getMessage());
            close();
        } catch (IOException ex) {
            Log.warn("Problem sending packet " + ex);
        }
        return psize;
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        try {
            Log.debug("got json message " + message);
            ByteArrayInputStream bin = new ByteArrayInputStream(message.getBytes());
            JsonReader reader = Json.createReader(bin);
            // A non-object JSON value fails this cast and, like a parse error, is only logged, so
            // the sender gets no reply.
            JsonObject messj = (JsonObject) reader.read();
            JsonObject reply = onJsonMessage(messj);
            if (reply != null) {
                sendJson(reply);
            }
        } catch (Exception ex) {
            Log.error("cant deal with Json message to " + s.getLabel());
            ex.printStackTrace();
        }

    }

    @Override
    public void sendJson(JsonObject jo) throws Exception {
        // Adapts the JSON writer to the SCTP stream, sending at most 65534 chars per message.
        // Example: 70000 chars go out as 65534 and then 4466.
        Writer jstream = new Writer() {

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                Log.debug("write on fake json stream " + _stream.getLabel());
                int sent = 0;
                while (sent < len) {
                    int chunk = len - sent;
                    if (chunk >= 65535) {
                        chunk = 65534;
                    }
                    String j = new String(cbuf, off + sent, chunk);
                    try {
                        _stream.send(j);
                        sent += chunk;
                    } catch (Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }

            @Override
            public void flush() throws IOException {
                Log.debug("fluah on fake json stream");
            }

            @Override
            public void close() throws IOException {
                Log.debug("close on fake json stream");

            }
        };

        JsonWriter jsonWriter = Json.createWriter(jstream);
        jsonWriter.writeObject(jo);
    }

    @Override
    public void setICE(SliceConnectJSON ice) {
        slice = ice;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        // The local type shadows the field. Types other than upgrade and answer, including the
        // default "extension", return null, and onMessage then sends nothing.
        JsonObject ret = null;
        Log.debug(label + " inbound ->" + messj.toString());
        String type = messj.getString("type", "extension");
        if (type.equalsIgnoreCase("upgrade")) {
            lcd.setStatus("M", "U");
            try {
                // The reply is the component from mkComponent, but if mkRelay then throws, the
                // reply is replaced by an exception message.
                ret = mkComponent(slice);
                mkRelay();
            } catch (Exception ex) {
                ret = Json.createObjectBuilder()
                        .add("type", "exception")
                        .build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        if (type.equalsIgnoreCase("answer")) {
            lcd.setStatus("M", "A");
            JsonValue sdp = messj.get("sdp");
            Log.debug("got answer now starting RTP");
            try {
                startMedia(sdp);
                ret = Json.createObjectBuilder().add("type", "ok").build();
            } catch (Exception ex) {
                ret = Json.createObjectBuilder().add("type", "exception").build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Closing stops outbound SRTP and the sender-report task; vstats is set in the constructor.
     */
    public void close() {
        close(stream);
    }

    @Override
    public void close(SCTPStream sctpStream) {
        lcd.setStatus("M", "C");
        // outsrtp is only created by mkRelay, so a stream closed before an upgrade has none.
        if (outsrtp != null) {
            outsrtp.terminate();
        }

        if (vstats != null) {
            vstats.cancelStats();
        }
    }

    String getAudioDirection(JsonValue answerSdp) {
        return getDirection("audio", answerSdp);
    }

    String getVideoDirection(JsonValue answerSdp) {
        return getDirection("video", answerSdp);
    }

    /**
     * Returns "sendrecv" when the answer is not an object or has no contents array, and "unknown"
     * when no content entry has a media type equal to mtype, ignoring case. Example: contents
     * [{media:{type:"audio"},direction:"recvonly"}] with mtype "audio" gives "recvonly". A
     * matching entry without direction yields its "recvonly" field, or "none".
     */
    String getDirection(String mtype, JsonValue v) {
        String ret = "sendrecv";

        if (v instanceof JsonObject) {
            JsonArray contents = ((JsonObject) v).getJsonArray("contents");
            if (contents != null) {
                ret = contents.stream().filter((cel) -> {
                    String type = ((JsonObject) cel).getJsonObject("media").getJsonString("type").getString();
                    Log.debug("contents type =" + type);
                    return type.equalsIgnoreCase(mtype);
                }).map((acel) -> {

                    JsonObject jac = (JsonObject) acel;
                    String r = jac.getString("direction", null);
                    Log.debug(mtype + " contents direction =" + r);
                    if (r == null) {
                        r = jac.getString("recvonly", "none");
                        Log.debug("using " + mtype + " contents recvonly =" + r);
                    }
                    Log.debug(mtype + " direction =" + r);
                    return r;
                }).findFirst().orElseGet((() -> "unknown"));
            } else {
                Log.warn("no contents in answer");
            }
        }
        return ret;
    }

    /**
     * lastlost and lastseen hold the previous receiver report's cumulative loss and highest
     * sequence seen for our ssrc; packetloss is a percentage that rises at once and decays by
     * averaging.
     */
    long lastlost = 0;
    long lastseen = 0;
    double packetloss = 0;
    /**
     * Starting estimate in bits per second, replaced whenever a REMB message arrives.
     */
    long bwe = 768000; // assumed BWE

    protected long getSsrc() {
        return csrc;
    }

    /**
     * The cache keeps only the latest packet for each sequence number modulo this size.
     */
    static final int CACHE_SIZE = 100;

    /**
     * PSFB fmt 1 (PLI) calls resendKeyFrame, which is empty here, and fmt 15 (REMB) replaces bwe.
     * RTPFB fmt 1 (NACK) queues cached packets, and every RTPFB sets status "F". Receiver reports
     * update loss, and a BYE closes the relay.
     */
    protected void rtcpRecieved(RTCP rtcp) {
        if (rtcp instanceof RTCP.PSFB) {
            RTCP.PSFB psfb = (RTCP.PSFB) rtcp;
            if (psfb.getFmt() == 1) {
                Log.debug("PSFB fmt 1 ssrc was " + psfb.getMssrc());
                resendKeyFrame(psfb.getMssrc());
                lcd.setStatus("M", "R");
            }
            if (psfb.getFmt() == 15) {
                Log.debug("PSFB fmt 15 fci was " + Packet.getHex(psfb.getFci()));
                bwe = REMB.getBwe(psfb.getFci());
            }

        }
        if (rtcp instanceof RTCP.RTPFB) {
            RTCP.RTPFB fb = (RTCP.RTPFB) rtcp;
            if (fb.getFmt() == 1) {
                Log.debug("RTPFB fmt 1 (nack) fci was " + Packet.getHex(fb.getFci()));
                List<Long> missing = fb.getSeqList();
                resendPkts(fb.getMssrc(), missing);
            }
            lcd.setStatus("M", "F");
        }
        if (rtcp instanceof RTCP.PSFB) {
            Log.debug("PSFB" + ((RTCP.PSFB) rtcp).toString());
        }
        if (rtcp instanceof RTCP.ReceiverReport) {
            RTCP.ReceiverReport rr = (RTCP.ReceiverReport) rtcp;
            RTCP.ReportBlock reports[] = rr.getReports();
            for (RTCP.ReportBlock r : reports) {
                // Only blocks about this relay's own ssrc count; the first one only records a
                // baseline, because lastseen is still 0.
                if (r.getSsrc() == getSsrc()) {
                    long lost = r.getCumulost();
                    long seen = r.getHighestSeqRcvd();
                   if (lastseen != 0) {
                        // Example: previous 10 lost and 1000 seen, now 15 and 1100, so dlos = 5,
                        // dseen = 100 and ploss = 5 in integer percent. A packetloss of 2 jumps to
                        // 5, while 9 becomes (5 + 9) / 2 = 7. No new sequence numbers counts as
                        // 100.
                        long dlos = lost - lastlost;
                        long dseen = seen - lastseen;
                        long ploss = 0;
                        if (dseen == 0) {
                            ploss = 100;
                        } else {
                            ploss = (100 * dlos) / dseen;
                        }
                        if (ploss > packetloss) {
                            packetloss = ploss;
                        } else {
                            packetloss = (ploss + packetloss) / 2.0;
                        }
                        Log.debug("loss pct = " + packetloss);
                    }
                    lastlost = lost;
                    lastseen = seen;
                }
            }
            if (packetloss > 0.1) {
                lcd.setStatus("M", "L " + packetloss);
            }
        }
        if (rtcp instanceof RTCP.BYE) {
            Log.info("RTCP BYE");
            Log.debug(rtcp.toString());
            close(stream);
        }
    }

    /**
     * Below 2% and from 2% to 10% the estimate comes back unchanged; above 10% it drops by half
     * the loss fraction. Example: 1000000 at 20% loss gives 1000000 * (1 - 0.1) = 900000.
     */
    public static long recalcBwe(long bwe, double lossPercentage) {
        double vbwe = bwe;
        if (lossPercentage < 2) {
            Log.debug("bwe increase as loss < 2%");
        } else if (lossPercentage > 10) {
            vbwe = bwe * (1 - (0.5 * (lossPercentage / 100.0)));
            Log.debug("bwe decrease as loss > 10%");
        } else {
            Log.debug("bwe stable as loss acceptable");
        }
        Log.info("remote estimate was " + bwe + " our setting is" + (long) vbwe);
        return (long) vbwe;
    }

    protected void resendKeyFrame(long ssrc) {
    }

    /**
     * Only logs; it reads outsrtp, which exists by the time RTCP is handled, because outsrtcp is
     * created after it.
     */
    protected void resendPktsLog(long mssrc, List<Long> missing) {
        StringBuffer mess = new StringBuffer("Would resend these : ");
        for (Long seq : missing) {
            mess.append(seq).append(" ");
        }
        Log.info("Nack'd. " + mess + " current seq is " + outsrtp.getSeqno());
    }

    /**
     * Reading the stats resets packetloss, so each call reports the loss seen since the previous
     * call, truncated to a whole number.
     */
    public Map getStats() {
        HashMap<String, Long> lstats = null;
        if (vstats != null) {
            lstats = new HashMap();
            lstats.put("snd_pkts", vstats.pkts);
            lstats.put("snd_octs", vstats.octs);
            lstats.put("snd_stamp", vstats.stamp);
            lstats.put("ssrc", vstats.ssrc);
            lstats.put("startStamp", vstats.startStamp);
            lstats.put("bwe", bwe);
            lstats.put("lastlost", lastlost);
            lstats.put("lastseen", lastseen);
            lstats.put("packetloss", (long) packetloss);
            packetloss = 0;
        }
        return lstats;
    }

    public String getClientId() {
        return farPrint;
    }

    /**
     * Returns the remote candidate's IP when the whole chain is present. Otherwise it returns the
     * name of the deepest object it reached, such as "transport" when no pair is selected, or ""
     * when there is no slice.
     */
    public String getFarIP() {
        String addr = "";
        if (slice != null) {
            CandidateTransport cdt = slice.getCDT();
            addr = "slice";
            if (cdt != null) {
                addr = "candidateTransport";
                RTCIceTransport tr = cdt.getTransport();
                if (tr != null) {
                    addr = "transport";
                    RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
                    if (cp != null) {
                        addr = "pair";
                        RTCIceCandidate re = cp.getRemote();
                        if (re != null) {
                            addr = "remote";
                            String ip = re.getIp();
                            if (ip != null) {
                                addr = ip;
                            }
                        }
                    }
                }
            }
        }
        return addr;
    }

    Pkt[] cache = new Pkt[CACHE_SIZE];

    protected void capture(byte[] payload, long stamp, int ssrc, long seqno, int atype, int mark) {
        capture(payload, stamp, ssrc, seqno, atype, mark, true);
    }

    /**
     * Stores the packet in slot seqno % 100, overwriting older entries. Example: seqno 1234 lands
     * in slot 34 and is replaced by 1334. enc says whether the payload is already encrypted.
     */
    protected Pkt capture(byte[] payload, long stamp, int ssrc, long seqno, int atype, int mark, boolean enc) {
        Pkt part = new Pkt(payload, stamp, ssrc, seqno, atype, mark);
        part.encrypted = enc;
        int offs = (int) (seqno % CACHE_SIZE);
        cache[offs] = part;
        return part;
    }

    /**
     * Returns null when the slot is empty or now holds a different sequence number. Example:
     * asking for 1334 while slot 34 still holds 1234.
     */
    private Pkt getPktWithSeq(long seqno) {
        int offs = (int) (seqno % CACHE_SIZE);
        Pkt ret = cache[offs];
        if (ret != null) {
            if (ret.seqno != seqno) {
                Log.debug("cache miss " + seqno);
                ret = null;
            } else {
                Log.debug("cache hit" + seqno);
            }
        } else {
            Log.debug("cache low" + seqno);
        }
        return ret;
    }

    Queue<Pkt> missed;

    protected int sendAMissed() throws IOException {
        return sendAMissed(outsrtp);
    }

    protected Pkt queuePoll() {
        return missed.poll();
    }

    /**
     * An encrypted payload goes out through reSendEncryptedPacket; a plain one goes through
     * sendPacket with its sequence number cut to 16 bits by the char cast. The flag is then set so
     * later resends of the same Pkt take the first branch.
     */
    protected int sendAMissed(SRTPProtocolImpl srtp) throws IOException {
        Pkt p = queuePoll();
        if (p != null) {
            Log.verb("send of " + p.seqno + "encrypted = " + p.encrypted);
            if (p.encrypted) {
                srtp.reSendEncryptedPacket(p.payload, p.stamp, p.seqno, p.ptype, p.mark == 1);
            } else {
                srtp.sendPacket(p.payload, p.stamp, (char) p.seqno, p.ptype, p.mark == 1);
                p.encrypted = true;
            }
        }
        if (Log.getLevel() > Log.DEBUG) {
            Log.verb("queue depth =" + missed.size());
        }
        return (p == null) ? 0 : p.payload.length;
    }

    /**
     * Sequence numbers no longer in the cache are skipped without notice, and a packet already
     * waiting in the queue is not added twice.
     */
    protected void resendPkts(long mssrc, List<Long> missing) {
        this.resendPktsLog(mssrc, missing);
        for (Long seq : missing) {
            Pkt p = getPktWithSeq(seq);
            if (p != null) {
                if (!missed.contains(p)) {
                    missed.add(p);
                } else {
                    Log.info("duplicate queue of " + p.seqno);
                }
            }
        }
    }

}
