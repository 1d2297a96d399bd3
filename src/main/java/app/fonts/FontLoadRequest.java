package app.fonts;

import android.content.Context;

/** Loads the emoji metadata from the system's emoji font provider, in the background. */
public final class FontLoadRequest {
    public final Context context;

    public FontLoadRequest(Context context) {
        this.context = context.getApplicationContext();
    }
}
