package br.com.obnelia.email.presentation.mailbox.drawer;

import br.com.obnelia.emailstorage.entity.User;

public final class AccountItem {
    public enum AccountKind {
        SINGLE,
        MULTIPLE
    }

    public User account;
    public AccountKind kind;

    private User getAccount() {
        return account;
    }

    private void setAccount(final User account) {
        this.account = account;
    }

    private AccountKind getKind() {
        return kind;
    }

    private void setKind(final AccountKind kind) {
        this.kind = kind;
    }

    /**
     * Accounts with a user are equal when their emails match; with no user on either side, equal
     * by kind.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean isequal = false;

        if (object instanceof AccountItem) {
            AccountItem account = (AccountItem) object;
            if(this.account != null && account.account != null){
                isequal = (this.account.email.equals(account.account.email));
            }else if(this.account == null && account.account == null){
                // When both users are null and this kind is null, the result is always false, even
                // against another null kind.
                if(this.kind != null){
                    isequal = (this.kind.equals(account.kind));
                }
            }
        }
        return isequal;
    }
}
