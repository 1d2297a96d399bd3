/*
 * Static wrappers for window-inset and system-bar appearance calls, plus a lookup of recent
 * process exit reasons.
 */
package app.tracking;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class WindowInsetsHelper {
    public static void clearSystemBarsAppearance(WindowInsetsController controller, int mask) {
        // Passing 0 as the appearance clears every flag selected by mask and leaves the other
        // flags unchanged.
        controller.setSystemBarsAppearance(0, mask);
    }

    public static List getHistoricalExitReasons(ActivityManager activityManager, String packageName) {
        // Pid 0 asks for records from every process of the package, capped at 32 entries.
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 32);
    }

    public static void setInsets(WindowInsets.Builder builder, int type, Insets insets) {
        builder.setInsets(type, insets);
    }

    public static void setLightNavigationBars(WindowInsetsController controller, int appearance) {
        // Only the light-navigation-bar flag is affected: pass that flag as appearance to set it,
        // or 0 to clear it.
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void setLightStatusBars(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
