/*
 * Gson deserializer that turns a JSON array into a List<Integer>. It returns null for null input,
 * for non-array elements, or for content that Gson cannot convert. deserialize ignores the
 * requested type and context and hands the element to parseIntegerList, which builds a new default
 * Gson on each call.
 */
package br.com.obnelia.tools.validation;

import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

public class IntegerListAdapterFactory implements com.google.gson.JsonDeserializer {
  @Override
  public final Object deserialize(com.google.gson.JsonElement json, Type type, com.google.gson.JsonDeserializationContext context) {
    return parseIntegerList(json);
  }

  @SuppressWarnings("unchecked")
  private List<Integer> parseIntegerList(final com.google.gson.JsonElement json) {
    List<Integer> field = null;

    // Expected input: a JSON array
    if (json != null) {
      try {
        // A non-array element, such as a lone number or an object, yields null without any
        // parsing; the unchecked cast is needed because fromJson returns the erased type.
        field = json instanceof com.google.gson.JsonArray
            ? (List<Integer>) new com.google.gson.GsonBuilder().create().fromJson(json, new com.google.gson.reflect.TypeToken<List<Integer>>() {
            }.getType()) : null;
      } catch (final JsonSyntaxException e) {
        // unparsable input yields null
      } catch (final NumberFormatException e) {
        // unparsable input yields null
      } catch (final ClassCastException e) {
        // unparsable input yields null
      } catch (final IllegalStateException e) {
        // unparsable input yields null
      }
    }

    return field;
  }

  private static final String tag = IntegerListAdapterFactory.class.getSimpleName();
}
