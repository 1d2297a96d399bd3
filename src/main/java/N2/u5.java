package N2;

import android.content.Context;

// permission check: 0 when granted
public final class u5 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
