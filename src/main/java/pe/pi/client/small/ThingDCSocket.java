/*
 * Runs the device side of signalling over a websocket and the certificate check on the data
 * channels that follow. connectTo queues a print until onConnected has a socket; offer then makes
 * a fresh ICE end with mkIce(0), files it under a random session id and sends its offer.
 * onTextMessage answers incoming offers at once and matches answers to filed offers by session.
 * Every ICE end it starts gets a listener from mkAssociationListener: its verifiedFarCert runs
 * permit, and its onDCEPStream hands each new channel to the fun mapper. The screen is told of
 * websocket, ownership and association changes through status keys.
 */
package pe.pi.client.small;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertHolder;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.screen.ImageScreen;
import pe.pi.client.small.screen.Qart;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.sctp4j.sctp.messages.Packet;

/**
 * The device's link to the rendezvous server: it sends and answers offers, one JSON object a
 * message ({"type","to","from","session","sdp"}), decides who may connect, and hands the data
 * channels peers open to the fun mapper. Status keys: W websocket (C, D), O owned (Y), A
 * association (Y, N).
 */
public abstract class ThingDCSocket extends WebSocketAdapter {

    static final String DEFAULT_PREFIX = "https://primary.example/claim/";
    protected final SmallScreen ss;
    protected final JksCertHolder cert;
    private WebSocket ws;
    private BiFunction<String, SCTPStream, SCTPStreamListener> funMapper;
    private String prefixUrl = DEFAULT_PREFIX;
    /**
     * Prints asked for before the websocket is up. This list shares its lock with the setting of
     * ws, so no print is lost between connectTo and onConnected.
     */
    private final List<String> toCall = new ArrayList<>();
    /**
     * Upper-cased prints this device has called, in a concurrent set. connectTo writes it and
     * permit reads it, and permit lets these certificates in without the owner check.
     */
    private final Set<String> called = ConcurrentHashMap.newKeySet();
    /**
     * Our ICE ends that are waiting for an answer, keyed by session id. An answer removes its
     * entry, so a repeated or unknown session is ignored.
     */
    private final Map<String, IceConnectJSON> offered = new ConcurrentHashMap<>();
    private final SecureRandom rand = new SecureRandom();

    public ThingDCSocket(SmallScreen ss, JksCertHolder cert) {
        this.ss = ss;
        this.cert = cert;
    }

    /**
     * Builds one ICE/DTLS end. This class always asks for port 0 and makes a new end for each
     * offer it sends or receives.
     */
    public abstract IceConnectJSON mkIce(int port) throws Exception;

    public static String getHex(byte[] in) {
        return Packet.getHex(in);
    }

    public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapper) {
        funMapper = mapper;
    }

    public void setPrefixUrl(String prefix) {
        prefixUrl = prefix;
    }

    /**
     * Offers a connection to the device or peer with this print, once the websocket is up.
     */
    public void connectTo(String fid) {
        // Recorded at once, whether the offer goes now or waits, so permit knows this peer when
        // its certificate arrives. permit compares it with the far print stripped of colons, so
        // fid must be in that form.
        called.add(fid.toUpperCase());
        synchronized (toCall) {
            // ws is only set inside this same lock, by onConnected, which also drains toCall. A
            // fid either joins the list before the drain or sees ws set and is offered directly.
            if (ws == null) {
                toCall.add(fid);
                return;
            }
        }
        offer(fid);
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        ss.setStatus("W", "C");
        try {
            // An unclaimed device shows a claim URL, which is the prefix plus its own print. On an
            // ImageScreen it also shows a QR code of that URL.
            if (!cert.hasMaster()) {
                String url = prefixUrl + cert.getPrint(false);
                ss.showMessage(url);
                if (ss instanceof ImageScreen) {
                    ((ImageScreen) ss).showImage(Qart.mkPng(url));
                }
            }
        } catch (IOException | GeneralSecurityException x) {
            // A failure to show the claim is only logged, so the queued offers below still go out.
            Log.error("cant show claim url " + x);
        }
        List<String> now;
        synchronized (toCall) {
            // Setting ws and copying the queue happen under one lock, which pairs with connectTo.
            // The offers are sent after the lock is released.
            ws = websocket;
            now = new ArrayList<>(toCall);
            toCall.clear();
        }
        now.forEach(this::offer);
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
            WebSocketFrame clientCloseFrame, boolean closedByServer) {
        ss.setStatus("W", "D");
    }

    void send(JsonObject message, String to, String session) {
        // Copies the message and adds the addressee and the session, so an offer goes out as the
        // offer's own fields plus "to" and "session". ws must already be set.
        JsonObjectBuilder b = Json.createObjectBuilder(message).add("to", to).add("session", session);
        ws.sendText(b.build().toString());
    }

    void offer(String fid) {
        try {
            IceConnectJSON ice = mkIce(0);
            // A random 64-bit session id in hex names this exchange. The answer carries it back
            // and so finds the same ICE end in offered.
            String session = Long.toHexString(rand.nextLong());
            if (ice instanceof SliceConnectJSON) {
                ((SliceConnectJSON) ice)._session = session;
            }
            // Filed before sending, so an answer that comes back quickly still finds it.
            offered.put(session, ice);
            send(ice.mkOffer(), fid, session);
        } catch (Exception x) {
            // A failure drops only this one offer; other queued prints are still offered.
            Log.error("cant offer to " + fid + " " + x);
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        try {
            JsonObject m = Json.createReader(new StringReader(text)).readObject();
            // A message without a session gets "", which no filed offer has, because every id from
            // offer has at least one hex digit.
            String session = m.getString("session", "");
            IceConnectJSON ice;
            switch (m.getString("type", "")) {
                case "offer":
                    // An incoming offer is answered straight away with a fresh ICE end under the
                    // caller's session, and that end is then started. A missing "from" throws, and
                    // the message is only logged.
                    ice = mkIce(0);
                    if (ice instanceof SliceConnectJSON) {
                        ((SliceConnectJSON) ice)._session = session;
                    }
                    ice.setFarSdp(m.getJsonObject("sdp"));
                    send(ice.mkAnswer(), m.getString("from"), session);
                    ice.start(mkAssociationListener(ice));
                    break;
                case "answer":
                    // remove rather than get, so a second answer for the same session finds
                    // nothing and is ignored.
                    ice = offered.remove(session);
                    if (ice != null) {
                        ice.setFarSdp(m.getJsonObject("sdp"));
                        ice.start(mkAssociationListener(ice));
                    }
                    break;
                default:
                    Log.debug("ignored " + text);
            }
        } catch (Exception x) {
            // Malformed JSON or a failing ICE end is logged here and not thrown back to the
            // websocket library.
            Log.error("cant deal with " + text + " " + x);
        }
    }

    /**
     * Shows whether the device is owned.
     */
    protected void setOwned(boolean v) {
        ss.setStatus("O", v ? "Y" : "N");
    }

    /**
     * A peer this socket called is let in; with no master the far end claims the device (it is
     * stored as master, and the claim URL and QR code are cleared); the master and friends are
     * let in; anyone else is refused.
     */
    synchronized void permit(TlsCertificate far) {
        // Synchronized, so two far ends checked at the same time cannot both find no master and
        // both claim the device.
        try {
            String print = CertHolder.getPrint(far.getEncoded(), true);
            // Peers this device called are checked first and are let in whatever the ownership
            // state.
            if (called.contains(print.replace(":", ""))) {
                Log.debug("called " + print);
            } else if (!cert.hasMaster()) {
                Log.info("claimed by " + print);
                cert.addFriendCert(JksCertHolder.MASTER, far);
                ss.showMessage("claimed");
                if (ss instanceof ImageScreen) {
                    ((ImageScreen) ss).showImage(null);
                }
                setOwned(true);
            } else if (!cert.isMaster(print) && !cert.isAFriendPrint(print)) {
                // Refusal is a SecurityException thrown out of verifiedFarCert. An IOException or
                // GeneralSecurityException while reading the print becomes the same refusal.
                throw new SecurityException("not a friend " + print);
            }
        } catch (IOException | GeneralSecurityException x) {
            throw new SecurityException(x);
        }
    }

    /**
     * Ties one ICE end to this socket. The listener routes certificate checks to permit, mirrors
     * the association state to status key A, and binds each channel the far end opens through
     * funMapper, passing ic to listeners that need it.
     */
    public AssociationListener mkAssociationListener(IceConnectJSON ic) {
        return new PermittedAssociationListener() {
            @Override
            public void verifiedFarCert(TlsCertificate cs) {
                permit(cs);
            }

            @Override
            public void setCert(CertHolder c) {
                Log.debug("connection uses our certificate " + c);
            }

            @Override
            public void setFarFinger(String farFingerprint) {
                Log.debug("far end is " + farFingerprint);
            }

            @Override
            public void onAssociated(Association a) {
                ss.setStatus("A", "Y");
            }

            @Override
            public void onDisAssociated(Association a) {
                ss.setStatus("A", "N");
            }

            @Override
            public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
                // With no mapper, or a mapper that returns null for this label, the channel is
                // closed at once.
                SCTPStreamListener l = (funMapper == null) ? null : funMapper.apply(label, s);
                if (l == null) {
                    Log.info("no one serves " + label);
                    s.close();
                } else {
                    s.setSCTPStreamListener(l);
                    // Listeners that implement NeedsICE are handed this connection's
                    // SliceConnectJSON; ICE ends of any other type are not passed on.
                    if (l instanceof NeedsICE && ic instanceof SliceConnectJSON) {
                        ((NeedsICE) l).setICE((SliceConnectJSON) ic);
                    }
                }
            }

            @Override
            public void onRawStream(SCTPStream s) {
                Log.warn("raw stream ignored");
            }
        };
    }
}
