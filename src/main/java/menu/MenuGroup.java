package menu;

/** A menu that can be open; performing an item with a submenu opens that submenu. */
public final class MenuGroup {
    public boolean open;

    public void close(boolean allMenus) {
        this.open = false;
    }

    public boolean performItemAction(MenuEntry item, int flags) {
        if (item.subMenu == null) {
            return false;
        }
        item.subMenu.open = true;
        return true;
    }
}
