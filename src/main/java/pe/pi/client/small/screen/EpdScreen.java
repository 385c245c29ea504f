/*
 * Holds the latest status letters and message, redraws the full frame on each change and writes it
 * to the framebuffer from offset zero. init opens the device and must come first. Both setters are
 * synchronized, so only one draw runs at a time over the shared state.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * An e-paper panel behind a one-bit framebuffer (system property pi.pe.client.epd, default
 * /dev/fb1, of pi.pe.client.epd.width by .height pixels): the status letters and the message
 * are drawn and the frame written whole.
 */
public class EpdScreen implements SmallScreen {

    private final Map<String, String> status = new TreeMap<>();
    private String message = "";
    private FileChannel fb;
    /**
     * One bit per pixel, with each row padded to whole bytes. At the default 264 by 176 that is 33
     * bytes a row and 5808 bytes a frame.
     */
    private final BufferedImage frame = new BufferedImage(Integer.getInteger("pi.pe.client.epd.width", 264),
            Integer.getInteger("pi.pe.client.epd.height", 176), BufferedImage.TYPE_BYTE_BINARY);

    @Override
    public void init() {
        try {
            fb = FileChannel.open(Path.of(System.getProperty("pi.pe.client.epd", "/dev/fb1")), StandardOpenOption.WRITE);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }

    @Override
    public synchronized void setStatus(String key, String value) {
        status.put(key, value);
        draw();
    }

    @Override
    public synchronized void showMessage(String m) {
        message = m;
        draw();
    }

    private void draw() {
        Graphics2D g = frame.createGraphics();
        // Fills the frame in the graphics' starting colour, so earlier text is gone before the
        // black text is drawn.
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        g.setColor(Color.BLACK);
        // TreeMap's toString, for example {A=Y, O=N, W=C}, goes on the top line and the message on
        // a line below it.
        g.drawString(status.toString(), 4, 16);
        g.drawString(message, 4, 40);
        g.dispose();
        try {
            // Position 0 makes each frame overwrite the last one from the start of the device.
            // Failures are logged, not thrown.
            fb.write(ByteBuffer.wrap(((DataBufferByte) frame.getRaster().getDataBuffer()).getData()), 0);
        } catch (IOException x) {
            Log.warn("epd write failed " + x.getMessage());
        }
    }
}
