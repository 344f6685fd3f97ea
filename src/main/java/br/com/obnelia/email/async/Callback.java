/*
 * Declares a single action with no arguments and no result, for code to run later.
 */
package br.com.obnelia.email.async;

public interface Callback {
    void run();
}
