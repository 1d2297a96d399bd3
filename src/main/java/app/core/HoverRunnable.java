package app.core;

import app.plugin.PluginHub;
import menu.MenuEntry;
import menu.MenuGroup;
import menu.MenuInfo;

/** A hovered item: the menu shown after its own closes, then the item's submenu opens. */
public final class HoverRunnable implements Runnable {
    public final PluginHub hub;
    public final MenuInfo next;
    public final MenuEntry item;
    public final MenuGroup menu;

    public HoverRunnable(PluginHub hub, MenuInfo next, MenuEntry item, MenuGroup menu) {
        this.hub = hub;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (this.next != null) {
            this.next.menu.close(false);
        }
        if (this.item.enabled && this.item.subMenu != null) {
            // 4: keep this menu open while the submenu opens
            this.menu.performItemAction(this.item, 4);
        }
    }
}
