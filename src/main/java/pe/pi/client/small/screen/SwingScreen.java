/*
 * Keeps a window of three labels: status at the top, the image in the middle and the message at
 * the bottom. Callers on any thread update them by queuing each change onto the Swing event
 * thread.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A window that shows the status letters, the last message and the last image.
 */
public class SwingScreen implements ImageScreen {

    private final Map<String, String> status = new TreeMap<>();
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel messageLabel = new JLabel(" ");
    private final JLabel imageLabel = new JLabel();

    /**
     * True when no display is available, in which case the window in init cannot be shown.
     */
    public static boolean headless() {
        return GraphicsEnvironment.isHeadless();
    }

    @Override
    public void init() {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("pi.pe client");
            // Closing the window ends the program.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(statusLabel, BorderLayout.NORTH);
            frame.add(imageLabel, BorderLayout.CENTER);
            frame.add(messageLabel, BorderLayout.SOUTH);
            frame.setSize(320, 300);
            frame.setVisible(true);
        });
    }

    @Override
    public void setStatus(String key, String value) {
        String text;
        // The map is updated and turned into text under its lock, so each queued label update
        // carries a consistent snapshot such as {A=Y, W=C}.
        synchronized (status) {
            status.put(key, value);
            text = status.toString();
        }
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    @Override
    public void showMessage(String message) {
        SwingUtilities.invokeLater(() -> messageLabel.setText(message));
    }

    @Override
    public void showImage(byte[] encodedImage) {
        try {
            // Decoding runs on the caller's thread, and only the finished icon goes to the event
            // thread. null clears the picture. Bytes that cannot be decoded end in the logged
            // exception rather than a thrown one.
            ImageIcon icon = (encodedImage == null) ? null : new ImageIcon(ImageIO.read(new ByteArrayInputStream(encodedImage)));
            SwingUtilities.invokeLater(() -> imageLabel.setIcon(icon));
        } catch (IOException | NullPointerException x) {
            Log.warn("cant show image " + x);
        }
    }
}
