/*
 * Encodes the text with ZXing into a module matrix and paints it black on white into an RGB image.
 * It overlays the shared logo if setLogo loaded one, then returns the image as PNG bytes.
 */
package pe.pi.client.small.screen;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.phono.srtplight.Log;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Renders a QR code of a text, with a logo in its middle when one is set, as PNG bytes.
 */
public class Qart {

    static final int SIZE = 200;
    /**
     * Shared by all calls. A failed setLogo leaves any earlier logo in place.
     */
    private static BufferedImage logo;

    public static void setLogo(String file) {
        try {
            logo = ImageIO.read(new File(file));
        } catch (IOException x) {
            Log.warn("no logo from " + file + " " + x.getMessage());
        }
    }

    public static byte[] mkPng(String text) throws IOException {
        BitMatrix m;
        try {
            // high error correction, so the code still reads with the logo over its middle
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H, EncodeHintType.MARGIN, 1));
        } catch (WriterException x) {
            // Wrapped so callers only need to handle IOException, as onConnected in ThingDCSocket
            // does.
            throw new IOException(x);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                // Set modules become black (0) and the others white.
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            }
        }
        if (logo != null) {
            // The logo covers a quarter of the width, centred: a 200-wide matrix gives a 50 by 50
            // logo placed at 75,75.
            int side = m.getWidth() / 4;
            Graphics2D g = img.createGraphics();
            g.drawImage(logo, (m.getWidth() - side) / 2, (m.getHeight() - side) / 2, side, side, null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
