package br.com.obnelia.tools.validation;

import java.util.List;

public final class GsonFactory {

    private GsonFactory() {
        // Cannot be instantiated
    }

    /**
     * Registers value-holder adapters for both RequiredField and Box, so the two use the same
     * input mode and string trimming.
     */
    private static com.google.gson.g createGson(ValueAdapterFactory.InputMode inputMode, Boolean trimStrings) {
        final com.google.gson.g gson = new com.google.gson.g();
        gson.a(RequiredField.class, new ValueAdapterFactory(inputMode, trimStrings));
        gson.a(Box.class, new ValueAdapterFactory(inputMode, trimStrings));
        // The type token keeps the generic argument, so List<String> and List<Integer> each get
        // their own adapter.
        gson.a(new com.google.gson.c.a<List<String>>() {}.c, new StringListAdapterFactory(trimStrings));
        gson.a(new com.google.gson.c.a<List<Integer>>() {}.c, new IntegerListAdapterFactory());
        return gson;
    }

    private static void registerAdapters(com.google.gson.g gson, ValueAdapterFactory.InputMode inputMode, Boolean trimStrings) {
        if (gson != null) {
            gson.a(RequiredField.class, new ValueAdapterFactory(inputMode, trimStrings));
            gson.a(Box.class, new ValueAdapterFactory(inputMode, trimStrings));
            // Unlike createGson, this registers the string-list adapter for List<?> and adds no
            // Integer-list adapter.
            gson.a(new com.google.gson.c.a<List<?>>() {}.c, new StringListAdapterFactory(trimStrings));
        }
    }

}
