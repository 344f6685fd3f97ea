/*
 * Loads each asset typeface once per path and serves later requests for that path from a static
 * map shared by all callers, so the AssetManager passed on later calls is not consulted.
 */
package br.com.obnelia.email.components;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceCache {

   private static final Map<String, Typeface> typefaceCache = new HashMap();

   private TypefaceCache() {

   }

   public static Typeface getTypeface(AssetManager assetManager, String typefacePath) {

      Typeface typeface = typefaceCache.get(typefacePath);

      if (typeface == null) {
         typeface = Typeface.createFromAsset(assetManager, typefacePath);
         typefaceCache.put(typefacePath, typeface);
      }

      return typeface;
   }
}
