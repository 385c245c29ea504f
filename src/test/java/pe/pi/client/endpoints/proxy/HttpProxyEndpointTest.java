/*
 * Drives a fetch-style proxy endpoint against a loopback server that logs, per path, the X-Test
 * header, the Cookie header and the body it received. Each request carries a tag that the reply
 * echoes. The tests check header forwarding, a cookie kept from one request to the next, form
 * encoding, redirects handed back rather than followed, and requests in a row to a server that
 * closes after each reply.
 */
package pe.pi.client.endpoints.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pe.pi.client.ClosingServer;
import pe.pi.client.RecordingStream;

@Timeout(30)
public class HttpProxyEndpointTest {

    static HttpServer server;
    static String base;
    /**
     * Filled on the server's threads and read on the test thread; each entry is
     * "X-Test|Cookie|body", with null for a missing header.
     */
    static final Map<String, String> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            seen.put(path, ex.getRequestHeaders().getFirst("X-Test") + "|" + cookie + "|"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/login")) {
                // This cookie is what the later form request must carry.
                ex.getResponseHeaders().add("Set-Cookie", "sid=eyJ4IjoxfQ==; Path=/");
            }
            if (path.equals("/go")) {
                ex.getResponseHeaders().add("Location", base + "landing?a=1");
                // A length of -1 sends the 302 with no body.
                ex.sendResponseHeaders(302, -1);
            } else {
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("ok".getBytes());
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static JsonObject fetch(HttpProxyEndpoint end, RecordingStream s, String request) throws Exception {
        // Wraps the request fragment in an object tagged t1; an empty fragment gives {"tag":"t1"}
        // with no request at all.
        end.onMessage(s, "{\"tag\":\"t1\"" + request + "}");
        return Json.createReader(new StringReader((String) s.next())).readObject();
    }

    @Test
    void headersCookiesFormsAndRedirects() throws Exception {
        RecordingStream s = new RecordingStream(base);
        HttpProxyEndpoint end = new HttpProxyEndpoint(s, s.getLabel());
        JsonObject r = fetch(end, s, ",\"request\":{\"url\":\"/login\",\"method\":\"GET\",\"headers\":{\"X-Test\":\"yes\"},\"referrer\":\"/\"}");
        assertEquals("t1", r.getString("tag"));
        assertEquals(200, r.getInt("status"));
        // The header is passed through, and no cookie exists yet.
        assertEquals("yes|null|", seen.get("/login"));

        fetch(end, s, ",\"request\":{\"url\":\"form\",\"method\":\"POST\",\"formData\":{\"a\":\"1\",\"b\":\"x y\"}}");
        // The relative url "form" reaches /form and carries the cookie set by /login; the form is
        // url-encoded, so the space in "x y" becomes "+".
        assertEquals("null|sid=eyJ4IjoxfQ==|a=1&b=x+y", seen.get("/form"));

        r = fetch(end, s, ",\"request\":{\"url\":\"/go\",\"method\":\"GET\"}");
        assertEquals(302, r.getInt("status"));
        // The 302 comes back as the reply itself, and the server's absolute Location is reported
        // as the path "/landing?a=1".
        assertEquals("/landing?a=1", r.getJsonObject("headers").getJsonArray("Location").getString(0));
    }

    @Test
    void requestsInARowToAServerThatClosesAfterEachReply() throws Exception {
        try (ClosingServer closing = new ClosingServer()) {
            RecordingStream s = new RecordingStream(closing.base());
            HttpProxyEndpoint end = new HttpProxyEndpoint(s, s.getLabel());
            for (String m : new String[]{"GET", "GET", "POST", "GET"}) {
                String b = m.equals("POST") ? "plain text" : "";
                JsonObject r = fetch(end, s, ",\"request\":{\"url\":\"/x\",\"method\":\"" + m + "\",\"body\":\"" + b + "\"}");
                assertEquals(200, r.getInt("status"));
                // The closing server gives the same answers as the echo server in
                // HttpEndpointTest, so that test's decoder is reused.
                assertEquals(b.isEmpty() ? "hello" : "POST:" + b, HttpEndpointTest.body(r));
            }
            JsonObject r = fetch(end, s, ",\"request\":{\"url\":\"/x\",\"method\":\"HEAD\"}");
            assertEquals(200, r.getInt("status"));
            assertEquals("", HttpEndpointTest.body(r));
        }
    }

    @Test
    void noRequestIsAnError() throws Exception {
        RecordingStream s = new RecordingStream(base);
        JsonObject r = fetch(new HttpProxyEndpoint(s, s.getLabel()), s, "");
        assertTrue(r.containsKey("error"));
    }
}
