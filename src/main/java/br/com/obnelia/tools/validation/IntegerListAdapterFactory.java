package br.com.obnelia.tools.validation;

import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

public class IntegerListAdapterFactory implements com.google.gson.k {
  @Override
  public final Object a(com.google.gson.l json, Type type) {
    return parseIntegerList(json);
  }

  /**
   * Parses a JSON array into a list of integers with a fresh Gson instance; non-array input, or
   * input that fails to parse, yields null.
   */
  @SuppressWarnings("unchecked")
  private List<Integer> parseIntegerList(final com.google.gson.l json) {
    List<Integer> field = null;

    // Expected input: a JSON array
    if (json != null) {
      try {
        // An element that is not an integer makes Gson throw, and the caught exception turns the
        // whole list into null.
        field = json instanceof com.google.gson.i
            ? (List<Integer>) new com.google.gson.g().a().a(json, new com.google.gson.c.a<List<Integer>>() {
            }.c) : null;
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
