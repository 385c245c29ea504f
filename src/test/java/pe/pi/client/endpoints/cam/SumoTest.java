package pe.pi.client.endpoints.cam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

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
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("forward")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("forward"));
        sumo.close(s);
    }
}
