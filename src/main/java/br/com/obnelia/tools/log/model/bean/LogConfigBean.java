/*
 * Binds the log config section: a master enabled flag and the list of logger entries that
 * LoggerRegistry turns into loggers.
 */
package br.com.obnelia.tools.log.model.bean;

import br.com.obnelia.tools.validation.RequiredField;
import br.com.obnelia.tools.validation.ValidatableModel;
import br.com.obnelia.tools.config.remote.MapBinder;

import java.util.List;

@MapBinder.MapKey(key = "log")
public class LogConfigBean extends ValidatableModel {

    @MapBinder.MapKey(key = "enabled")
    private RequiredField<Boolean> mEnable;

    @MapBinder.MapKey(key = "loggers")
    @ValidatableModel.Constraints(notNull = true, ignoreNulls = true)
    private List<LoggerConfigBean> mLoggersList;

    /**
     * LoggerRegistry registers no logger when this is false, even if individual entries are
     * enabled.
     */
    public boolean isEnabled() {
        return mEnable.value;
    }

    public List<LoggerConfigBean> getLoggersList() {
        return mLoggersList;
    }

}
