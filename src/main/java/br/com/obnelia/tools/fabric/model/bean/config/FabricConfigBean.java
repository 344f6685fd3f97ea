/*
 * Binds the fabric config section: a master enabled flag and the list of per-kit entries that
 * FabricManager.initComponents walks.
 */
package br.com.obnelia.tools.fabric.model.bean.config;

import br.com.obnelia.tools.validation.RequiredField;
import br.com.obnelia.tools.validation.ValidatableModel;
import br.com.obnelia.tools.config.remote.MapBinder;

import java.util.List;

@MapBinder.MapKey(key = "fabric")
public class FabricConfigBean extends ValidatableModel {

    @MapBinder.MapKey(key = "enabled")
    private RequiredField<Boolean> mEnabled;

    @MapBinder.MapKey(key = "components")
    @ValidatableModel.Constraints(notNull = true, ignoreNulls = true)
    private List<FabricComponentConfigBean> mComponentsList;

    /**
     * When this is false, initComponents starts no kit and records no state, so on a fresh manager
     * isComponentEnabled returns false for every kit.
     */
    public boolean isEnabled() {
        return mEnabled.value;
    }

    public List<FabricComponentConfigBean> getComponentsList() {
        return mComponentsList;
    }
}
