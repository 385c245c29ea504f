/*
 * Launches an external program for a data channel and forwards the UDP datagrams it sends locally
 * back over the session's transport. An "upgrade" message builds the offer, derives two hex keys
 * from the session's crypto properties, binds a local UDP socket and starts the program on a
 * low-priority thread. An "answer" message then starts the listener thread, whose run loop
 * forwards every datagram to slice.getCDT(). setICE has to provide slice before either message,
 * and "upgrade" has to come before "answer" because mkRelay creates the socket and thread. close
 * stops the process, the loop and the socket.
 */
package pe.pi.client.endpoints.rtmedia;

import biz.source_code.base64Coder.Base64Coder;

import com.ipseorama.slice.ORTC.RTCIceCandidatePair;
import com.ipseorama.slice.ORTC.RTCIceTransport;
import com.phono.srtplight.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.ThingDCSocket;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.Packet;

public class gstH264 extends JsonEndpoint implements NeedsICE, Runnable {

    int vtype = 96;
    SliceConnectJSON slice;
    byte[] msid = new byte[10];
    byte[] appdata = new byte[10];
    long csrc;
    /**
     * Static and bumped by 4 for each instance, so ports differ across instances: the first gets
     * id 14 and port 9014, the next gets 18 and 9018.
     */
    static int id = 10;
    private final String label;
    Process proc;
    private Exception _lastx;
    private DatagramSocket ds;
    private int localPort;
    /**
     * Volatile: run loops while this is non-null, and close clears it.
     */
    volatile Thread listen;

    public gstH264(SCTPStream s, String lab, SmallScreen lcd) throws Exception {
        super(s);
        Log.debug("gstH264 init");
        id += 4;
        localPort = 9000 + id;
        SecureRandom r = new SecureRandom();
        r.nextBytes(msid);
        r.nextBytes(appdata);
        csrc = Math.abs(r.nextInt());
        label = lab;
    }

    @Override
    public void run() {
        // Datagrams longer than 1500 bytes are cut to fit this buffer.
        byte[] data = new byte[1500];
        DatagramPacket dp = new DatagramPacket(data, data.length);
        Log.debug("Max Datagram size " + data.length);
        Log.debug("address is  " + ds.getLocalSocketAddress().toString());

        while (listen != null) {
            try {
                Log.verb("udp loop");
                // receive gives up after the 1000 ms timeout set in mkRelay; the timeout exception
                // is caught below, so the loop rechecks listen at least once a second.
                ds.receive(dp);
                Log.verb("forwarding " + dp.getLength());
                slice.getCDT().send(dp.getData(), dp.getOffset(), dp.getLength());
            } catch (Exception x) {
                Log.error(getClass().getSimpleName() + " " + x.toString());
                // Any failure, the timeouts included, is logged and kept in _lastx, and the loop
                // carries on.
                _lastx = x;
            }
        }
    }

    String mkRelay() throws Exception {
        // retrive stuff from ICEstream
        Properties[] cprops = flipProps(slice.extractCryptoProps());
        String[] keys = new String[2];
        // split
        for (int n = 0; n < cprops.length; n++) {
            String kb64 = cprops[n].getProperty("key-params");
            String[] kb64a = kb64.split(":");
            byte[] keyb = Base64Coder.decode(kb64a[1]);
            keys[n] = ThingDCSocket.getHex(keyb);
        }
        // setup returner....
        ds = new DatagramSocket(localPort);
        ds.setSoTimeout(1000);
        listen = new Thread(this);
        listen.setPriority(Thread.MAX_PRIORITY);
        listen.setName("GST" + id);
        RTCIceTransport tr = slice.getCDT().getTransport();
        RTCIceCandidatePair cp = tr.getSelectedCandidatePair();
        cp.getRemote();
        // CSRC RTP/AVP PT  CRYPTOKEy CRYPTOKEY-S HOST PORT
        String command = localProgram(label) + " " + csrc + " " + vtype + " " + keys[0] + " " + keys[1] + " 127.0.0.1 " + localPort;
        Log.debug("command is " + command);
        return command;
    }

    private static String localProgram(String name) {
        // The label names a program in the working directory. It is resolved against that
        // directory and rejected if it leads outside it, is the directory itself or holds
        // whitespace. For example, gst-h264 becomes ./gst-h264, while ../gst is refused.
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path exe = base.resolve(name).normalize();
        if (!exe.startsWith(base) || exe.equals(base) || name.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("invalid program name " + name);
        }
        return "./" + name;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {

        JsonObject ret = null;
        Log.debug("inbound ->" + messj.toString());
        String type = messj.getString("type");
        if (type.equalsIgnoreCase("upgrade")) {
            try {
                // The offer is built before mkRelay, so a failure in mkRelay replaces it with the
                // exception reply and no process is started.
                ret = mkvideoComponent(slice);

                String command = mkRelay();
                if (command != null) {
                    Log.warn("command is :" + command);
                    startProc(command);
                }

            } catch (Exception ex) {
                ret = Json.createObjectBuilder()
                        .add("type", "exception")
                        .build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        if (type.equalsIgnoreCase("answer")) {
            Log.debug("got answer now starting RTP");
            try {
                // Without a prior upgrade listen is null, and a second answer restarts an already
                // started thread; both throw and get the exception reply.
                listen.start();
                ret = Json.createObjectBuilder()
                        .add("type", "ok")
                        .build();

            } catch (Exception ex) {
                ret = Json.createObjectBuilder()
                        .add("type", "exception")
                        .build();
                Log.error(ex.toString());
                ex.printStackTrace();
            }
        }
        // Messages of any other type get null.
        return ret;
    }

    @Override
    public void close(SCTPStream aThis) {
        if (proc != null && proc.isAlive()) {
            proc.destroy();
            proc = null;
        }

        // Clearing listen and closing ds make the run loop exit; the close also ends a blocked
        // receive.
        listen = null;
        if (ds != null) {
            ds.close();
        }
    }

    void startProc(String command) {
        Log.debug("Pipe rtp");
        Thread excer = new Thread("pipe-" + label) {
            @Override
            public void run() {
                try {
                    Log.debug("Building rtp process ");
                    Runtime rt = Runtime.getRuntime();

                    // The exec runs on its own thread, so onJsonMessage returns at once; waitFor
                    // then holds this thread until the program exits.
                    proc = rt.exec(command);
                    Log.debug("video reader execed ");
                    // Both output streams are drained on their own threads so that the program
                    // does not stall on a full pipe.
                    mkGulp(proc.getErrorStream(), "E");
                    mkGulp(proc.getInputStream(), "O");
                    int exitVal = proc.waitFor();
                    Log.debug("Process exitValue: " + exitVal);
                } catch (Throwable ex) {
                    Log.error(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
            }
        };
        excer.setPriority(Thread.MIN_PRIORITY);
        excer.start();
    }

    private JsonObject mkvideoComponent(SliceConnectJSON slice) {
        String msidS = Packet.getHex(msid);
        String appdataS = Packet.getHex(appdata);

        // The far fingerprint is only logged; the offer does not carry it.
        String farPrint = slice.getFarFingerprint().replaceAll(":", "");
        Log.debug("farprint is " + farPrint);
        JsonObject offer = Json.createObjectBuilder()
                .add("type", "offer")
                .add("info",
                        Json.createObjectBuilder()
                                .add("msid", msidS)
                                .add("datamid", slice._mid)
                                .add("vtype", "" + vtype)
                                .add("codec", "H264/90000")
                                .add("appdata", appdataS)
                                .add("csrc", "" + csrc)
                ).build();
        return offer;
    }

    /**
     * Logs each line of the stream with the given tag until end of stream.
     */
    private void mkGulp(InputStream st, String let) {
        Log.debug("make gulp " + let);
        Thread consume = new Thread() {
            @Override
            public void run() {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(st))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        Log.debug("gulp " + let + "->" + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.warn("gulp error" + e.getMessage());
                }
            }
        };
        consume.setName("gulp" + let);
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }

    /**
     * In the DTLS client role the two property sets keep their order; otherwise they are swapped,
     * so the order of keys in the command follows the role.
     */
    protected Properties[] flipProps(Properties[] cprops) {
        boolean client = slice.getMice().getDtlsClientRole();
        Properties[] svp = {cprops[1], cprops[0]};
        return client ? cprops : svp;
    }

    @Override
    public void setICE(SliceConnectJSON ice) {
        slice = ice;
    }
}
