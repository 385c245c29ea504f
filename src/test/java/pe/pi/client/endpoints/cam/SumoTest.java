/*
 * Starts the camera endpoint on a recording stream and checks the JPEG frames it sends and the
 * commands it passes on. A second test checks that its MJPEG reader keeps going when a marker is
 * split across its read buffer.
 */
package pe.pi.client.endpoints.cam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.RecordingStream;
import pe.pi.client.small.screen.SmallScreen;

/**
 * Runs ./sumo.sh, the stand-in drone program, in the tests' working directory (stubs/).
 */
@Timeout(40)
public class SumoTest {

    @Test
    void sendsJpegsAndPassesCommands() throws Exception {
        Path log = Path.of("sumo.log");
        Files.deleteIfExists(log);
        RecordingStream s = new RecordingStream("sumo.mjpeg");
        Sumo sumo = new Sumo(s.getLabel(), s, (SmallScreen) null);
        byte[] jpeg = (byte[]) s.next();
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD9}, Arrays.copyOfRange(jpeg, jpeg.length - 2, jpeg.length));

        sumo.onMessage(s, "forward\n");
        // The command reaches the external program, which writes it to sumo.log; the loop waits up
        // to 5 s (50 × 100 ms) for it to appear.
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("forward")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("forward"));
        sumo.close(s);
    }

    @Test
    void aMarkerAtTheEndOfTheImageBufferKeepsTheReaderGoing(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("big.mjpeg");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        // 2 + (131072 − 3) = 131071 bytes, so the 0xFF of the 0xFF 0xE0 marker written next is the
        // last byte of a 128 KiB buffer, and its second byte falls into the next read.
        b.write(new byte[128 * 1024 - 3]); // the write position is now one byte short of the end
        byte[] small = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9};
        b.write(new byte[]{(byte) 0xFF, (byte) 0xE0, (byte) 0xFF, (byte) 0xD9});
        b.write(small);
        Files.write(file, b.toByteArray());
        RecordingStream s = new RecordingStream(file.toString());
        Sumo sumo = new Sumo(s.getLabel(), s, (SmallScreen) null);
        // irun runs the reader on the test thread; once it returns, the latest frame must be the
        // small image that follows the split marker.
        sumo.irun();
        assertArrayEquals(small, sumo.getFrame());
        sumo.close(s);
    }
}
