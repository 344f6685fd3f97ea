/*
 * Supplies the five values that ConfigManager sends as query parameters with the remote config
 * request.
 */
package br.com.obnelia.tools.config;

public interface ParameterProvider {
    String getPlatform();

    String getVersion();

    String getResolution();

    String getApplication();

    String getSo();
}
