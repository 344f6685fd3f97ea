/*
 * Binds one logger entry (name, enabled flag, level string) and converts the level string to a
 * UOLLogLevel during validation.
 */
package br.com.obnelia.tools.log.model.bean;

import br.com.obnelia.tools.validation.RequiredField;
import br.com.obnelia.tools.validation.ValidatableModel;
import br.com.obnelia.tools.config.remote.MapBinder;
import br.com.obnelia.tools.log.model.business.LogDestination;
import br.com.obnelia.tools.log.model.business.UOLLog;
import br.com.obnelia.tools.log.model.business.UOLLogLevel;

public class LoggerConfigBean extends ValidatableModel {

    private static final String LOG_TAG = LoggerConfigBean.class.getSimpleName();

    @MapBinder.MapKey(key = "name")
    private RequiredField<String> mName;

    @MapBinder.MapKey(key = "enabled")
    private RequiredField<Boolean> mEnable;

    @MapBinder.MapKey(key = "log-level")
    private RequiredField<String> mLogLevelString;
    /**
     * Derived field filled only by isValid; it stays null until then, and getLogLevel returns that
     * null.
     */
    private UOLLogLevel mLogLevel;

    public String getName() {
        return mName.value;
    }

    ;

    public boolean isEnabled() {
        return mEnable.value;
    }

    public UOLLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * Converts only after the bound fields pass, and fails the entry when conversion leaves the
     * level null.
     */
    @Override
    public boolean isValid() {
        boolean isValid = super.isValid();
        if (isValid) {
            convertFields();
            isValid = mLogLevel != null;
        }
        return isValid;
    }

    private void convertFields() {
        try {
            // valueOf needs the exact constant name: "WARN" gives WARN, while "warn" or a null
            // string throws, the catch logs locally and mLogLevel stays null.
            mLogLevel = UOLLogLevel.valueOf(mLogLevelString.value);
        } catch (Exception ex) {
            UOLLog.dispatchWarn(LogDestination.LOCAL, LOG_TAG, "Erro no parser do mLogLevel: " + mLogLevelString, ex);
        }
    }

}
