// Stand-in for AppCompat's MenuItemHoverListener (minified name k0_2): hover enter (j) and exit (e) on a menu item.
package androidx.appcompat.widget;

import menu.MenuEntry;
import menu.MenuGroup;

public interface k0_2 {
    void j(MenuGroup menu, MenuEntry item);

    void e(MenuGroup menu, MenuEntry item);
}
