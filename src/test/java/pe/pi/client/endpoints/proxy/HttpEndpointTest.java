/*
 * Drives an HTTP endpoint against a loopback server and reads each JSON reply it records: the
 * resolved url, the status, the response headers and the body in base64. It also sends requests in
 * a row to a server that closes after each reply, and checks that a message without a command
 * yields an error.
 */
package pe.pi.client.endpoints.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pe.pi.client.ClosingServer;
import pe.pi.client.RecordingStream;

@Timeout(30)
public class HttpEndpointTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port; base ends in "/" and the endpoint joins each command path to
        // it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // echoes the method and the request body, or says hello
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // A GET with no body gets "hello", and a POST with "plain text" gets "POST:plain
            // text".
            String text = in.length > 0 ? ex.getRequestMethod() + ":" + new String(in, StandardCharsets.UTF_8) : "hello";
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Path", ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Takes the next message the endpoint sent on the recording stream and parses it as a JSON
     * object.
     */
    static JsonObject reply(RecordingStream s) throws Exception {
        return Json.createReader(new StringReader((String) s.next())).readObject();
    }

    static String body(JsonObject r) {
        // Reply bodies are base64 text, so they are decoded before any comparison.
        return new String(Base64.getDecoder().decode(r.getString("body")), StandardCharsets.UTF_8);
    }

    @Test
    void getsTwiceAndPostsOnOneEndpoint() throws Exception {
        RecordingStream s = new RecordingStream(base);
        HttpEndpoint end = new HttpEndpoint(s, s.getLabel());
        end.onMessage(s, "{\"command\":\"/x\",\"method\":\"GET\"}");
        JsonObject r = reply(s);
        // The command "/x" joined to a base that already ends in "/" gives base + "x", with a
        // single slash.
        assertEquals(base + "x", r.getString("url"));
        assertEquals(200, r.getInt("status"));
        // The handler adds X-Path, but the server's Headers class normalises names to a single
        // leading capital, so the key comes back as X-path.
        assertEquals("/x", r.getJsonObject("headers").getJsonArray("X-path").getString(0));
        assertEquals("hello", body(r));
        end.onMessage(s, "{\"command\":\"/y\",\"method\":\"POST\",\"body\":\"plain text\"}");
        r = reply(s);
        assertEquals("POST:plain text", body(r));
        end.close(s);
    }

    @Test
    void requestsInARowToAServerThatClosesAfterEachReply() throws Exception {
        try (ClosingServer closing = new ClosingServer()) {
            RecordingStream s = new RecordingStream(closing.base());
            HttpEndpoint end = new HttpEndpoint(s, s.getLabel());
            // Each of the four requests on one endpoint must get an answer, although the server
            // drops the connection after every reply.
            for (String m : new String[]{"GET", "GET", "POST", "GET"}) {
                String b = m.equals("POST") ? "plain text" : "";
                end.onMessage(s, "{\"command\":\"/x\",\"method\":\"" + m + "\",\"body\":\"" + b + "\"}");
                JsonObject r = reply(s);
                assertEquals(200, r.getInt("status"));
                assertEquals(b.isEmpty() ? "hello" : "POST:" + b, body(r));
            }
            // HEAD gets status 200 and an empty body.
            end.onMessage(s, "{\"command\":\"/x\",\"method\":\"HEAD\"}");
            JsonObject r = reply(s);
            assertEquals(200, r.getInt("status"));
            assertEquals("", body(r));
        }
    }

    @Test
    void noCommandIsAnError() throws Exception {
        RecordingStream s = new RecordingStream(base);
        new HttpEndpoint(s, s.getLabel()).onMessage(s, "{\"method\":\"GET\"}");
        assertTrue(reply(s).containsKey("error"));
    }
}
