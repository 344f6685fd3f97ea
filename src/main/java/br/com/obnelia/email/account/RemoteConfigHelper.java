package br.com.obnelia.email.account;

import br.com.obnelia.remote.RemoteConfiguration;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers over the remote server configuration.
 */
public final class RemoteConfigHelper {

    /**
     * True when the server's accounts are active and it has a password recovery url; a null
     * config or status is not active.
     */
    public static boolean isPasswordRecoveryAvailable(RemoteConfiguration.ServerConfig serverConfig) {
        return serverConfig != null && serverConfig.statusAccount != null
                && serverConfig.statusAccount.getActive()
                && StringUtils.isNotBlank(serverConfig.passwordRecoveryUrl);
    }
}
