/*
 * Runs the local script sumo.sh, feeds it commands that arrive on the SCTP stream, and sends
 * frames read from a file back over the same stream. One thread runs the process and waits for it
 * to exit. Two more threads drain its output and error streams, and a line containing the cue
 * releases the reader thread. The reader cuts frames out of the byte stream at the 0xFF 0xD8 and
 * 0xFF 0xD9 markers and stores each one with setFrame. A sender thread collects the latest frame
 * with getFrame and sends it, so the two threads share only the monitor-guarded frame slot.
 */
package pe.pi.client.endpoints.cam;

import com.phono.srtplight.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import pe.pi.client.small.screen.ImageScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

public class Sumo implements SCTPStreamListener {
    SCTPStream stream;

    /**
     * Holds the latest complete frame. It is replaced by a fresh array under this object's monitor
     * and is never written in place, and it stays null until the first frame ends.
     */
    private byte[] _framedata;
    /**
     * Set by setFrame and cleared by getFrame, so the sender can tell when a frame has arrived
     * since its last call.
     */
    private boolean newFrame;
    /**
     * Volatile so that the loop sees close setting this to null, which ends the loop after its
     * current round.
     */
    private volatile Thread senderT;
    private final SmallScreen lcd;
    /**
     * The gulp threads notify on this monitor when the cue appears, and the reader thread waits on
     * it.
     */
    private Object readLock;
    private FileInputStream fis;
    private volatile Thread readerT;
    /**
     * Set asynchronously by the exec thread, so it can still be null after the constructor
     * returns.
     */
    Process proc;
    /**
     * The stream label doubles as the path of the file that irun opens.
     */
    final String fname;

    public Sumo(String label, SCTPStream s, SmallScreen lcd) {
        fname = label;
        this.stream = s;
        this.lcd = lcd;
        readLock = new Object();
        Log.debug("Pipe sumo");
        // Draining both outputs on their own threads stops a full pipe from stalling the process,
        // while this thread blocks in waitFor until the process exits.
        Thread excer = new Thread("sumoexec-" + label) {
            public void run() {
                try {
                    Log.debug("Building sumo process ");
                    final Runtime rt = Runtime.getRuntime();
                    proc = rt.exec("./sumo.sh");
                    Log.debug("sumo process execed ");
                    mkGulp(proc.getErrorStream(), "E");
                    mkGulp(proc.getInputStream(), "O");
                    int exitVal = proc.waitFor();
                    Log.debug("Process exitValue: " + exitVal);
                } catch (Throwable ex) {
                    Log.error(ex.getMessage());
                    ex.printStackTrace(System.out);
                }

            }
        };
        excer.setPriority(Thread.MIN_PRIORITY);
        excer.start();
        Log.debug("sumo reader exec done ");
        // Waits up to 60 s for the cue and then starts reading whether or not it came, after a
        // further 5 s. If the cue is printed before this thread reaches wait, only the timeout
        // releases it.
        readerT = new Thread("sumoread-" + label) {
            @Override
            public void run() {
                Log.debug("sumo reader thread waiting");
                synchronized (readLock) {
                    try {
                        readLock.wait(60000);
                    } catch (Exception e) {
                    }
                }
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                irun();
            }
        };
        readerT.setPriority(Thread.MIN_PRIORITY);
        readerT.start();
        // Each round waits up to 200 ms in getFrame and then sleeps 200 ms, so a frame goes out at
        // most every 200–400 ms.
        senderT = new Thread("sumosend-" + label) {
            @Override
            public void run() {
                while (senderT != null) {
                    sendFrame();
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                }
            }
        };
        senderT.setPriority(Thread.NORM_PRIORITY);
        senderT.start();
    }

    /**
     * Reads fname in 4096-byte blocks and rebuilds frames in a 128 KiB buffer, handing each
     * finished frame to setFrame. It stops at end of file, when close clears readerT, or on an
     * IOException.
     */
    public void irun() {
        Log.debug("image reader thread starting ");

        try {
            byte[] block = new byte[4096];
            byte[] image = new byte[128 * 1024];
            int got;
            int fc = 0;
            // middle is true between a start marker and an end marker, and escape is true just
            // after an 0xFF byte, because a marker can be split across two blocks.
            boolean middle = false;
            boolean escape = false;
            Log.debug("opening file " + fname);
            fis = new FileInputStream(fname);
            // readerT is checked once per block, so after close the loop ends only when the
            // current read returns.
            while (readerT != null) {
                got = fis.read(block);
                if (got == -1) {
                    break;
                } else {
                    Log.verb("Read " + got + " bytes");
                    for (int i = 0; i < got; i++) {
                        byte c = block[i];
                        // Example: the bytes FF D8 41 FF D9 give a 5-byte frame FF D8 41 FF D9,
                        // since each marker byte is stored after its 0xFF.
                        if (escape) {
                            switch (c) {
                                // Start of Image
                                case (byte) 0xD8: {
                                    if (!middle) {
                                        fc = 0;
                                        image[fc++] = (byte) 0xFF;
                                        image[fc++] = c;
                                        middle = true;
                                        Log.verb("begin");
                                    } else {
                                        Log.error("Begin before end ???");
                                    }
                                    break;
                                }
                                // End of Image.
                                case (byte) 0xD9: {
                                    if (middle) {
                                        image[fc++] = (byte) 0xFF;
                                        image[fc++] = c;
                                        setFrame(image, fc);
                                        middle = false;
                                        Log.verb("end - with " + fc + " bytes ");
                                    } else {
                                        Log.error("End before begin ???");
                                    }
                                    break;
                                }
                                // Any other byte after 0xFF, including a second 0xFF, is kept
                                // together with its 0xFF inside a frame and dropped between
                                // frames.
                                default: {
                                    if (middle) {
                                        image[fc++] = (byte) 0xFF;
                                        image[fc++] = c;
                                    }
                                    break;
                                }
                            }
                            escape = false;
                        } else if (c == (byte) 0xFF) {
                            escape = true;
                        } else if (middle) {
                            // Bytes outside a frame are skipped, so data before the first start
                            // marker is lost.
                            image[fc++] = c;
                        }
                        // The write position starts again at 0 once it reaches the last byte of
                        // the 128 KiB (131072-byte) buffer, so a marker pair always fits.
                        if (fc >= image.length - 1) {
                            fc = 0;
                        }
                    }
                    // When nothing more is buffered, the reader pauses 100 ms instead of calling
                    // read again at once.
                    if (fis.available() < 1) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            fis.close();
        } catch (IOException ex) {
            Log.debug("Problem " + ex.getMessage());
        }
        Log.debug("camera reader thread finishing ");
    }

    /**
     * Bytes use the platform default charset. Flushing lets the process see each command straight
     * away. Until the exec thread has set proc, and after close, the message is dropped.
     */
    public void onMessage(SCTPStream s, String message) {
        OutputStream os = (proc != null) ? proc.getOutputStream() : null;
        if (os != null) {
            try {
                Log.debug("Writing to sumo " + message);
                os.write(message.getBytes());
                os.flush();
            } catch (IOException ex) {
                Log.error("Can't write sumo command");
            }
        }
    }

    /**
     * Destroying the process lets the exec thread's waitFor return. Clearing the thread fields
     * ends the reader and sender loops.
     */
    public void close(SCTPStream aThis) {
        if ((proc != null) && proc.isAlive()) {
            proc.destroy();
            proc = null;
        }
        if ((readerT != null) && readerT.isAlive()) {
            readerT = null;
        }
        if ((senderT != null) && senderT.isAlive()) {
            senderT = null;
        }
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException ex) {
        }
    }
    /**
     * A script output line containing this text releases the waiting reader thread.
     */
    String cue = "Jumping Sumo Sample";

    /**
     * Reads the stream line by line until it ends, logs each line tagged with let, and notifies
     * readLock on every line that contains the cue.
     */
    private void mkGulp(final InputStream st, final String let) {
        Log.debug("make gulp " + let);
        Thread consume = new Thread() {
            public void run() {
                try {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(st));) {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            Log.debug("gulp " + let + "->" + line);
                            if (line.contains(cue)) {
                                synchronized (readLock) {
                                    readLock.notifyAll();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.warn("gulp error" + e.getMessage());
                }
            }
        };
        consume.setName("gulp" + let);
        consume.setPriority(Thread.MIN_PRIORITY);
        consume.start();
    }

    /**
     * getFrame gives null only before the first frame. After that, if no new frame arrived during
     * the wait, the same frame is sent again. A failed send is logged and the loop goes on.
     */
    private void sendFrame() {
        byte[] message = getFrame();
        if (message != null) {
            Log.debug("sending image of size" + message.length);
            try {
                stream.send(message);
            } catch (Exception ex) {
                Log.warn("Can't send message ");
            }
        } else {
            Log.debug("skipping image of size" + ((message == null) ? 0 : message.length));
        }

    }

    void setFrame(byte[] frame) {
        setFrame(frame, frame.length);
    }

    /**
     * The copy lets irun reuse its buffer for the next frame. notifyAll wakes a getFrame that is
     * waiting. The screen is only updated when it is an ImageScreen.
     */
    synchronized void setFrame(byte[] frame, int length) {
        _framedata = new byte[length];
        newFrame = true;
        System.arraycopy(frame, 0, _framedata, 0, length);
        if (lcd instanceof ImageScreen) {
            ((ImageScreen) lcd).showImage(_framedata);
        }
        notifyAll();
    }

    /**
     * wait releases the monitor so that setFrame can run. The method returns after at most 200 ms
     * with whatever frame is stored, whether it is new or not.
     */
    synchronized byte[] getFrame() {
        if (!newFrame) {
            try {
                wait(200);
            } catch (InterruptedException e) {
            }
        }
        newFrame = false;
        return _framedata;
    }

}
