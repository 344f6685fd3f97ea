package br.com.obnelia.tools.config.remote;

/**
 * Query parameter keys sent with the remote config request.
 */
public enum ParameterKey {

    ParameterPlatformKey("p"),

    ParameterVersionKey("v"),

    ParameterResolutionKey("r"),

    ParameterApplicationKey("app"),

    ParameterSoKey("so");

    public final String value;

    ParameterKey(final String nValue) {
        this.value = nValue;
    }

    private String getValue() {
        return value;
    }
}
