/*
 * Sends paint commands to an Open Pixel Control endpoint and reads the UDP datagrams it emits on a
 * loopback socket, both at once and at a requested time.
 */
package pe.pi.client.endpoints.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pe.pi.client.RecordingStream;

@Timeout(30)
public class OpenPixelControlEndPointTest {

    @Test
    void paintsNowAndLater() throws Exception {
        try (DatagramSocket led = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            led.setSoTimeout(5000);
            RecordingStream s = new RecordingStream("opc:127.0.0.1:" + led.getLocalPort());
            OpenPixelControlEndPoint opc = new OpenPixelControlEndPoint(s);
            byte[] buf = new byte[100];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);

            opc.onMessage(s, "{\"command\":\"paint\",\"pixels\":[16711680,258]}");
            led.receive(dp);
            // Header 0,0,0,6 is channel 0, command 0 and a length of 6 bytes for two pixels;
            // 16711680 = 0xFF0000 gives ff,0,0 and 258 = 0x000102 gives 0,1,2.
            assertArrayEquals(new byte[]{0, 0, 0, 6, (byte) 0xff, 0, 0, 0, 1, 2}, Arrays.copyOf(buf, dp.getLength()));

            long at = System.currentTimeMillis() + 1000;
            // "at" is a time in epoch milliseconds, 1 s ahead, and the datagram must not arrive
            // before it.
            opc.onMessage(s, "{\"command\":\"paint\",\"at\":\"" + at + "\",\"pixels\":[255]}");
            led.receive(dp);
            assertTrue(System.currentTimeMillis() >= at);
            assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0, (byte) 0xff}, Arrays.copyOf(buf, dp.getLength()));
        }
    }

    @Test
    void refusesOtherLabels() {
        // A label is accepted only if it starts with opc: and gives a port.
        assertThrows(IllegalArgumentException.class, () -> new OpenPixelControlEndPoint(new RecordingStream("udp:127.0.0.1:7890")));
        assertThrows(IllegalArgumentException.class, () -> new OpenPixelControlEndPoint(new RecordingStream("opc:127.0.0.1")));
    }
}
