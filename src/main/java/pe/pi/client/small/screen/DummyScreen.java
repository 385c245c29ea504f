/*
 * Implements SmallScreen by logging every status change and message, with no display to open in
 * init.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

/**
 * A screen for a device without one: it logs.
 */
public class DummyScreen implements SmallScreen {

    @Override
    public void init() {
        Log.debug("no screen: status and messages are logged");
    }

    @Override
    public void setStatus(String key, String value) {
        Log.debug("status " + key + "=" + value);
    }

    @Override
    public void showMessage(String message) {
        Log.info("message " + message);
    }
}
