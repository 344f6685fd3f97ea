/*
 * Gson deserializer that turns a JSON object into a HashMap keyed by member name. Nested objects
 * become maps, arrays become lists, and booleans, strings and numbers become Boolean, String and
 * Number values. Nested objects and arrays are parsed again from their JSON text, using a Gson
 * that has a new MapDeserializer registered for Map<String, Object>.
 */
package br.com.obnelia.tools.config.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MapDeserializer implements JsonDeserializer {

	@Override
	@SuppressWarnings("unchecked")
	public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		Map<String, Object> map = null;
		// Any input that is not a JSON object, including null, yields null rather than an empty
		// map.
		if (json != null && json instanceof JsonObject) {
			JsonObject jObject = (JsonObject) json;
			map = new HashMap<>();

			Type t = new TypeToken<Map<String, Object>>() {

			}.getType();

			Gson gson = (new GsonBuilder()).registerTypeAdapter(t, new MapDeserializer()).create();

			Set<Map.Entry<String, JsonElement>> setJ = jObject.entrySet();
			for (Map.Entry<String, JsonElement> entry : setJ) {
				JsonElement value = entry.getValue();
				// Members whose value is JSON null match none of the branches and are left out of
				// the map.
				if (value instanceof JsonObject) {
					Map<String, Object> tempMap = gson.fromJson(entry.getValue()
							.toString(), new HashMap<String, Object>()
							.getClass());
					map.put(entry.getKey(), tempMap);
				} else if (value instanceof JsonArray) {
					List list = gson.fromJson(entry.getValue().toString(),
							new ArrayList<Object>().getClass());
					map.put(entry.getKey(), list);
				} else if (value instanceof JsonPrimitive) {
					JsonPrimitive prim = value.getAsJsonPrimitive();
					if (prim.isBoolean()) {
						map.put(entry.getKey(), prim.getAsBoolean());
					} else if (prim.isString()) {
						map.put(entry.getKey(), prim.getAsString());
					} else if (prim.isNumber()) {
						// Kept as the Number that getAsNumber returns, not converted to Double, so
						// callers must not cast these values to a specific boxed type.
						map.put(entry.getKey(), prim.getAsNumber());
					}
				}
			}
		}

		return map;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> parseMap(JsonElement json) {
		Map<String, Object> map = null;
		if (json != null && json instanceof JsonObject) {
			JsonObject jObject = (JsonObject) json;
			map = new HashMap<>();

			Type t = new TypeToken<Map<String, Object>>() {

			}.getType();

			Gson gson = (new GsonBuilder()).registerTypeAdapter(t, new MapDeserializer()).create();

			Set<Map.Entry<String, JsonElement>> setJ = jObject.entrySet();
			for (Map.Entry<String, JsonElement> entry : setJ) {
				JsonElement value = entry.getValue();
				if (value instanceof JsonObject) {
					Map<String, Object> tempMap = gson.fromJson(entry.getValue()
							.toString(), new HashMap<String, Object>()
							.getClass());
					map.put(entry.getKey(), tempMap);
				} else if (value instanceof JsonArray) {
					List list = gson.fromJson(entry.getValue().toString(),
							new ArrayList<Object>().getClass());
					map.put(entry.getKey(), list);
				} else if (value instanceof JsonPrimitive) {
					JsonPrimitive prim = value.getAsJsonPrimitive();
					if (prim.isBoolean()) {
						map.put(entry.getKey(), prim.getAsBoolean());
					} else if (prim.isString()) {
						map.put(entry.getKey(), prim.getAsString());
					} else if (prim.isNumber()) {
						map.put(entry.getKey(), prim.getAsNumber());
					}
				}
			}
		}

		return map;
	}
}
