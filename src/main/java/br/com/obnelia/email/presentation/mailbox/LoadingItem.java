package br.com.obnelia.email.presentation.mailbox;

import br.com.obnelia.emailstorage.entity.Message2;

/**
 * Placeholder row shown at the end of the mail list while the next page loads. The adapter draws
 * it as a progress footer.
 */
public final class LoadingItem extends Message2 {

    /**
     * The id no stored message has, so code matching list rows by id skips this one.
     */
    public LoadingItem() {
        super(-1L);
    }

    /**
     * Equal only to itself: it has no uid, which Message2.equals compares.
     */
    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
