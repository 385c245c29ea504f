/*
 * Serves JSON fetch requests from an SCTP stream by replaying them as HTTP requests to the one
 * plain-http host named in the stream's label. It answers with the status, headers and
 * base64-encoded body. onJsonMessage builds the full URL and hands off to readFully, which reuses
 * a single persistent connection and binds a new socket when that connection is closed or stale.
 * Each request runs through preProcess, execute and postProcess in that order. Cookies from
 * Set-Cookie replies and the last referrer are kept in fields across requests, and 3xx Location
 * headers are cut to paths where possible. main drives the endpoint against a logging dummy
 * stream, following 302 redirects.
 */
package pe.pi.client.endpoints.proxy;

import biz.source_code.base64Coder.Base64Coder;

import com.phono.srtplight.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPMessage;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.DataChunk;

public class HttpProxyEndpoint extends JsonEndpoint {
    // Fetches pages from the http host named in the stream label, using an
    // HttpCore processing pipeline, and returns them as JSON with a base64 body.
    private final String streamName;
    /**
     * onJsonMessage appends a URL that does not start with '/' to this stream's label.
     */
    private final SCTPStream stream;
    private SmallScreen lcd;
    /**
     * One connection, created unbound here. readFully binds it to a fresh socket whenever it is
     * not open or is stale, and closes it after a reply that asks for close or whose Location was
     * rewritten.
     */
    protected DefaultBHttpClientConnection conn;
    private HttpHost host;
    private HttpRequestExecutor httpexecutor;
    private HttpProcessor httpproc;
    private HttpCoreContext coreContext;
    private ConnectionReuseStrategy connStrategy;
    /**
     * Lives as long as the endpoint: each Set-Cookie seen on any reply is stored here, and every
     * stored cookie is sent on each later request.
     */
    private CookieStore cookies;
    /**
     * Last referrer a request supplied; it persists between requests and becomes the Referer
     * header of any request that lacks one.
     */
    protected String ref = null;

    public HttpProxyEndpoint(SCTPStream s, String lab) throws IOException {
        super(s);
        this.stream = s;
        if (lab.endsWith("/")) {
            lab = lab.substring(0, lab.length() - 1);
        }
        this.streamName = lab;
        Log.debug("Connected to : " + streamName);

        // When preProcess runs, these add Content-Length or Transfer-Encoding, Host, Connection
        // and User-Agent headers where absent. RequestExpectContinue(true) adds Expect:
        // 100-continue to an HTTP/1.1 request with a non-empty entity.
        this.httpproc = HttpProcessorBuilder.create()
                .add(new RequestContent())
                .add(new RequestTargetHost())
                .add(new RequestConnControl())
                .add(new RequestUserAgent("Test/1.1"))
                .add(new RequestExpectContinue(true)).build();

        this.httpexecutor = new HttpRequestExecutor();
        this.coreContext = HttpCoreContext.create();
        cookies = new BasicCookieStore();
        // label is proto://host[:port]
        String[] bits = lab.split(":");
        String proto = bits[0];
        Log.debug("Proto is " + proto);
        if (proto.equals("http")) {
            String hostn = bits[1].substring(2);
            int port = Integer.parseInt((bits.length > 2) ? bits[2] : "80");
            this.host = new HttpHost(hostn, port);
            this.coreContext.setTargetHost(host);
            // 8 KiB is the connection's buffer size; no socket is bound until the first request.
            this.conn = new DefaultBHttpClientConnection(8 * 1024);
            this.connStrategy = DefaultConnectionReuseStrategy.INSTANCE;

        } else {
            // Any protocol other than lowercase 'http', https included, is refused, so no endpoint
            // is built.
            throw new IOException("http only");
        }
    }

    public HttpProxyEndpoint(SCTPStream s, String lab, SmallScreen ss) throws IOException {
        this(s, lab);
        this.lcd = ss;
    }

    @Override
    public void close(SCTPStream s) {
        try {
            // A failure to close the HTTP connection is only logged, and the stream is still
            // closed by super.close.
            conn.close();
        } catch (IOException ex) {
            Log.error("Cant close" + streamName + " beacuse of " + ex.getMessage());
        }
        super.close(s);
    }

    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObjectBuilder ret = Json.createObjectBuilder();
        String tag = messj.getString("tag", "unknown");
        JsonObject request = messj.getJsonObject("request");
        if (request != null) {
            String url = request.getString("url", null);
            if (url != null) {
                try {
                    if (lcd != null) {
                        lcd.showMessage(url);
                    }
                    String method = request.getString("method", "GET");
                    // A 'body' that is a string wins; if it is absent or not a string, the
                    // 'formData' object is used instead, and readFully encodes the two
                    // differently.
                    Object body = request.getString("body", null);
                    if (body == null) {
                        body = request.getJsonObject("formData");
                    }
                    String furl = url.startsWith("/") ? (streamName + url) : (stream.getLabel() + url);
                    JsonObject headers = request.getJsonObject("headers");
                    // A request without 'referrer' keeps the previous one.
                    ref = request.getString("referrer", ref);

                    readFully(furl, method, headers, body, ret);
                } catch (IOException ex) {
                    Log.debug("exception :" + ex.getMessage());
                    ret.add("error", ex.getMessage());
                }
            } else {
                ret.add("error", "missing url");
            }
        } else {
            ret.add("error", "missing request");
        }
        ret.add("tag", tag);
        return ret.build();
    }

    /**
     * Fills job with url, status, headers and base64 body for a URL under streamName; a URL not
     * starting with streamName adds nothing. An HttpException closes the connection and is
     * reported as job's error. An IOException, a short body included, propagates to the caller.
     */
    void readFully(String hurl, String method, JsonObject headers, Object obody, JsonObjectBuilder job) throws IOException {
        Log.info("opening" + hurl + " for " + method + " body is "
                + ((obody == null) ? "null" : obody.getClass().getSimpleName()));
        if (hurl.startsWith(streamName)) {
            try {
                boolean closeMe = false;
                // Reconnects only when needed, so consecutive requests share one keep-alive
                // socket; close first releases any old socket before the new one is bound.
                if (!conn.isOpen() || conn.isStale()) {
                    conn.close();
                    Socket socket = new Socket(host.getHostName(), host.getPort());
                    conn.bind(socket);
                }
                // What remains of the URL after the host part is the request-target, e.g.
                // '/a?b=1'.
                String target = hurl.substring(streamName.length());
                BasicHttpEntityEnclosingRequest request
                        = new BasicHttpEntityEnclosingRequest(method, target);
                Log.info(">> Request URI: " + request.getRequestLine().getUri());
                if (headers != null) {
                    headers.entrySet().forEach((e) -> {
                        // Each header value must be a JSON string; any other type fails this cast.
                        String value = ((JsonString) e.getValue()).getString();
                        String key = e.getKey();
                        request.addHeader(key, value);
                        Log.debug("Added req header " + key + ":" + value);
                    });
                }
                if (cookies != null) {
                    cookies.getCookies().forEach((cookie) -> {
                        // Each stored cookie goes out as a separate name=value Cookie header.
                        request.addHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
                        Log.debug("Added req header " + cookie.toString());
                    });
                }

                // A null body is neither String nor JsonObject, so no entity is set.
                if (obody instanceof String) {
                    String body = (String) obody;
                    Log.info(">> Request String body: " + body);
                    if ((body != null) && (body.length() > 0)) {
                        HttpEntity postbody = null;
                        try {
                            // Base64 is tried first, and plain UTF-8 text is the fallback when
                            // decode throws. Text that happens to be valid base64, such as 'abcd',
                            // is sent as its 3 decoded bytes. Both kinds are labelled
                            // form-urlencoded.
                            byte[] bodyBytes = Base64Coder.decode(body);
                            postbody = new ByteArrayEntity(bodyBytes);
                            Log.info("post body is base64 encoded -  using byte entity");
                        } catch (IllegalArgumentException x) {
                            postbody = new StringEntity(body, "UTF-8");
                            Log.info("post body is not base64 encoded -  using String entity");
                            Log.info(" -> " + body);
                        }
                        request.setEntity(postbody);
                        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    }
                }
                // Runs after the caller's headers are added, so a caller's own Referer is never
                // doubled.
                if (request.getFirstHeader("Referer") == null && ref != null) {
                    request.addHeader("Referer", ref);
                    Log.debug("added magic referer header");
                }
                if (obody instanceof JsonObject) {
                    JsonObject jbody = (JsonObject) obody;
                    Log.info(">> Request Json body: ");
                    List<NameValuePair> params = new ArrayList<>();
                    // Non-string values are sent as their JSON text: 5 becomes '5', true becomes
                    // 'true', and a nested object its JSON.
                    jbody.forEach((k, v) -> {
                        String vs = (v.getValueType() == JsonValue.ValueType.STRING)
                        ? ((JsonString) v).getString()
                        :v.toString();
                        params.add(new BasicNameValuePair(k, vs));
                        Log.info(">> Request Json : " + k + " = " + vs);
                    });
                    request.setEntity(new UrlEncodedFormEntity(params));
                }
                // The order matters: preProcess adds the pipeline's headers before execute sends
                // the request, and postProcess runs the response interceptors. RequestContent
                // throws a ProtocolException, caught below as HttpException, if the caller already
                // supplied Content-Length or Transfer-Encoding.
                this.httpexecutor.preProcess(request, this.httpproc, this.coreContext);
                HttpResponse response = this.httpexecutor.execute(request, this.conn, this.coreContext);
                this.httpexecutor.postProcess(response, this.httpproc, this.coreContext);
                int status = response.getStatusLine().getStatusCode();
                Log.debug("status = " + status);
                Header[] hs = response.getAllHeaders();
                JsonObjectBuilder jh = Json.createObjectBuilder();
                Log.debug("Headers");
                // Each header becomes a one-element array under its name as the server spelled it;
                // a null value gives an empty array. Adding a name again replaces the earlier
                // entry, so of two Set-Cookie headers only the last appears in the JSON, although
                // setCookie stores both.
                for (Header h : hs) {
                    String k = h.getName();
                    if (k != null) {
                        JsonArrayBuilder va = Json.createArrayBuilder();
                        String v = h.getValue();
                        Log.debug(k + "=" + v);
                        if (v != null) {
                            if (k.equalsIgnoreCase("connection") && v.equalsIgnoreCase("close")) {
                                closeMe = true;
                            }
                            if (k.equalsIgnoreCase("Set-Cookie")) {
                                setCookie(v);
                            }
                            // special case location
                            String newLoc = locationChange(status, h);
                            if (newLoc != null) {
                                v = newLoc;
                                closeMe = true;
                            }
                            va.add(v);
                        }
                        jh.add(k, va);
                    }
                }
                // A reply to HEAD, and a 204 or 304, has no entity: an empty one stands in.
                HttpEntity re = (response.getEntity() != null) ? response.getEntity() : new ByteArrayEntity(new byte[0]);
                long lin = re.getContentLength();
                byte[] buff = new byte[0];

                // Three ways to read: chunked with a known length, a known length, or, with length
                // -1, everything until end of stream.
                if (lin >= 0) {
                    if (re.isChunked()) {
                        Log.debug("read chunked ");
                        DataInputStream is = new DataInputStream(re.getContent());
                        int got = 0;
                        int offs = 0;
                        byte[] tb = new byte[4096];
                        // Each read grows buff by copying: a 10000-byte body read in 4096-byte
                        // pieces makes buff 4096, then 8192, then 10000 bytes long.
                        do {
                            got = is.read(tb);
                            if (got > 0) {
                                byte[] nb = new byte[offs + got];
                                Log.debug("got chunk " + got);
                                System.arraycopy(buff, 0, nb, 0, offs);
                                System.arraycopy(tb, 0, nb, offs, got);
                                offs = nb.length;
                                buff = nb;
                            }
                        } while (got > 0);
                        Log.debug("final size chunk " + buff.length);
                    } else {
                        Log.debug("read " + lin);
                        DataInputStream is = new DataInputStream(re.getContent());
                        // A body that ends early fails with EOFException rather than returning
                        // truncated data; it propagates out to onJsonMessage.
                        buff = readStream(is, lin);
                        if (buff.length < lin) {
                            throw new EOFException("short body " + buff.length + " of " + lin);
                        }
                    }
                } else {
                    DataInputStream is = new DataInputStream(re.getContent());
                    buff = readStream(is, Long.MAX_VALUE);
                    // The whole body is logged only at a level above DEBUG.
                    if (Log.getLevel() > Log.DEBUG) {
                        Log.verb("Content is \n" + new String(buff));
                    }
                }

                job.add("url", hurl);
                job.add("status", status);
                job.add("headers", jh);
                // The body is always base64, whatever its type; an empty body becomes an empty
                // string.
                job.add("body", new String(Base64Coder.encode(buff)));
                Log.debug("Done sending " + hurl + " length = " + buff.length);
                // After a close, the next readFully binds a new socket.
                if (closeMe || !connStrategy.keepAlive(response, coreContext)) {
                    Log.debug("far end asked us to close...");
                    conn.close();
                }
            } catch (HttpException ex) {
                Log.error("Cant get" + hurl + " beacuse of " + ex.getMessage());
                if (Log.getLevel() >= Log.DEBUG) {
                    ex.printStackTrace();
                }
                conn.close();
                job.add("error", ex.getMessage());
            }
        }
    }

    /**
     * Demo loop: fetches url from the label's host through a dummy stream whose string sends are
     * only logged. It repeats with each 302 Location every second until follow returns null.
     */
    public static void main(String[] argv) {
        Log.setLevel(Log.VERB);
        String url = "login.html";
        if (argv.length > 0) {
            url = argv[0];
        }
        Log.debug("starting... ");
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
        Log.debug("made dummy stream... ");
        dummyStream.setLabel((argv.length > 1) ? argv[1] : "http://203.0.113.148:8181/");
        try {
            HttpProxyEndpoint httpEndP = new HttpProxyEndpoint(dummyStream, dummyStream.getLabel());
            Log.debug("made " + httpEndP.getClass().getSimpleName() + " endpoint stream... ");
            while (url != null) {

                JsonObject head = Json.createObjectBuilder()
                        .add("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
                        .add("Accept-Encoding", "gzip, deflate")
                        .add("Accept-Language", "en-US,en;q=0.9")
                        .add("Cache-Control", "no-cache")
                        .add("Connection", "keep-alive")
                        .add("DNT", "1")
                        .add("Host", "203.0.113.14")
                        .add("Pragma", "no-cache")
                        .add("Upgrade-Insecure-Requests", "1")
                        .add("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.44 Safari/537.36")
                        .build();
                JsonObject req = Json.createObjectBuilder()
                        .add("method", "GET")
                        .add("url", url)
                        .add("referrer", "/")
                        .add("headers", head)
                        .build();
                JsonObject jo = Json.createObjectBuilder().add("msg", "fetch")
                        .add("tag", "" + System.currentTimeMillis())
                        .add("request", req)
                        .build();
                Log.debug("sending command to http endpoint stream... ");
                JsonObject resp = httpEndP.onJsonMessage(jo);
                Log.debug(resp.toString());
                url = httpEndP.follow(resp);
                Thread.sleep(1000);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * Returns the first Location only for status 302, and null otherwise, which ends main's loop.
     * The key lookup is case-sensitive, so a header sent as 'location' is not followed. A reply
     * holding only an error has no status, so getInt throws and main's catch reports it.
     */
    protected String follow(JsonObject resp) {
        String ret = null;
        int status = resp.getInt("status");
        JsonObject headers = resp.getJsonObject("headers");
        if (status == 302 && headers != null) {
            JsonArray locs = headers.getJsonArray("Location");
            if (locs != null) {
                ret = locs.getJsonString(0).getString();
            }
        }
        Log.debug("follow to " + ret);
        return ret;
    }

    /**
     * Reads until max bytes or end of stream; each read asks for at most 4096 bytes or what is
     * left, which also keeps the int cast in range. For max 10000 the reads ask for 4096, 4096 and
     * 1808. A read returning 0 or -1 ends the loop, so the result can be shorter than max.
     */
    private static byte[] readStream(InputStream is, long max) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tb = new byte[4096];
        long left = max;
        while (left > 0) {
            int got = is.read(tb, 0, (int) Math.min(tb.length, left));
            if (got <= 0) {
                break;
            }
            bos.write(tb, 0, got);
            left -= got;
        }
        return bos.toByteArray();
    }

    private String locationChange(int status, Header h) {
        String ret = null;
        String k = h.getName();
        String v = h.getValue();
        if (status >= 300 && status < 400 && k != null && k.equalsIgnoreCase("location") && v != null) {
            try {
                URL locUrl = new URL(v);
                if (v.startsWith(_stream.getLabel())) {
                    ret = (locUrl.getQuery() == null) ? locUrl.getPath() : locUrl.getPath() + "?" + locUrl.getQuery();
                    Log.verb("loc now is = " + ret);
                } else {
                    Log.info("New Location so close conn");
                    Log.verb("loc = " + v + " lab =" + _stream.getLabel());
                    if (locUrl.getDefaultPort() == locUrl.getPort()) {
                        ret = (locUrl.getQuery() == null) ? locUrl.getPath() : locUrl.getPath() + "?" + locUrl.getQuery();
                        Log.verb("loc now is = " + ret);
                    } else {
                        ret = v;
                    }
                }
            } catch (MalformedURLException ex) {
                Log.error("Malformed new location " + v);
            }
        }
        return ret;
    }

    /**
     * Takes the first name=value pair, split at its first '=', so 'k=v=w;Path=/p' gives name 'k',
     * value 'v=w' and path '/p'. Of the attributes only path is applied; others, such as Expires
     * or HttpOnly, are dropped. A first part without '=' stores nothing. Adding to the
     * BasicCookieStore replaces a stored cookie with the same name and path.
     */
    protected void setCookie(String v) {

        BasicClientCookie cookie = null;
        String[] bits = v.split(";");
        if (bits.length > 0) {
            String kv = bits[0];
            String[] b2 = kv.split("=", 2);
            if (b2.length == 2) {
                cookie = new BasicClientCookie(b2[0], b2[1]);
            }
        }
        if (cookie != null) {
            for (int n = 1; n < bits.length; n++) {
                String[] kv = bits[n].split("=");
                if (kv.length == 2) {
                    switch (kv[0].toLowerCase()) {
                        case "path":
                            cookie.setPath(kv[1]);
                            break;
                    }
                }
            }
            Log.debug("Added cookie " + cookie.toString());
            cookies.addCookie(cookie);
        }
    }
}
