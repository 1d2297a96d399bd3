// Stand-in for AppCompat's MenuItemHoverListener: hover enter and exit on a menu item.
package androidx.appcompat.widget;

import menu.MenuEntry;
import menu.MenuGroup;

public interface MenuItemHoverListener {
    void onItemHoverEnter(MenuGroup menu, MenuEntry item);

    void onItemHoverExit(MenuGroup menu, MenuEntry item);
}
