/*
 * Menu item state: enabled by default, with an optional MenuGroup submenu.
 */
package menu;

public final class MenuEntry {
    public boolean enabled = true;
    public MenuGroup subMenu;
}
