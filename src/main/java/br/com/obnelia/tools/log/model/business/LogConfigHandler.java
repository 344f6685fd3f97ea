/*
 * Loader for the log section that hands the validated bean to the LoggerRegistry singleton.
 */
package br.com.obnelia.tools.log.model.business;

import br.com.obnelia.tools.validation.Validatable;
import br.com.obnelia.tools.config.TypedLoader;
import br.com.obnelia.tools.log.model.bean.LogConfigBean;

public final class LogConfigHandler extends TypedLoader {

    public LogConfigHandler() {
        super(LogConfigBean.class);
    }

    @Override
    public final void load(Validatable config) {
        // The cast throws ClassCastException for any other Validatable; this only stores the bean
        // and builds no logger.
        final LogConfigBean configBean = (LogConfigBean) config;
        LoggerRegistry.getInstance().config = configBean;
    }

    private static void setConfig(LogConfigBean config) {
        LoggerRegistry.getInstance().config = config;
    }
}
