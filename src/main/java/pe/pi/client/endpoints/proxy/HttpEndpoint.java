/*
 * Turns JSON commands from an SCTP stream into HTTP requests to the one host named by the stream
 * label, and answers with the status, headers and Base64 body as JSON. The constructor parses the
 * label into host and port and builds the request pipeline. onJsonMessage reads the command and
 * hands the work to readFully, which sends the request on a single reused connection and adds the
 * result to the reply builder. The connection, executor, processor and context are shared across
 * every command, so commands on one endpoint run over one socket.
 */
package pe.pi.client.endpoints.proxy;

import biz.source_code.base64Coder.Base64Coder;

import com.phono.srtplight.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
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

/**
 * This class sends and receives JSON messages down an SCTPStream.
 *
 */
public class HttpEndpoint extends JsonEndpoint {

    /**
     * The label without its trailing slash. Every command path is appended to it, and it is
     * stripped off again to form the request target.
     */
    private final String streamName;
    private final SCTPStream stream;
    private SmallScreen lcd;
    /**
     * Created unbound. readFully binds it to a socket before the first request and again whenever
     * the connection has been closed or is stale.
     */
    private DefaultBHttpClientConnection conn;
    private HttpHost host;
    private HttpRequestExecutor httpexecutor;
    /**
     * Request interceptors that add the body length or chunk headers, Host, Connection, a fixed
     * User-Agent, and Expect: 100-continue for requests with a body.
     */
    private HttpProcessor httpproc;
    /**
     * Context shared by all requests; it carries the target host set in the constructor.
     */
    private HttpCoreContext coreContext;
    private ConnectionReuseStrategy connStrategy;

    public HttpEndpoint(SCTPStream s, String lab) throws IOException {
        super(s);
        stream = s;
        if (lab.endsWith("/")) {
            lab = lab.substring(0, lab.length() - 1);
        }
        streamName = lab;
        Log.debug("Connected to : " + streamName);
        httpproc = HttpProcessorBuilder.create().add(new RequestContent())
                .add(new RequestTargetHost())
                .add(new RequestConnControl())
                .add(new RequestUserAgent("Test/1.1"))
                .add(new RequestExpectContinue(true)).build();

        httpexecutor = new HttpRequestExecutor();

        coreContext = HttpCoreContext.create();
        String[] bits = lab.split(":");
        String proto = bits[0];
        Log.debug("Proto is " + proto);
        if (!proto.equals("http")) {
            throw new IOException("http only");
        }
        String hostn = bits[1].substring(2);
        int port = Integer.parseInt((bits.length > 2) ? bits[2] : "80");
        host = new HttpHost(hostn, port);
        coreContext.setTargetHost(host);

        // The 8192-byte argument is the connection's buffer size, and no socket is opened here.
        conn = new DefaultBHttpClientConnection(8 * 1024);
        connStrategy = DefaultConnectionReuseStrategy.INSTANCE;
    }

    public HttpEndpoint(SCTPStream s, String lab, SmallScreen ss) throws IOException {
        this(s, lab);
        lcd = ss;
    }

    /**
     * Closing the connection before super.close frees the socket even when no request is pending.
     */
    @Override
    public void close(SCTPStream s) {

        try {
            conn.close();
        } catch (IOException ex) {
            Log.error("Cant close" + streamName + " beacuse of " + ex.getMessage());
        }
        super.close(s);

    }

    /**
     * The command is always echoed back. The reply also has either an "error" entry or the url,
     * status, headers and body fields. On an HttpException the connection is closed.
     */
    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObjectBuilder ret = Json.createObjectBuilder();
        // The command is a path appended to the label, such as "/login.html". The method defaults
        // to GET, and an absent body means no entity.
        String url = messj.getString("command", null);
        if (url != null) {
            try {
                if (lcd != null) {
                    lcd.showMessage(url);
                }
                ret.add("command", url);
                String method = messj.getString("method", "GET");
                String body = messj.getString("body", null);
                String furl = streamName + url;
                readFully(furl, method, body, ret);

            } catch (IOException ex) {
                Log.debug("exception :" + ex.getMessage());
                ret.add("error", (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
            }
        } else {
            ret.add("error", "missing URL");
        }
        return ret.build();
    }

    /**
     * One connection is reused across commands while the server keeps it: it is closed after a
     * reply the reuse strategy won't keep, and a new socket is bound when it is closed or stale.
     * The call returns nothing unless hurl begins with streamName.
     */
    void readFully(String hurl, String method, String body, JsonObjectBuilder job) throws IOException {
        Log.info("opening" + hurl + " for " + method + " body is " + ((body == null) ? "null" : body.length()));
        // URLs built by onJsonMessage always begin with streamName, so this check passes for them.
        if (hurl.startsWith(streamName)) {
            try {
                if (!conn.isOpen() || conn.isStale()) {
                    conn.close();
                    Socket socket = new Socket(host.getHostName(), host.getPort());
                    conn.bind(socket);
                }
                String target = hurl.substring(streamName.length());
                BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, target);
                Log.info(">> Request URI: " + request.getRequestLine().getUri());
                // The body is first tried as Base64 and sent as raw bytes. Text that is not valid
                // Base64 is sent as a UTF-8 string instead, and an empty body sends no entity.
                if ((body != null) && (body.length() > 0)) {
                    HttpEntity postbody = null;
                    try {
                        byte bodyBytes[] = Base64Coder.decode(body);
                        postbody = new ByteArrayEntity(bodyBytes);
                        Log.info("post body is base64 encoded -  using byte entity");
                    } catch (IllegalArgumentException x) {
                        postbody = new StringEntity(body, "UTF-8");
                        Log.info("post body is not base64 encoded -  using String entity");
                        Log.info(" -> " + body);
                    }
                    request.setEntity(postbody);
                }

                // preProcess adds the interceptor headers, execute writes the request and reads
                // the reply on conn, and postProcess runs any response interceptors, so these
                // calls must stay in this order.
                httpexecutor.preProcess(request, httpproc, coreContext);
                HttpResponse response = httpexecutor.execute(request, conn, coreContext);
                httpexecutor.postProcess(response, httpproc, coreContext);

                int status = response.getStatusLine().getStatusCode();
                Log.verb("status = " + status);
                // Each header name maps to a one-element array. The JSON-P builder replaces an
                // earlier value when a name is added again, so a repeated header keeps only its
                // last value.
                Header[] hs = response.getAllHeaders();
                JsonObjectBuilder jh = Json.createObjectBuilder();
                Log.verb("Headers");
                for (Header h : hs) {
                    String k = h.getName();
                    if (k != null) {
                        Log.verb("k =" + k);
                        JsonArrayBuilder va = Json.createArrayBuilder();
                        String v = h.getValue();
                        if (v != null) {
                            va.add(v);
                        }
                        jh.add(k, va);
                    }
                }
                // A reply to HEAD, and a 204 or 304, has no entity: an empty one stands in.
                HttpEntity re = (response.getEntity() != null) ? response.getEntity() : new ByteArrayEntity(new byte[0]);
                // The content length is cast to int. An unknown length is -1, and a non-chunked
                // reply with that length keeps an empty body.
                int lin = (int) re.getContentLength();
                byte buff[] = new byte[0]; //default to zero length

                // chunked entities report an unknown (negative) length
                if (lin >= 0 || re.isChunked()) {
                    if (re.isChunked()) {
                        Log.debug("read chunked ");
                        DataInputStream is = new DataInputStream(re.getContent());
                        int got = 0, offs = 0;
                        byte[] tb = new byte[4096];
                        // Reads until end of stream, copying into a larger array each time.
                        // Example: reads of 4096 and 1000 bytes give a 5096-byte body.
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
                        buff = new byte[lin];
                        Log.debug("read " + lin);
                        DataInputStream is = new DataInputStream(re.getContent());
                        // Blocks until exactly lin bytes are read, and throws an EOFException,
                        // passed up as an IOException, if the stream ends sooner.
                        is.readFully(buff);
                    }
                }

                job.add("url", hurl);
                job.add("status", status);
                job.add("headers", jh);
                // The body is always Base64 text, so binary replies survive the JSON transport.
                job.add("body", new String(Base64Coder.encode(buff)));
                Log.debug("Done sending " + hurl + " length = " + buff.length);
                // If the server will not keep the connection, it is closed here so that the next
                // call opens a fresh socket.
                if (!connStrategy.keepAlive(response, coreContext)) {
                    conn.close();
                }
            } catch (HttpException ex) {
                Log.error("Cant get" + hurl + " beacuse of " + ex.getMessage());
                // The connection is closed because its state is unknown after a protocol error,
                // and the next command reconnects.
                conn.close();
                job.add("error", ex.getMessage());
            }
        }
    }

    /**
     * Runs one GET for /login.html against the host from the first argument, or a default label,
     * through a stream whose send only logs. It prints the JSON reply and then sleeps 10 s.
     */
    public static void main(String argv[]) {
        Log.setLevel(Log.VERB);
        Log.debug("starting... ");
        SCTPStream dummyStream = new SCTPStream(null, 100) {
            @Override
            public void deliverMessage(SCTPMessage message) {
            }

            @Override
            public void send(String message) throws Exception {
                Log.debug("Sending -> " + message);
            }

            @Override
            public void send(byte[] message) throws Exception {
            }

            @Override
            public void delivered(DataChunk d) {
            }
        };
        Log.debug("made dummy stream... ");
        dummyStream.setLabel((argv.length > 0) ? argv[0] : "http://203.0.113.14/");
        try {
            HttpEndpoint httpEnd = new HttpEndpoint(dummyStream, dummyStream.getLabel());
            Log.debug("made " + httpEnd.getClass().getSimpleName() + " endpoint stream... ");
            JsonObject req = Json.createObjectBuilder()
                    .add("method", "GET")
                    .add("command", "/login.html")
                    .add("body", "")
                    .build();
            Log.debug("sending command to http endpoint stream... ");
            JsonObject resp = httpEnd.onJsonMessage(req);
            Log.info("Response:" + resp.toString());
            Thread.sleep(10000);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private byte[] readChunked(InputStream inputStream) {
        byte ret[] = new byte[0];
        return ret;
    }
}
