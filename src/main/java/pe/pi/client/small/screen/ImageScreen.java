package pe.pi.client.small.screen;

/**
 * A small display that can also show a picture.
 */
public interface ImageScreen extends SmallScreen {

    /**
     * @param encodedImage JPEG or PNG bytes; null clears the picture
     */
    public void showImage(byte[] encodedImage);
}
