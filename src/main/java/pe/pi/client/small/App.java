/*
 * Starts a device and connects it to a websocket rendezvous service. main picks a screen, an AV
 * mux and a mapper from data-channel label to endpoint, then calls connectOnce. connectOnce, like
 * connectOnceToFriend and connectToPair, works on a background thread: it loads certificates,
 * builds the URI from the base and the device's own fingerprint with mkURI, creates a
 * ThingDCSocket with mkSocket and opens the websocket with makeWs. The socket made by mkSocket
 * wraps its own association listener so that an optional caller listener also hears of
 * associations and fingerprints. Unless WSURI is set, the base URI depends on the JVM version that
 * supportsletsencrypt parses.
 */
package pe.pi.client.small;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.av.AVB2BUAMux;
import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.AlsaAVMux;
import pe.pi.client.av.ConsumerAVMux;
import pe.pi.client.av.IAXAVMux;
import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectFace;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.client.endpoints.cam.Sumo;
import pe.pi.client.endpoints.proxy.HttpProxyEndpoint;
import pe.pi.client.endpoints.proxy.OpenPixelControlEndPoint;
import pe.pi.client.endpoints.rtmedia.VideoRelayMux;
import pe.pi.client.endpoints.rtmedia.gstH264;
import pe.pi.client.small.screen.BoneSerialLCD;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.EpdScreen;
import pe.pi.client.small.screen.Qart;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.client.small.screen.SwingScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class App {

    /**
     * When non-null, connectOnce and connectToPair hand it to the socket; connectOnceToFriend does
     * not.
     */
    public static String prefixUrl = null;
    /**
     * When set, replaces the default websocket base URI, which otherwise
     * depends on whether the JVM supports the Lets Encrypt CA.
     */
    public static String WSURI = null;

    /**
     * Made by the first connectOnce and reused by later calls whatever homeDir they pass.
     * connectOnceToFriend and connectToPair use their own makers, so getCertMaker returns null
     * until the thread of connectOnce has built one.
     */
    protected static JksCertMaker certMaker;

    static boolean supportsletsencrypt() {
        boolean ret = false;
        String jv = System.getProperty("java.version", "unknown");
        Log.debug("jvm version " + jv);
        String[] bits = jv.split("_"); //1.8.0_101
        if (bits.length != 2) {
            Log.error("New style jvm version number " + jv + " hopefully..");
            if (bits.length < 1) {
                Log.error("No jvm version number in" + jv + " quitting..");
                System.exit(1);
            }
        }
        Log.debug("java version bits[0] " + bits[0]);
        // The part before any underscore is split on dots and compared with 1.8.0 segment by
        // segment: the first larger segment means supported, the first smaller means not. For
        // example, 1.8.0_101 matches 1, 8 and 0, then reads 101 and returns true; 1.7.0_80 stops
        // at 7 and returns false; 11.0.2 stops at 11 and returns true.
        String[] vn = bits[0].split("\\.");
        Log.debug("java version vn.length" + vn.length);
        int[] target = {1, 8, 0};
        int i;
        for (i = 0; i < vn.length; i++) {
            // Non-digits are dropped before parsing, so a segment like 0-ea reads as 0. A segment
            // with no digits, such as unknown, leaves an empty string, and parseInt throws.
            String num = stripAlpha(vn[i]);
            Log.debug("jvm version segment " + num);
            int v = Integer.parseInt(num);
            if (v < target[i]) {
                ret = false;
                break;
            }
            if (v > target[i]) {
                ret = true;
                break;
            }
        }
        // The update number is read only when every dotted segment equals 1.8.0 and no break
        // happened; a one-part version like 11 returns at the first segment, and 1.8.0 with no
        // underscore part is taken as unsupported.
        if (!ret && (i == vn.length) && (bits.length > 1)) {
            // cope with 1.8.0_101-b13
            String num = stripAlpha(bits[1]);
            // stripAlpha keeps every digit, so 101-b13 becomes 10113, which still passes the 101
            // test.
            int rno = Integer.parseInt(num);
            Log.debug("determining support for Lets Encrypt CA. JVM release="
                    + rno);
            ret = (rno >= 101);
            Log.debug("Lets encrypt " + (ret ? "supported" : "unsupported"));
        }
        return ret;
    }

    public static String getBaseUri() {
        String wsss = WSURI;
        // Without an override, the base is chosen by the JVM check and ends in finger= so that
        // mkURI can append the device fingerprint.
        if (wsss == null) {
            boolean lets = supportsletsencrypt();
            wsss = "wss://" + (lets ? "primary.example" : "fallback.example") + "/websocket/?finger=";
        }
        return wsss;
    }

    /**
     * Shows ownership in the status and adds no caller listener.
     */
    public static ThingDCSocket mkSocket(JksCertHolder c, SmallScreen ss) throws Exception {
        return mkSocket(c, ss, true);
    }

    /**
     * Adds no caller listener.
     */
    public static ThingDCSocket mkSocket(JksCertHolder c, SmallScreen ss, boolean ownedfile) throws Exception {
        return mkSocket(c, ss, ownedfile, null);
    }

    /**
     * The socket builds a SliceConnect wrapped in a SliceConnectJSON for each ICE connection. It
     * also wraps the listener it would normally use, so that onAss, when given, is told as well.
     */
    public static ThingDCSocket mkSocket(JksCertHolder c, SmallScreen ss, boolean ownedfile, AssociationListener onAss) throws Exception {
        ThingDCSocket socket = new ThingDCSocket(ss, c) {
            @Override
            public void onConnected(WebSocket websocket,
                    Map<String, List<String>> headers) {
                super.onConnected(websocket, headers);
            }

            @Override
            public IceConnectJSON mkIce(int port) throws Exception {
                IceConnectFace f = new SliceConnect(c, ss);
                IceConnectJSON ice = new SliceConnectJSON(f);
                return ice;
            }

            @Override
            protected void setOwned(boolean v) {
                // When certs live in the default place (no homeDir), ownership is shown in the
                // status; otherwise it is only logged.
                if (ownedfile) {
                    super.setOwned(v);
                } else {
                    Log.debug("Setting 'owned' to " + v);
                }
            }

            @Override
            public AssociationListener mkAssociationListener(IceConnectJSON ic) {
                // ice is null when the connection is not a SliceConnectJSON; an ICE-aware onAss
                // then gets the plain onAssociated.
                SliceConnectJSON ice = ((ic instanceof SliceConnectJSON) ? (SliceConnectJSON) ic : null);
                AssociationListener real = super.mkAssociationListener(ic);
                AssociationListener ret = new PermittedAssociationListener() {
                    @Override
                    public void onAssociated(Association a) {
                        // The socket's own listener always hears first, then onAss.
                        real.onAssociated(a);

                        if (onAss != null) {
                            if (onAss instanceof ICEAssociationListener && (ice != null)) {
                                ((ICEAssociationListener) onAss).onAssociated(a, ice);
                            } else {
                                onAss.onAssociated(a);
                            }
                        }
                    }

                    @Override
                    public void onDisAssociated(Association a) {
                        real.onDisAssociated(a);
                        if (onAss != null) {
                            onAss.onDisAssociated(a);
                        }

                    }

                    // Streams, the verified far certificate and the local certificate go only to
                    // the socket's own listener; the far fingerprint in setFarFinger also reaches
                    // onAss when it accepts one.
                    @Override
                    public void onDCEPStream(SCTPStream s, String label, int type)
                            throws Exception {
                        real.onDCEPStream(s, label, type);
                    }

                    @Override
                    public void onRawStream(SCTPStream s) {
                        real.onRawStream(s);
                    }

                    @Override
                    public void verifiedFarCert(TlsCertificate cs) {
                        if (real instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) real).verifiedFarCert(cs);
                        }
                    }

                    @Override
                    public void setCert(CertHolder cert) {
                        if (real instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) real).setCert(cert);
                        }
                    }

                    @Override
                    public void setFarFinger(String farFingerprint
                    ) {
                        if (real instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) real).setFarFinger(farFingerprint);
                        }
                        if (onAss instanceof PermittedAssociationListener) {
                            ((PermittedAssociationListener) onAss).setFarFinger(farFingerprint);
                        }
                    }
                };
                return ret;
            }
        };
        return socket;
    }

    /**
     * Same as the fuller connectOnce, with no caller listener.
     */
    public static void connectOnce(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, boolean remove) throws Exception {
        connectOnce(ss, mapper, homeDir, remove, null);

    }

    /**
     * Connects only if fid belongs to a friend or to the master recorded in the certificates. The
     * work runs on a new thread, so failures are logged rather than thrown to the caller.
     */
    public static void connectOnceToFriend(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, AssociationListener onAss, String fid) throws Exception {
        Runnable r = () -> {
            try {
                JksCertMaker c = new JksCertMaker(homeDir);

                String u = mkURI(c);

                ThingDCSocket socket = mkSocket(c, ss, homeDir == null, onAss);
                socket.setFunMapper(mapper);

                // fid is a hex string turned into colon-separated pairs for the certificate
                // checks, so a1b2c3 becomes a1:b2:c3. An odd last character is dropped. An empty
                // fid leaves nothing for substring to trim, so it throws and is logged.
                if (fid != null) {
                    StringBuffer cfid = new StringBuffer();
                    for (int i = 0; i < fid.length() / 2; i++) {
                        int j = i * 2;
                        String h = fid.substring(j, j + 2);

                        cfid.append(h);
                        cfid.append(":");
                    }
                    String lfid = cfid.substring(0, cfid.length() - 1);
                    Log.debug("Have request to call buddy : " + fid);
                    // The friend and master checks are independent, so a print that passes both
                    // calls connectTo twice; nothing is called when no master is stored.
                    if (c.hasMaster()) {
                        if (c.isAFriendPrint(lfid)) {
                            Log.debug("calling a friend " + fid);
                            socket.connectTo(fid);
                        } else {
                            Log.debug("not calling unfriend " + lfid);
                        }
                        if (c.isMaster(lfid)) {
                            Log.debug("calling master " + fid);
                            socket.connectTo(fid);
                        } else {
                            Log.debug("not calling unmaster " + lfid);
                        }
                    } else {
                        Log.debug("No master so not calling " + lfid);
                    }
                } else {
                    Log.debug("No buddy so not calling " + fid);
                }
                makeWs(u, socket);
            } catch (Exception ex) {
                Log.error("ConnectOnce failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();
    }

    /**
     * Unlike connectOnceToFriend, fid is passed to connectTo as given, with no certificate check.
     */
    public static void connectToPair(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, AssociationListener onAss, String fid) throws Exception {
        Runnable r = () -> {
            try {
                JksCertMaker c = new JksCertMaker(homeDir);
                String u = mkURI(c);
                ThingDCSocket socket = mkSocket(c, ss, homeDir == null, onAss);
                socket.setFunMapper(mapper);

                if (prefixUrl != null) {
                    socket.setPrefixUrl(prefixUrl);
                }
                if (fid != null) {
                    Log.debug("Have request to call pair : " + fid);
                    socket.connectTo(fid);
                } else {
                    Log.debug("No buddy so not calling " + fid);
                }
                makeWs(u, socket);
            } catch (Exception ex) {
                Log.error("connectAndProxy failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();

    }

    /**
     * Connect once to the server on a background thread. A websocket is made
     * that connects to the server.
     *
     * @param ss the UI we'd like to use
     * @param mapper how to map DCEP requests into actions in the application
     * @param homeDir where the certs are kept
     * @param remove erase any old masters.
     * @param onAss optional listener told about associations
     * @throws Exception 
     */
    public static void connectOnce(SmallScreen ss, BiFunction<String, SCTPStream, SCTPStreamListener> mapper, String homeDir, boolean remove, AssociationListener onAss) throws Exception {
        Runnable r = () -> {
            try {
                if (certMaker == null) {
                    certMaker = new JksCertMaker(homeDir);
                }
                // With remove set, the stored master certificate is removed before the URI and
                // socket are made.
                if (remove && certMaker.hasMaster()) {
                    TlsCertificate master = certMaker.getMasterCert();
                    certMaker.removeFriendCert("master", master);
                }

                String u = mkURI(certMaker);

                // A null homeDir means the certificates sit in the default place, and only then
                // does the socket show ownership in the status.
                ThingDCSocket socket = mkSocket(certMaker, ss, homeDir == null, onAss);
                if (prefixUrl != null) {
                    socket.setPrefixUrl(prefixUrl);
                }
                socket.setFunMapper(mapper);
                makeWs(u, socket);
            } catch (Exception ex) {
                Log.error("ConnectOnce failed " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        new Thread(r).start();
    }

    /**
     * Tries each display in turn: a SwingScreen unless headless, then EpdScreen, then
     * BoneSerialLCD, and a DummyScreen if all of these fail. Any Throwable from building or
     * initialising EpdScreen or BoneSerialLCD moves on to the next, while the Swing attempt is not
     * guarded.
     */
    public static SmallScreen mkScreen() {
        SmallScreen ss = null;
        if (!SwingScreen.headless()) {
            ss = new SwingScreen();
            ss.init();
        }

        if (ss == null) {
            try {
                ss = new EpdScreen();
                ss.init();
            } catch (Throwable uox) {
                ss = null;
            }
        }

        if (ss == null) {
            try {
                ss = new BoneSerialLCD();
                ss.init();
            } catch (Throwable uox) {
                ss = null;
            }
        }
        if (ss == null) {
            ss = new DummyScreen();
        }
        Log.debug("made screen of type " + ss.getClass().getName());
        return ss;
    }

    static String mkURI(CertHolder c) throws IOException {

        String baseuri = getBaseUri();
        // The fingerprint is appended directly after the base, with no separator added here.
        String myfinger = c.getPrint(false);

        String destUri = baseuri.concat(myfinger);
        return destUri;
    }

    protected static void checkLogo() {
        // A logo is set on Qart only when this system property is present.
        String logoname = System.getProperty("pi.pe.client.logo");
        if (logoname != null) {
            Qart.setLogo(logoname);
        }
    }

    /**
     * Keeps only the digits, in order: b13 gives 13, and a string with no digits gives an empty
     * string.
     */
    protected static String stripAlpha(String s) {
        StringBuffer ret = new StringBuffer();
        for (int p = 0; p < s.length(); p++) {
            char c = s.charAt(p);
            if (Character.isDigit(c)) {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * Starts the device: its screen, the logo, the rendezvous URI (system property
     * pi.pe.client.wsuri when set), the mux that video relays share (taking RTP on the local
     * port pi.pe.client.rtpport; pi.pe.client.mux alsa or iax, with pi.pe.client.iaxhost, picks
     * another kind) and one connection whose data channels are served by label; with
     * pi.pe.client.remove true the old owner is dropped first.
     * args[0], when given, is the directory the certificates are kept in.
     */
    public static void main(String[] args) throws Exception {
        Log.setLevel(Log.DEBUG);
        SmallScreen ss = mkScreen();
        checkLogo();
        WSURI = System.getProperty("pi.pe.client.wsuri", WSURI);
        // The mux takes RTP on port 5004 unless the property says otherwise.
        int port = Integer.getInteger("pi.pe.client.rtpport", 5004);
        String kind = System.getProperty("pi.pe.client.mux", "b2bua");
        // alsa and iax pick those muxes; any other value, the default b2bua included, gives
        // AVB2BUAMux.
        AbstractAVMux mux = kind.equals("alsa") ? new AlsaAVMux(port)
                : kind.equals("iax") ? new IAXAVMux(port, System.getProperty("pi.pe.client.iaxhost", "localhost"))
                : new AVB2BUAMux(port);
        // The mux starts listening before any connection, and every video relay subscribes to this
        // one instance.
        mux.startListening(false);
        // Labels are tested by prefix in this order, and the first match wins. A label matching
        // none, or whose endpoint constructor throws, maps to null. A gst label is also the name
        // of the program that gstH264 runs.
        BiFunction<String, SCTPStream, SCTPStreamListener> mapper = (label, s) -> {
            try {
                if (label.startsWith("opc:")) {
                    return new OpenPixelControlEndPoint(s, label, ss);
                }
                if (label.startsWith("http://")) {
                    return new HttpProxyEndpoint(s, label, ss);
                }
                if (label.startsWith("sumo")) {
                    return new Sumo(label, s, ss);
                }
                if (label.startsWith("gst")) {
                    return new gstH264(s, label, ss);
                }
                if (label.startsWith("video")) {
                    return new VideoRelayMux(s, label, ss, mux);
                }
                if (label.startsWith("consumer")) {
                    return new ConsumerAVMux(s, label, ss).getListener();
                }
            } catch (Exception x) {
                Log.warn("cant serve " + label + " " + x);
            }
            return null;
        };
        // With no argument, homeDir is null, which makes the socket show ownership in the status.
        connectOnce(ss, mapper, (args.length > 0) ? args[0] : null, Boolean.getBoolean("pi.pe.client.remove"));
    }

    public static JksCertMaker getCertMaker() {
        return certMaker;
    }

    /**
     * connectAsynchronously returns at once, and the socket, added as listener, receives the
     * connection events. Frames are capped at 4094 bytes, and connecting may take up to 50
     * seconds.
     */
    protected static void makeWs(String destUri, ThingDCSocket socket) throws URISyntaxException, IOException {
        WebSocketFactory factory = new WebSocketFactory();
        factory.setConnectionTimeout(50000);
        URI dcUri = new URI(destUri);
        WebSocket ws = factory.createSocket(dcUri);
        Log.debug("ws URI is : " + dcUri.toASCIIString());
        ws.addListener(socket);
        ws.setMaxPayloadSize(4094);
        ws.connectAsynchronously();
        Log.debug("Started Connect to : " + destUri);
    }
}
