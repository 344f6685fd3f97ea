package br.com.obnelia.email.account;

/**
 * Groups of the side menu. The order of the constants is the order of the groups, so it must
 * match the header string array read by MenuAdapter.
 */
public enum ItemKind {
    ACCOUNT,
    FOLDER,
    SETTING;

    /**
     * Maps a group position to its kind; a position outside the groups throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ItemKind fromIndex(int index) {
        return values()[index];
    }
}
