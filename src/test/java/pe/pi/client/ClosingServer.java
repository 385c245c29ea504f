/*
 * Serves on a daemon thread that the constructor starts, one connection at a time. For each
 * connection it reads the request line and headers, then the body by Content-Length, replies and
 * closes the socket. close stops the loop by closing the server socket.
 */
package pe.pi.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A test's own HTTP/1.0 server on loopback that closes the connection after each reply: it
 * answers "METHOD:body", or "hello" to a request without a body.
 */
public class ClosingServer implements AutoCloseable {

    /**
     * Port 0 takes any free port on loopback, and base() reports it.
     */
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    public ClosingServer() throws IOException {
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    void serve() {
        while (!server.isClosed()) {
            // A broken request, such as one that ends before its headers, fails inside this block
            // and only that connection is dropped. After close, accept throws and the loop
            // condition ends the thread.
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = s.getOutputStream();
                String method = in.readLine().split(" ")[0];
                int len = 0;
                // Headers end at the first empty line. 15 is the length of "content-length:", so
                // what follows it is the number.
                for (String h; !(h = in.readLine()).isEmpty();) {
                    if (h.toLowerCase().startsWith("content-length:")) {
                        len = Integer.parseInt(h.substring(15).trim());
                    }
                    // Sends the interim 100 reply before reading the body, for clients that wait
                    // for it.
                    if (h.equalsIgnoreCase("expect: 100-continue")) {
                        out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
                // The ISO-8859-1 reader maps each byte to one char, so len chars is the declared
                // byte count. A POST with body abc gets the reply POST:abc with Content-Length 8.
                char[] body = new char[len];
                for (int got = 0; got < len;) {
                    got += in.read(body, got, len - got);
                }
                String text = (len > 0) ? method + ":" + new String(body) : "hello";
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + text.length() + "\r\n\r\n" + text).getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException | RuntimeException x) {
                // the next connection is served
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
