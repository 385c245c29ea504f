/*
 * Starts the whole device once through App.main, with its home, RTP port and rendezvous address
 * set through system properties. Peers then reach it through a local rendezvous server. The tests
 * run in a fixed order because they share the device and its owner state. The peer that connects
 * first becomes master and gets every channel kind; a friend then gets video relay and the H264
 * pipeline; a restart with remove drops the master; and App.main runs again for each other mux
 * kind. Unordered tests check calls to friends only and how the base URI is chosen.
 */
package pe.pi.client.small;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.phono.srtplight.Log;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import pe.pi.client.MediaPeer;
import pe.pi.client.Recorder;
import pe.pi.client.av.Pkt;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;
import rendezvous.Rendezvous;

/**
 * The device started by App.main, reached through the rendezvous stand-in by peers that
 * App.connectToPair starts.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AppTest {

    static Path tmp;
    static Rendezvous rendezvous;
    static String wsuri;
    static String device;
    static int rtpPort;

    /**
     * A peer: records that it is associated, and what its channels get.
     */
    static class Peer extends Recorder implements ICEAssociationListener {

        /**
         * Set on the connection's callback thread and read on the test thread, hence volatile.
         */
        volatile Association assoc;
        volatile SliceConnectJSON ice;

        Peer(String name) throws Exception {
            Path home = Files.createDirectories(tmp.resolve(name));
            // Each peer has its own home, and so its own certificate; it dials the device by the
            // device's print.
            App.connectToPair(new DummyScreen(), null, home.toString(), this, device);
        }

        SCTPStream open(String label) throws Exception {
            return open(assoc, label);
        }

        /**
         * Records "associated" as an event so that a test can wait for it with next().
         */
        public void onAssociated(Association a, SliceConnectJSON i) {
            ice = i;
            assoc = a;
            events.add("associated");
        }
    }

    @BeforeAll
    static void startDevice() throws Exception {
        tmp = Files.createTempDirectory("apptest");
        String home = Files.createDirectories(tmp.resolve("device")).toString();
        // Pointing user.home at a temporary directory keeps the device's key store out of the real
        // home.
        System.setProperty("user.home", home);
        int port;
        // Opening and closing both sockets finds a free TCP port for the rendezvous server and a
        // free UDP port for RTP input.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket()) {
            port = s.getLocalPort();
            rtpPort = d.getLocalPort();
        }
        System.setProperty("pi.pe.client.rtpport", "" + rtpPort);
        rendezvous = new Rendezvous(port);
        rendezvous.start();
        wsuri = "ws://127.0.0.1:" + port + "/websocket/?finger=";
        System.setProperty("pi.pe.client.wsuri", wsuri);
        App.main(new String[]{home});
        Log.setLevel(Log.WARN);
        // The cert maker exists only once the device is up, so this waits for it for up to 10 s.
        for (int i = 0; i < 100 && App.getCertMaker() == null; i++) {
            Thread.sleep(100);
        }
        // The plain print is what peers dial, and it is also what goes after finger= in the
        // rendezvous URI.
        device = App.getCertMaker().getPrint(false);
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        rendezvous.stop();
    }

    @Test
    @Order(1)
    void servesChannelsAndLetsInOnlyItsOwner() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("hi".getBytes());
            ex.close();
        });
        http.start();
        try (DatagramSocket led = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Peer owner = new Peer("owner");
            assertEquals("associated", owner.next());
            JksCertMaker ownerCert = new JksCertMaker(tmp.resolve("owner").toString());
            // The first peer's colon-form print is now recognised as the device's master.
            assertTrue(App.getCertMaker().isMaster(ownerCert.getPrint(true)));

            owner.open("video").close();
            owner.open("http://127.0.0.1:" + http.getAddress().getPort() + "/")
                    .send("{\"tag\":\"1\",\"request\":{\"url\":\"/x\",\"method\":\"GET\"}}");
            // The label is a URL, so the channel proxies the request; the reply carries the
            // server's text in its base64 body.
            assertTrue(((String) owner.next()).contains("\"body\":\"aGk=\""));

            owner.open("opc:127.0.0.1:" + led.getLocalPort()).send("{\"command\":\"paint\",\"pixels\":[1]}");
            led.setSoTimeout(10000);
            DatagramPacket dp = new DatagramPacket(new byte[10], 10);
            led.receive(dp);
            // 7 bytes: a 4-byte header and one 3-byte pixel.
            assertEquals(7, dp.getLength());
            assertEquals("{\"response\":\"ok\"}", owner.next());

            owner.open("nobody");
            // A label that names no endpoint is closed at once.
            assertEquals("closed nobody", owner.next());

            SCTPStream sumo = owner.open("sumo.mjpeg");
            byte[] jpeg = (byte[]) owner.next();
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
            sumo.close();

            Peer stranger = new Peer("stranger");
            // A peer that is neither master nor friend gets no association within 6 s, while the
            // owner still does.
            assertNull(stranger.events.poll(6, TimeUnit.SECONDS));
            assertEquals("associated", new Peer("owner").next());
        } finally {
            http.stop(0);
        }
    }

    @Test
    @Order(3)
    void startingWithRemoveDropsTheOwner() throws Exception {
        // Connecting again with remove set clears the master; after the pause, a peer that was
        // refused before is let in.
        App.connectOnce(new DummyScreen(), null, null, true);
        Thread.sleep(2000);
        assertFalse(App.getCertMaker().hasMaster());
        assertEquals("associated", new Peer("stranger").next());
    }

    @Test
    @Order(2)
    void relaysVideoAndRunsTheH264Pipeline() throws Exception {
        JksCertMaker friend = new JksCertMaker(Files.createDirectories(tmp.resolve("friend")).toString());
        App.getCertMaker().addFriendCert("friend", friend.getTlsCertificate());
        byte[] sps = {0x67, 1};
        MediaPeer.rtp(rtpPort, 1, 90, 0, sps);
        MediaPeer.rtp(rtpPort, 2, 90, 1, new byte[]{0x41, 2});
        Thread.sleep(500); // the mux holds the keyframe before anyone joins
        Peer peer = new Peer("friend");
        assertEquals("associated", peer.next());
        SCTPStream video = peer.open("video");
        video.send("{\"type\":\"upgrade\"}");
        JsonObject info = Json.createReader(new StringReader(peer.next(String.class))).readObject().getJsonObject("info");
        assertEquals("96", info.getString("vtype"));
        assertEquals("H264/90000", info.getString("codec"));
        MediaPeer m = new MediaPeer(peer.ice, 96);
        video.send("{\"type\":\"answer\",\"sdp\":{\"contents\":[{\"media\":{\"type\":\"video\"},\"direction\":\"recvonly\"}]}}");
        assertEquals("{\"type\":\"ok\"}", peer.next(String.class));
        // The new peer first gets the held SPS, then the slice at seq 2, and after that packets
        // sent live.
        assertArrayEquals(sps, m.next(Pkt.class).payload);
        assertEquals(2, m.next(Pkt.class).seqno);
        MediaPeer.rtp(rtpPort, 3, 180, 1, new byte[]{0x41, 3});
        assertEquals(3, m.next(Pkt.class).seqno);

        BlockingQueue<DatagramPacket> raw = new LinkedBlockingQueue<>();
        // Replaces the RTP callback so that raw datagrams from the pipeline can be read as they
        // arrive.
        peer.ice.getCDT().getTransport().getSelectedCandidatePair().onRTP = d -> raw.add(((RTCRtpPacket) d).data);
        SCTPStream gst = peer.open("gst.sh");
        gst.send("{\"type\":\"upgrade\"}");
        assertTrue(peer.next(String.class).contains("\"codec\":\"H264/90000\""));
        gst.send("{\"type\":\"answer\"}");
        assertEquals("{\"type\":\"ok\"}", peer.next(String.class));
        DatagramPacket dp;
        // Reads datagrams until one ends in "gst1"; if a 10 s poll returns null, the test fails.
        while (!new String((dp = raw.poll(10, TimeUnit.SECONDS)).getData(), 0, dp.getLength()).endsWith("gst1")) {
        }
        gst.close();

        peer.open("consumer");
        // On a consumer channel the device speaks first, with an upgrade message.
        assertTrue(peer.next(String.class).startsWith("{\"type\":\"upgrade\""));
    }

    @Test
    @Order(4)
    void startsWithEachMuxKind() throws Exception {
        for (String kind : new String[]{"alsa", "iax"}) {
            try (DatagramSocket d = new DatagramSocket()) {
                // Each run gets a fresh free UDP port, so a new mux does not clash with one
                // already bound.
                System.setProperty("pi.pe.client.rtpport", "" + d.getLocalPort());
            }
            System.setProperty("pi.pe.client.mux", kind);
            System.setProperty("pi.pe.client.iaxhost", "localhost");
            App.main(new String[0]);
        }
        // The log level is lowered again after the runs, as after the first start.
        Log.setLevel(Log.WARN);
    }

    /**
     * Connects a WebSocket to the rendezvous under the given print and queues every text message
     * sent to it.
     */
    static BlockingQueue<String> listen(String finger) throws Exception {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        WebSocket ws = new WebSocketFactory().createSocket(wsuri + finger);
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                q.add(text);
            }
        });
        ws.connect();
        return q;
    }

    @Test
    void callsOnlyItsFriends() throws Exception {
        String home = Files.createDirectories(tmp.resolve("other")).toString();
        JksCertMaker other = new JksCertMaker(home);
        JksCertMaker master = new JksCertMaker(Files.createDirectories(tmp.resolve("master")).toString());
        JksCertMaker stranger = new JksCertMaker(Files.createDirectories(tmp.resolve("nobody")).toString());
        // Only master is a friend of the calling device, so a call to the stranger must send
        // nothing within 3 s.
        other.addFriendCert("master", master.getTlsCertificate());
        BlockingQueue<String> m = listen(master.getPrint(false));
        BlockingQueue<String> s = listen(stranger.getPrint(false));
        App.connectOnceToFriend(new DummyScreen(), null, home, null, master.getPrint(false));
        App.connectOnceToFriend(new DummyScreen(), null, home, null, stranger.getPrint(false));
        assertTrue(m.poll(10, TimeUnit.SECONDS).contains("\"type\":\"offer\""));
        assertNull(s.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void baseUriFollowsTheJvmUnlessSet() {
        String jv = System.getProperty("java.version");
        String set = App.WSURI;
        try {
            App.WSURI = null;
            System.setProperty("java.version", "1.8.0_101-b13");
            // With WSURI unset, the base URI depends on java.version: update 101 of 1.8 and
            // version 17 pick one host, while update 60 and a 1.8 with no update pick the other.
            assertTrue(App.getBaseUri().startsWith("wss://primary.example/"));
            System.setProperty("java.version", "17.0.2");
            assertTrue(App.getBaseUri().startsWith("wss://primary.example/"));
            System.setProperty("java.version", "1.8.0_60");
            assertTrue(App.getBaseUri().startsWith("wss://fallback.example/"));
            System.setProperty("java.version", "1.8.0");
            assertTrue(App.getBaseUri().startsWith("wss://fallback.example/"));
            App.WSURI = set;
            // A WSURI that is set overrides the version check.
            assertEquals(wsuri, App.getBaseUri());
        } finally {
            System.setProperty("java.version", jv);
            // Both values are restored in finally because later tests and the running device read
            // them.
            App.WSURI = set;
        }
        assertInstanceOf(DummyScreen.class, App.mkScreen());
    }
}
