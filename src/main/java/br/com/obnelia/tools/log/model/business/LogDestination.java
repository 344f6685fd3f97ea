/*
 * Routing keys: LOCAL and REMOTE name registry lists, while ALL gathers every list.
 */
package br.com.obnelia.tools.log.model.business;

public enum LogDestination {

    ALL,
    LOCAL,
    REMOTE

}
