/*
 * Holds one android ImageReader in a final field that is set once.
 */
package imaging;

import android.media.ImageReader;

public final class ImageReaderWrapper {
    public final ImageReader reader;

    public ImageReaderWrapper(ImageReader reader) {
        this.reader = reader;
    }
}
