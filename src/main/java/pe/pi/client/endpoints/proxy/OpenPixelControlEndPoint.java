/*
 * Turns JSON paint commands from an SCTP stream into Open Pixel Control UDP datagrams sent to the
 * host and port in an 'opc:host:port' label. onJsonMessage copies the pixel colours and either
 * writes them at once on the caller's thread or schedules the write on a daemon Timer for the
 * requested time. writePixels builds each packet and sends it from one DatagramSocket, which close
 * releases. main sends one paint command through a logging dummy stream, and omain runs an endless
 * single-pixel chase.
 */
package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPMessage;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.DataChunk;

/**
 * Sends pixel colours to an Open Pixel Control server over UDP.
 */
public class OpenPixelControlEndPoint extends JsonEndpoint {

    /**
     * Set only by the one-argument constructor, after the delegated constructor returns.
     */
    SCTPStream _stream;
    private String _label;
    InetSocketAddress _toAdd;
    DatagramSocket _udp;
    /**
     * A daemon thread, so a pending scheduled paint does not keep the JVM alive on its own.
     */
    Timer tick = new Timer(true);

    public OpenPixelControlEndPoint(SCTPStream s) {
        this(s, s.getLabel());
        _stream = s;
    }

    /**
     * The SmallScreen argument is not kept.
     */
    public OpenPixelControlEndPoint(SCTPStream s, String label, SmallScreen lcd) {
        this(s, label);
    }

    public OpenPixelControlEndPoint(SCTPStream s, String label) {
        super(s);
        Log.debug(" new OPC ");
        _label = label;
        int port = 0;
        String[] bits = label.split(":");
        // The label must split into exactly three parts: 'opc:host:7890' gives host 'host' and
        // port 7890. Anything else throws IllegalArgumentException, as does a failure to open the
        // socket.
        if (bits.length == 3) {
            if (bits[0].equals("opc")) {
                port = Integer.parseInt(bits[2]);
                _toAdd = new InetSocketAddress(bits[1], port);
            } else {
                throw new IllegalArgumentException("Wrong format for label - expected opc: ");
            }
        } else {
            throw new IllegalArgumentException("Wrong format for label");
        }
        try {
            _udp = new DatagramSocket();
        } catch (SocketException ex) {
            throw new IllegalArgumentException("Socket problem " + ex.getMessage());
        }
        Log.debug(" new OPC sending to " + _toAdd.toString() + " on " + _udp.toString());
    }

    @Override
    public void close(SCTPStream s) {
        _udp.close();
        super.close(s);
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        Log.debug("opc got message");
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        String command = jo.getString("command", "none");
        // 'at' is a string of epoch milliseconds. A numeric JSON value is not a string, so the
        // default '0' applies and the paint is immediate; a non-numeric string makes parseLong
        // throw.
        String whenS = jo.getString("at", "0");
        long when = Long.parseLong(whenS);
        Log.debug("opc command =" + command + " at " + when);
        switch (command) {
            case "paint":
                JsonArray pixels = jo.getJsonArray("pixels");
                Log.debug("opc pixelcount is  =" + pixels.size());
                // Each entry is a 0xRRGGBB integer; the array is filled before the task captures
                // it.
                int[] colours = new int[pixels.size()];
                for (int i = 0; i < colours.length; i++) {
                    colours[i] = pixels.getInt(i);
                }
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            writePixels(colours);
                        } catch (IOException ex) {
                            Log.debug("problem with pixels" + ex.getMessage());
                        }
                    }
                };
                // A time in the future is scheduled on tick; now or a past time runs the task
                // directly on this thread.
                if (when > System.currentTimeMillis()) {
                    Date whenDate = new Date(when);
                    tick.schedule(task, whenDate);
                } else {
                    task.run();
                }
                resp = "ok";
                break;
        }
        ret.add("response", resp);
        return ret.build();
    }

    public static void main(String[] args) {
        Log.setLevel(Log.VERB);

        String lab = (args.length > 0) ? args[0] : "opc:203.0.113.124:7890";
        int R = 0xff0000;
        int G = 0x00ff00;
        int B = 0x0000ff;
        StringBuffer message = new StringBuffer("{\"command\":\"paint\",\"pixels\":[");
        // Colour follows i % 6: 0 to 2 red, 3 to 4 green, 5 blue, so the 90 pixels repeat red,
        // red, red, green, green, blue 15 times.
        for (int i = 0; i < 90; i++) {
            int r = i % 6;
            int c = 0;
            switch (r) {
                case 0:
                case 1:
                case 2:
                    c = R;
                    break;
                case 3:
                case 4:
                    c = G;
                    break;
                case 5:
                    c = B;
                    break;
            }
            message.append("" + c);
            if (i < 89) {
                message.append(",");
            }
        }
        message.append("]}");

        SCTPStream dummyStream = new SCTPStream(null, 100) {
            @Override
            public void send(String message) throws Exception {
                Log.debug("Sending -> " + message);
            }

            @Override
            public void deliverMessage(SCTPMessage message
            ) {
            }

            @Override
            public void send(byte[] message
            ) throws Exception {
            }

            @Override
            public void delivered(DataChunk d
            ) {
            }
        };
        OpenPixelControlEndPoint opc = new OpenPixelControlEndPoint(dummyStream, lab);

        opc.onMessage(dummyStream, message.toString());

        try {
            // Keeps the process alive for ten seconds, since the timer thread alone would not.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
    }

    public static void omain(String[] args) {
        Log.setLevel(Log.VERB);
        int[] shades = new int[]{0xffffff, 0xff0000, 0x00ff00, 0x0000ff};
        String cmd = "opc:203.0.113.124:7890";
        int leds = 90;
        long sleep = 20;
        if (args.length >= 1) {
            cmd = args[0];
        }
        if (args.length >= 2) {
            sleep = Integer.parseInt(args[1]);
        }
        if (args.length >= 3) {
            leds = Integer.parseInt(args[2]);
        }

        OpenPixelControlEndPoint opc = new OpenPixelControlEndPoint(null, cmd);
        // Lights one pixel at a time in each shade with all others black, pausing sleep ms between
        // frames, and never stops.
        while (true) {
            for (int shade : shades) {
                Log.debug("shade = " + Integer.toHexString(shade));
                for (int i = 0; i < leds; i++) {
                    try {
                        Log.debug("pixel = " + i);
                        int[] colours = new int[leds];
                        colours[i] = shade;
                        opc.writePixels(colours);
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                        }
                    } catch (IOException ex) {
                        Log.error("Io exception ");
                        ex.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Packs an Open Pixel Control message: byte 0 is channel 0, byte 1 is command 0 (set pixel
     * colours), and bytes 2 and 3 hold the big-endian data length, followed by three bytes per
     * pixel. For 90 pixels, capacity is 274 and the length is 270, sent as 0x01 0x0E.
     */
    private void writePixels(int[] colours) throws IOException {
        int capacity = 4 + (3 * colours.length);
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        // The cast keeps the low 16 bits, so lengths up to 65535, that is 21845 pixels, still go
        // out as the right unsigned bytes.
        short body_len = (short) (capacity - 4);
        buffer.put(0, (byte) 0);
        buffer.put(1, (byte) 0);
        buffer.putShort(2, body_len);
        int offs = 4;
        for (int colour : colours) {
            // 0x123456 becomes bytes 0x12, 0x34 and 0x56; any bits above the low 24 are dropped.
            buffer.put(offs++, (byte) ((colour & 0xff0000) >> 16));
            buffer.put(offs++, (byte) ((colour & 0x00ff00) >> 8));
            buffer.put(offs++, (byte) ((colour & 0x0000ff)));
        }
        byte[] opcMess = buffer.array();
        DatagramPacket dgp = new DatagramPacket(opcMess, 0, opcMess.length, _toAdd);
        _udp.send(dgp);
    }
}
