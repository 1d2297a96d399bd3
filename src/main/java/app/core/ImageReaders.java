/*
 * Builds an Android ImageReader with the given size, pixel format and image limit, returned inside
 * an ImageReaderWrapper.
 */
package app.core;

import android.media.ImageReader;
import imaging.ImageReaderWrapper;

public abstract class ImageReaders {
    public static ImageReaderWrapper create(int width, int height, int format, int maxImages) {
        return new ImageReaderWrapper(ImageReader.newInstance(width, height, format, maxImages));
    }
}
