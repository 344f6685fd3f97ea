package br.com.obnelia.email.presentation.mailbox;

import android.support.v7.widget.RecyclerView;

import br.com.obnelia.email.async.Callback;

/**
 * Runs the registered callbacks when the user drags a mail list that has rows, so the screen can
 * hide its last-sync banner.
 */
public class MailListScrollListener extends RecyclerView.OnScrollListener {

    private final MailBoxAdapter adapter;

    public Callback callback;
    public Callback listener;

    public MailListScrollListener(MailBoxAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && adapter.getItemCount() > 0) {
            if (callback != null) {
                callback.run();
            }
            if (listener != null) {
                listener.run();
            }
        }
    }
}
