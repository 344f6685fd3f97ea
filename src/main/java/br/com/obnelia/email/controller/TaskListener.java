package br.com.obnelia.email.controller;

import br.com.obnelia.email.exceptions.BusinessErrorResource;

/**
 * Interface for any controller to send responses to the view.
 */
public interface TaskListener {
    /**
     * Called when an operation finishes with nothing to report; the account controllers here
     * report through onResult or onError instead.
     */
    public void onSuccess();

    /**
     * Called when something in a give scope fails.
     *
     * @param error
     */
    public void onError(BusinessErrorResource error);

    /**
     * Called when some data is present by controller to be send to its view.
     *
     * @param result
     */
    public void onResult(Object result);
}
