package camera;

import java.nio.ByteBuffer;

/** One plane of an image: its strides and its pixel bytes. */
public interface ImagePlane {
    int getRowStride();

    int getPixelStride();

    ByteBuffer getBuffer();
}
