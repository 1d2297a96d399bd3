package menu;

/** A menu the cascading popup is showing. */
public final class MenuInfo {
    public final MenuGroup menu;

    public MenuInfo(MenuGroup menu) {
        this.menu = menu;
    }
}
