package br.com.obnelia.tools.fabric;

import android.content.Context;

import br.com.obnelia.tools.fabric.model.FabricKit;
import br.com.obnelia.tools.fabric.model.bean.config.FabricComponentConfigBean;
import br.com.obnelia.tools.fabric.model.bean.config.FabricConfigBean;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class to handle the Fabric kits used by the app<br>
 *
 * <i>
 * <b>NOTE:</b> Inject component class with "key" from {@link br.com.obnelia.tools.fabric.model.FabricKit} enum to new component on FabricKit enum|<br>
 * See {@link #initComponents(Context)}.
 * </i>
 *
 */
public final class FabricManager {

    /**
     * Lazily created single instance; the config comes from FabricConfigHandler.load.
     */
    private static FabricManager instance;

    public FabricConfigBean config;

    /** Map with every implemented component. Will be filled with states from config.
     * (See {@link #initComponents(Context)})**/
    public final Map<FabricKit, Boolean> componentStates = new HashMap<>();

    private FabricManager() {
    }

    public static FabricManager getInstance() {
        if (instance == null) {
            instance = new FabricManager();
        }
        return instance;
    }

    /**
     * Init every component to use Fabric
     * <p>
     * You need to implement any new component in this method, removing a component from config file will make him disable
     * </p>
     *
     * @param context - AppContext for Fabric
     */
    public void initComponents(Context context) {
        // With no config or Fabric disabled, nothing is started and componentStates stays empty,
        // so every kit reads as disabled.
        if (config != null && config.isEnabled()) {
            for (FabricComponentConfigBean component : config.getComponentsList()) {
                if (component.getName().equalsIgnoreCase(FabricKit.CRASHLYTICS.key)) {
                    if (component.isEnabled()) {
                        Fabric.with(context, new Crashlytics());
                    }
                    componentStates.put(FabricKit.CRASHLYTICS, component.isEnabled());
                } else if (component.getName().equalsIgnoreCase(FabricKit.ANSWERS.key)) {
                    if (component.isEnabled()) {
                        Fabric.with(context, new Answers());
                    }
                    componentStates.put(FabricKit.ANSWERS, component.isEnabled());
                }
            }
        }
    }

    private void setConfig(FabricConfigBean config) {
        this.config = config;
    }

    /**
     * Verify if a Fabric kit is enabled to use in the app
     *
     * @param kit {@link FabricKit} implementation
     * @return true if the component is enabled
     */
    public final boolean isComponentEnabled(FabricKit kit) {
        // The containsKey check comes first so that get never returns null into the boolean
        // unboxing.
        return componentStates.containsKey(kit) && componentStates.get(kit);
    }
}
