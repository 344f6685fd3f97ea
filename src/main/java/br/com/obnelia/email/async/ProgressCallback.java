package br.com.obnelia.email.async;

/**
 * This interface supposed to called from within task background thread to provide the caller with
 * the current
 * progress.
 */
public interface ProgressCallback {

    /**
     * Called at the beggining of the task in order to notify the caller that the task is
     * running.
     */
     void onStarted();

    /**
     * Called when the task is over.
     */
     void onFinished();
}
