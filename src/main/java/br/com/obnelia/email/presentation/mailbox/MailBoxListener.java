/*
 * Declares a single no-argument callback, onAction, with no result.
 */
package br.com.obnelia.email.presentation.mailbox;

public interface MailBoxListener {

    void onAction();

}
