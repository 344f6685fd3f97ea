/*
 * Gson deserializer that turns a JSON array into a List<String>, trimming each element when
 * configured. It returns null for null input, for non-arrays, or for content that Gson rejects.
 * The constructor fixes the trim setting once, and deserialize ignores the type and context and
 * delegates to parseStringList.
 */
package br.com.obnelia.tools.validation;

import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

public class StringListAdapterFactory implements com.google.gson.JsonDeserializer {
  @Override
  public final Object deserialize(final com.google.gson.JsonElement json, final Type type, final com.google.gson.JsonDeserializationContext context) {
    return parseStringList(json);
  }

  /**
   * A null flag defaults to trimming, so only an explicit false keeps surrounding whitespace.
   */
  public StringListAdapterFactory(final Boolean trimStrings) {
    if (trimStrings == null) {
      this.trimStrings = true;
    } else {
      this.trimStrings = trimStrings;
    }
  }

  @SuppressWarnings("unchecked")
  private List<String> parseStringList(final com.google.gson.JsonElement json) {
    List<String> field = null;

    // Expected input: a JSON array
    try {
      if (json != null && json instanceof com.google.gson.JsonArray) {
        field = (List<String>) new com.google.gson.GsonBuilder().create().fromJson(json, new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType());

        // Final trim
        if (field != null && trimStrings) {
          // Trims in place through set, so this relies on the list returned by Gson being mutable;
          // StringUtils.trim keeps null elements as null, e.g. [" a ", null] becomes ["a", null].
          for (int i = 0; i < field.size(); i++) {
            field.set(i, org.apache.commons.lang3.StringUtils.trim(field.get(i)));
          }
        } // end if both list exists and strings should be trimmed
      } else {
        field = null;
      }
    } catch (final JsonSyntaxException e) {
      // unparsable input yields null
    } catch (final NumberFormatException e) {
      // unparsable input yields null
    } catch (final ClassCastException e) {
      // unparsable input yields null
    } catch (final IllegalStateException e) {
      // unparsable input yields null
    }

    return field;
  }

  private final boolean trimStrings;
  private static final String tag = StringListAdapterFactory.class.getSimpleName();
}
