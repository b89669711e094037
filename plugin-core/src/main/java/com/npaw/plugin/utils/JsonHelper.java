package com.npaw.plugin.utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversions shared by the HTTP manager, the configuration task and the modules.
 */
public class JsonHelper {

	/**
	 * A single instance shared by all callers. java.util.Random can be used from several threads.
	 */
	private static final Random random = new Random();

	/**
	 * Converts a map into a JSONObject; nested maps become nested objects.
	 */
	public static JSONObject toJSON(Map<String, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		if (map != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Map) {
					value = toJSON((Map<String, ?>) value);
				}
				// JSONObject.put removes the key when given a Java null, so NULL keeps the key as
				// an explicit JSON null.
				json.put(entry.getKey(), value == null ? JSONObject.NULL : value);
			}
		}
		return json;
	}

	/**
	 * Converts a JSONObject into a map; values keep their JSON types, so strings stay strings.
	 */
	public static Map<String, Object> toMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			// Only nested objects become maps. A JSONArray stays a JSONArray, and a JSON null
			// stays JSONObject.NULL.
			if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * A random number that makes each request URL different, so no cache answers it.
	 */
	public static long rndAvoidCache() {
		// The value may be negative.
		return random.nextLong();
	}

	/**
	 * Reads the balancer's answer, a JSON array of resource URLs, in the order given.
	 */
	public static List<Uri> parseSmartSwitchResult(String result) throws JSONException {
		// Throws JSONException when the text is not an array. An empty array gives an empty list.
		JSONArray array = new JSONArray(result);
		List<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < array.length(); i++) {
			uris.add(Uri.parse(array.getString(i)));
		}
		return uris;
	}
}
