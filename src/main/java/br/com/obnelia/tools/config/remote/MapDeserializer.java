package br.com.obnelia.tools.config.remote;

import com.google.gson.f;
import com.google.gson.g;
import com.google.gson.i;
import com.google.gson.k;
import com.google.gson.l;
import com.google.gson.n;
import com.google.gson.p;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a JSON object into a map of plain values, with nested objects and arrays parsed by a Gson
 * that uses this same deserializer.
 */
public final class MapDeserializer implements k {

	@Override
	@SuppressWarnings("unchecked")
	public final Object a(l json, Type typeOfT) {
		Map<String, Object> map = null;
		// Any input that is not a JSON object yields null rather than an empty map.
		if (json != null && json instanceof n) {
			n jObject = (n) json;
			map = new HashMap<>();

			Type t = new com.google.gson.c.a<Map<String, Object>>() {

			}.c;

			// Registering this class for the map type makes nested objects go through the same
			// rules again.
			f gson = (new g()).a(t, new MapDeserializer()).a();

			Set<Map.Entry<String, l>> setJ = jObject.a.entrySet();
			for (Map.Entry<String, l> entry : setJ) {
				l value = entry.getValue();
				if (value instanceof n) {
					Map<String, Object> tempMap = gson.a(entry.getValue()
							.toString(), new HashMap<String, Object>()
							.getClass());
					map.put(entry.getKey(), tempMap);
				} else if (value instanceof i) {
					List list = gson.a(entry.getValue().toString(),
							new ArrayList<Object>().getClass());
					map.put(entry.getKey(), list);
				} else if (value instanceof p) {
					// Only booleans, strings and numbers are kept; entries of any other type, such
					// as null values, are left out of the map.
					p prim = value.o();
					if (prim.a instanceof Boolean) {
						map.put(entry.getKey(), prim.l());
					} else if (prim.a instanceof String) {
						map.put(entry.getKey(), prim.b());
					} else if (prim.a instanceof Number) {
						map.put(entry.getKey(), prim.a());
					}
				}
			}
		}

		return map;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> parseMap(l json) {
		Map<String, Object> map = null;
		if (json != null && json instanceof n) {
			n jObject = (n) json;
			map = new HashMap<>();

			Type t = new com.google.gson.c.a<Map<String, Object>>() {

			}.c;

			f gson = (new g()).a(t, new MapDeserializer()).a();

			Set<Map.Entry<String, l>> setJ = jObject.a.entrySet();
			for (Map.Entry<String, l> entry : setJ) {
				l value = entry.getValue();
				if (value instanceof n) {
					Map<String, Object> tempMap = gson.a(entry.getValue()
							.toString(), new HashMap<String, Object>()
							.getClass());
					map.put(entry.getKey(), tempMap);
				} else if (value instanceof i) {
					List list = gson.a(entry.getValue().toString(),
							new ArrayList<Object>().getClass());
					map.put(entry.getKey(), list);
				} else if (value instanceof p) {
					p prim = value.o();
					if (prim.a instanceof Boolean) {
						map.put(entry.getKey(), prim.l());
					} else if (prim.a instanceof String) {
						map.put(entry.getKey(), prim.b());
					} else if (prim.a instanceof Number) {
						map.put(entry.getKey(), prim.a());
					}
				}
			}
		}

		return map;
	}
}
