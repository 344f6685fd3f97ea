/*
 * Configures a Gson builder with the library's type adapters: ValueAdapterFactory for
 * RequiredField and Box, plus list adapters for string and integer lists. createGson returns a new
 * builder that is not yet built, so more settings can be added before build(). registerAdapters
 * adds the holder and string-list adapters to an existing builder and does nothing when given
 * null.
 */
package br.com.obnelia.tools.validation;

import java.util.List;

public final class GsonFactory {

    private GsonFactory() {
        // Cannot be instantiated
    }

    private static com.google.gson.GsonBuilder createGson(ValueAdapterFactory.InputMode inputMode, Boolean trimStrings) {
        final com.google.gson.GsonBuilder gson = new com.google.gson.GsonBuilder();
        gson.registerTypeAdapter(RequiredField.class, new ValueAdapterFactory(inputMode, trimStrings));
        gson.registerTypeAdapter(Box.class, new ValueAdapterFactory(inputMode, trimStrings));
        // The anonymous TypeToken subclass captures the full generic type List<String>, so the
        // adapter is registered for that parameterized type.
        gson.registerTypeAdapter(new com.google.gson.reflect.TypeToken<List<String>>() {}.getType(), new StringListAdapterFactory(trimStrings));
        gson.registerTypeAdapter(new com.google.gson.reflect.TypeToken<List<Integer>>() {}.getType(), new IntegerListAdapterFactory());
        return gson;
    }

    private static void registerAdapters(com.google.gson.GsonBuilder gson, ValueAdapterFactory.InputMode inputMode, Boolean trimStrings) {
        if (gson != null) {
            gson.registerTypeAdapter(RequiredField.class, new ValueAdapterFactory(inputMode, trimStrings));
            gson.registerTypeAdapter(Box.class, new ValueAdapterFactory(inputMode, trimStrings));
            gson.registerTypeAdapter(new com.google.gson.reflect.TypeToken<List<?>>() {}.getType(), new StringListAdapterFactory(trimStrings));
        }
    }

}
