package br.com.obnelia.email.listener;

import java.io.Serializable;

/**
 * Parameterless callback that can travel in an Intent or Bundle extra.
 */
public interface Callback extends Serializable {
    void invoke();
}
