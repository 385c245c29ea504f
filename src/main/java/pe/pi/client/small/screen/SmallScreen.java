package pe.pi.client.small.screen;

/**
 * A small display that shows the device's state: status letters by key, and a message.
 */
public interface SmallScreen {

    /**
     * Opens the display; called before any status or message is shown.
     */
    public void init();

    public void setStatus(String key, String value);

    public void showMessage(String message);
}
