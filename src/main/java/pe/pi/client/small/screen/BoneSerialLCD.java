/*
 * Keeps the latest status letters and message and rewrites the whole display on each change. init
 * must open the device before setStatus or showMessage, because both write at once.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * A serial character LCD on a BeagleBone UART (system property pi.pe.client.lcd, default
 * /dev/ttyO1): each change clears it and writes the status letters, then the message.
 */
public class BoneSerialLCD implements SmallScreen {

    static final byte[] CLEAR = {(byte) 0xFE, 0x01};
    /**
     * Sorted by key, so the letters keep a fixed order: A=Y, O=N, W=C prints as AYONWC.
     */
    private final Map<String, String> status = new TreeMap<>();
    private String message = "";
    private OutputStream lcd;

    @Override
    public void init() {
        try {
            lcd = Files.newOutputStream(Path.of(System.getProperty("pi.pe.client.lcd", "/dev/ttyO1")), StandardOpenOption.WRITE);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }

    @Override
    public synchronized void setStatus(String key, String value) {
        status.put(key, value);
        write();
    }

    @Override
    public synchronized void showMessage(String m) {
        message = m;
        write();
    }

    /**
     * Sends CLEAR first, then the status line, CRLF and the message as US-ASCII. Callers hold the
     * lock, so status and message go out as one screen. A failed write is only logged, and the
     * next change tries again.
     */
    private void write() {
        StringBuilder line = new StringBuilder();
        status.forEach((k, v) -> line.append(k).append(v));
        try {
            lcd.write(CLEAR);
            lcd.write((line + "\r\n" + message).getBytes(StandardCharsets.US_ASCII));
            lcd.flush();
        } catch (IOException x) {
            Log.warn("lcd write failed " + x.getMessage());
        }
    }
}
