package menu;

import android.os.Handler;

import java.util.ArrayList;

/** A popup showing menus and their submenus side by side. */
public final class CascadingPopup {
    public final Handler handler;
    public final ArrayList showingMenus = new ArrayList();

    public CascadingPopup(Handler handler) {
        this.handler = handler;
    }
}
