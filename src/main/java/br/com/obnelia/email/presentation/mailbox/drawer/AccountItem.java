/*
 * Holds one entry of the drawer's account list: either one user's account or an aggregate entry,
 * told apart by kind. Equality follows the email when both items have a user, and otherwise the
 * kind.
 */
package br.com.obnelia.email.presentation.mailbox.drawer;

import br.com.obnelia.emailstorage.entity.User;

public final class AccountItem {
    public enum AccountKind {
        SINGLE,
        MULTIPLE
    }

    public User user;
    public AccountKind kind;

    private User getUser() {
        return user;
    }

    private void setUser(final User user) {
        this.user = user;
    }

    private AccountKind getKind() {
        return kind;
    }

    private void setKind(final AccountKind kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean isequal = false;

        // An item with a user never equals one without. Two userless items match only when this
        // kind is non-null and equal to the other's, so two userless items with null kinds are
        // unequal.
        if (object instanceof AccountItem) {
            AccountItem other = (AccountItem) object;
            if(this.user != null && other.user != null){
                isequal = (this.user.email.equals(other.user.email));
            }else if(this.user == null && other.user == null){
                if(this.kind != null){
                    isequal = (this.kind.equals(other.kind));
                }
            }
        }
        return isequal;
    }
}
