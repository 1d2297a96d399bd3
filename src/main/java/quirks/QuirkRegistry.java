/*
 * Fills a static quirk list once, at class load. get returns the first quirk that matches a class,
 * or null.
 */
package quirks;

import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk;

import java.util.ArrayList;
import java.util.List;

/** The camera quirks that apply to this device. */
public final class QuirkRegistry {
    public static final List quirks = new ArrayList();

    static {
        // The quirk is added only when ExtraCroppingQuirk.load returns true.
        if (ExtraCroppingQuirk.load()) {
            quirks.add(new ExtraCroppingQuirk());
        }
    }

    public static Object get(Class cls) {
        for (Object quirk : quirks) {
            if (cls.isInstance(quirk)) {
                return quirk;
            }
        }
        return null;
    }
}
