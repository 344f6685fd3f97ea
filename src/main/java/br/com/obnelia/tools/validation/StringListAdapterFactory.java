package br.com.obnelia.tools.validation;

import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

public class StringListAdapterFactory implements com.google.gson.k {
  @Override
  public final Object a(final com.google.gson.l json, final Type type) {
    return parseStringList(json);
  }

  /**
   * A null trimStrings counts as true, as in ValueAdapterFactory.
   */
  public StringListAdapterFactory(final Boolean trimStrings) {
    if (trimStrings == null) {
      this.trimStrings = true;
    } else {
      this.trimStrings = trimStrings;
    }
  }

  @SuppressWarnings("unchecked")
  private List<String> parseStringList(final com.google.gson.l json) {
    List<String> field = null;

    // Expected input: a JSON array
    try {
      if (json != null && json instanceof com.google.gson.i) {
        field = (List<String>) new com.google.gson.g().a().a(json, new com.google.gson.c.a<List<String>>() {
        }.c);

        // Final trim
        if (field != null && trimStrings) {
          // Elements are trimmed in place, so the list Gson returns must be mutable.
          for (int i = 0; i < field.size(); i++) {
            field.set(i, org.a.c.g.a(field.get(i)));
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
