/*
 * Pairs a model class with a callback: ConfigManager binds config maps to type and passes load the
 * stored valid model, or null when it has none.
 */
package br.com.obnelia.tools.config;

import br.com.obnelia.tools.validation.Validatable;

public abstract class TypedLoader<T extends Validatable> {

    Class<T> type;

    public TypedLoader(Class<T> type) {
        this.type = type;
    }

    private Class<T> getType() {
        return type;
    }

    public abstract void load(T config);

    private static boolean isEnabled() {
        return false;
    }
}
