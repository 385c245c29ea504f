/*
 * Stand-in for the rendezvous server that devices and peers meet on (the real one is the
 * maker's service). A client connects to /websocket/?finger=<hex>; each JSON text message is
 * passed to the client whose finger equals its "to", with "from" set to the sender's finger;
 * anything else is logged and dropped. Listens on loopback.
 */
package rendezvous;

import com.phono.srtplight.Log;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Rendezvous extends WebSocketServer {

    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public Rendezvous(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String res = handshake.getResourceDescriptor();
        int at = res.indexOf("finger=");
        if (!res.startsWith("/websocket/") || at < 0) {
            Log.warn("refused " + res);
            conn.close();
            return;
        }
        String finger = res.substring(at + 7).split("&")[0].toUpperCase();
        conn.setAttachment(finger);
        clients.put(finger, conn);
        Log.info("registered " + finger);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject m = Json.createReader(new StringReader(message)).readObject();
            WebSocket to = clients.get(m.getString("to").toUpperCase());
            if (to == null) {
                Log.warn("no one to take " + message);
            } else {
                to.send(Json.createObjectBuilder(m).add("from", (String) conn.getAttachment()).build().toString());
            }
        } catch (RuntimeException x) {
            Log.warn("dropped " + message + " " + x);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() != null) {
            clients.remove((String) conn.getAttachment(), conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.warn("rendezvous " + ex);
    }

    @Override
    public void onStart() {
        Log.info("rendezvous on " + getAddress());
    }

    public static void main(String[] args) {
        Log.setLevel(Log.INFO);
        new Rendezvous((args.length > 0) ? Integer.parseInt(args[0]) : 8080).start();
    }
}
