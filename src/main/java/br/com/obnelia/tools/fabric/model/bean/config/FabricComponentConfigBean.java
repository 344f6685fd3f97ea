/*
 * Binds one entry of the Fabric components list from its name and enabled keys; FabricManager
 * compares the name case-insensitively with each FabricKit key.
 */
package br.com.obnelia.tools.fabric.model.bean.config;

import br.com.obnelia.tools.validation.RequiredField;
import br.com.obnelia.tools.validation.ValidatableModel;
import br.com.obnelia.tools.config.remote.MapBinder;

/**
 * Bean with information to handle one Fabric component
 *
 */
public class FabricComponentConfigBean extends ValidatableModel {

    @MapBinder.MapKey(key = "name")
    private RequiredField<String> mName;

    @MapBinder.MapKey(key = "enabled")
    private RequiredField<Boolean> mEnabled;

    public String getName() {
        return mName.value;
    }

    /**
     * Unboxes the bound Boolean, so a null value would throw NullPointerException.
     */
    public boolean isEnabled() {
        return mEnabled.value;
    }
}
