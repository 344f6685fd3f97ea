package br.com.obnelia.tools.fabric.config;

import br.com.obnelia.tools.validation.Validatable;
import br.com.obnelia.tools.config.ConfigManager;
import br.com.obnelia.tools.config.TypedLoader;
import br.com.obnelia.tools.fabric.FabricManager;
import br.com.obnelia.tools.fabric.model.bean.config.FabricConfigBean;

/**
 * Class to handle Fabric config information
 *
 */
public final class FabricConfigHandler extends TypedLoader {

    public FabricConfigHandler() {
        super(FabricConfigBean.class);
    }

    /**
     * The registry must receive a FabricConfigBean here, since any other Validatable fails the
     * cast. The kits the config enables are started at once.
     */
    @Override
    public final void load(Validatable config) {
        final FabricConfigBean configBean = (FabricConfigBean) config;
        FabricManager.getInstance().config = configBean;
        FabricManager.getInstance().initComponents(ConfigManager.getInstance().getContext());
    }

    private static void setConfig(FabricConfigBean config) {
        FabricManager.getInstance().config = config;
    }
}
