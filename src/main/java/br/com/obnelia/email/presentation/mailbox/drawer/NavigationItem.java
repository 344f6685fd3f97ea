/*
 * Plain holder for one settings entry; its type tells the activity, through
 * onNavigationItemSelected, whether configuration or exit was chosen.
 */
package br.com.obnelia.email.presentation.mailbox.drawer;

/**
 * Fixed entry of the settings group of the side menu.
 */
public final class NavigationItem {

    public enum ItemType {
        CONFIG,
        EXIT
    }

    /**
     * Drawable resource of the entry's icon.
     */
    public int iconRes;
    public String title;
    public ItemType type;

    public NavigationItem(final int iconRes, final String title, final ItemType type) {
        this.iconRes = iconRes;
        this.title = title;
        this.type = type;
    }
}
