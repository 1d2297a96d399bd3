package camera;

import android.graphics.Rect;
import android.util.Size;

import java.util.Objects;

/** A value: the image size, its crop rectangle and rotation. */
public final class CropInfo {
    public final Size size;
    public final Rect rect;
    public final int rotation;

    public CropInfo(Size size, Rect rect, int rotation) {
        this.size = size;
        this.rect = rect;
        this.rotation = rotation;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CropInfo)) {
            return false;
        }
        CropInfo other = (CropInfo) obj;
        return Objects.equals(this.size, other.size) && Objects.equals(this.rect, other.rect) && this.rotation == other.rotation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.size, this.rect, this.rotation);
    }

    @Override
    public String toString() {
        return "CropInfo{size=" + this.size + ", rect=" + this.rect + ", rotation=" + this.rotation + "}";
    }
}
