package br.com.obnelia.email.async;

import br.com.obnelia.email.controller.TaskListener;

/**
 * Listener for any events involving a single attachment download.
 */
public interface AttachmentListener extends TaskListener {

    /**
     * Informs the current download progress.
     *
     * @param progress the download progress.
     */
    void onMessageDeleted(long progress);
}
