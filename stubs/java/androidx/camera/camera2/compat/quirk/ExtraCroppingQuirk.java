// Stand-in for CameraX camera2's ExtraCroppingQuirk: present on the Samsung models whose camera crops extra.
package androidx.camera.camera2.compat.quirk;

import android.os.Build;

import java.util.Arrays;

public class ExtraCroppingQuirk {
    public static boolean load() {
        return "samsung".equalsIgnoreCase(Build.BRAND) && Arrays.asList("SM-T580", "SM-J710MN", "SM-A320FL", "SM-G570M", "SM-G610F", "SM-G610M").contains(Build.MODEL.toUpperCase());
    }
}
