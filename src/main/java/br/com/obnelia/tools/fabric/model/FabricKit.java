package br.com.obnelia.tools.fabric.model;

/**
 * Enum with all supported Fabric components<br>
 *
 * <i>
 * <b>NOTE:</b> Every implemented Fabric component must be added as {@link FabricKit} implementation.
 * Its suggested pattern to create its name is by use important Fabric component key in json or any other pattern that can be indexed.<br>
 * See {@link br.com.obnelia.tools.fabric.FabricManager#initComponents(android.content.Context)}.
 * </i>
 *
 */
public enum FabricKit {

    CRASHLYTICS("crashlytics"),
    ANSWERS("answers");

    public final String key;

    FabricKit(String key) {
        this.key = key;
    }

    private String getKey() {
        return key;
    }
}
