/*
 * Holds one lazily loaded, process-wide Hashtable in which asset keys load first and saved keys
 * replace them. JSON objects become Hashtables, arrays become Vectors and numbers become Integer,
 * Long or Double; the typed getters fall back to a default when the stored type differs. set
 * changes only memory, and write converts the whole table back to JSON and overwrites the saved
 * file.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Key/value settings: the defaults shipped in assets/bfgsettings.json, overlaid by what write()
 * last saved as bfgsettings.json in the app's files directory. Loaded lazily on first access.
 */
public class bfgSettings {
	private static final String TAG = "bfgSettings";
	private static final String SETTINGS_FILE = "bfgsettings.json";

	/**
	 * Null until a load runs with a context; getSettings and write are both synchronized on the
	 * class.
	 */
	private static Hashtable<String, Object> settings = null;

	private static synchronized Hashtable<String, Object> getSettings() {
		if (settings == null) {
			Hashtable<String, Object> loaded = new Hashtable<String, Object>();
			Context context = bfgManager.getBaseContext();
			if (context != null) {
				try {
					InputStream in = context.getAssets().open(SETTINGS_FILE);
					loaded.putAll(parse(readAll(in)));
				} catch (IOException e) {
					// A missing asset only logs a warning; the saved file is still read below.
					Log.w(TAG, "No shipped " + SETTINGS_FILE);
				}
				File saved = new File(context.getFilesDir(), SETTINGS_FILE);
				if (saved.exists()) {
					try {
						// putAll after the asset load lets saved keys replace shipped ones, e.g.
						// asset {"a":1,"b":2} and saved {"b":3} give a=1, b=3.
						loaded.putAll(parse(readAll(new FileInputStream(saved))));
					} catch (IOException e) {
						Log.e(TAG, "Cannot read saved settings", e);
					}
				}
			} else {
				// Not cached, so the files are still read once bfgManager has started.
				Log.w(TAG, "Settings used before bfgManager was started");
				return loaded;
			}
			settings = loaded;
		}
		return settings;
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks and closes it even when reading
	 * fails.
	 */
	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static Hashtable<String, Object> parse(String text) {
		try {
			return fromJSONObject(new JSONObject(text));
		} catch (JSONException e) {
			// Malformed text yields an empty table, so a corrupt saved file leaves the asset
			// defaults in force.
			Log.e(TAG, "Malformed settings JSON", e);
			return new Hashtable<String, Object>();
		}
	}

	private static Hashtable<String, Object> fromJSONObject(JSONObject object) throws JSONException {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = fromJSONValue(object.get(key));
			// Null and JSON null members are dropped, since a Hashtable refuses null values.
			if (value != null) {
				table.put(key, value);
			}
		}
		return table;
	}

	private static Object fromJSONValue(Object value) throws JSONException {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return fromJSONObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Vector<Object> vector = new Vector<Object>();
			for (int i = 0; i < array.length(); i++) {
				// Array elements that are null stay as null Vector elements rather than being
				// dropped.
				vector.add(fromJSONValue(array.get(i)));
			}
			return vector;
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			long l = ((Number) value).longValue();
			// Whole numbers that fit in an int become Integer, e.g. 42; larger ones such as
			// 5000000000 stay Long.
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) l);
			}
			return Long.valueOf(l);
		}
		if (value instanceof Number) {
			// Any other number, e.g. 1.5, is stored as a Double.
			return Double.valueOf(((Number) value).doubleValue());
		}
		return value;
	}

	private static Object toJSONValue(Object value) throws JSONException {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys go through String.valueOf and nested values recurse; a null element inside
				// a collection becomes JSON null, matching how arrays are read back.
				object.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
			}
			return object;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJSONValue(item));
			}
			return array;
		}
		if (value == null) {
			return JSONObject.NULL;
		}
		return value;
	}

	public static Object get(String key) {
		return getSettings().get(key);
	}

	/**
	 * A null value removes the key.
	 */
	public static void set(String key, Object value) {
		if (key == null) {
			return;
		}
		// Hashtable cannot hold null values, so null maps to removal.
		if (value == null) {
			getSettings().remove(key);
		} else {
			getSettings().put(key, value);
		}
	}

	public static int getInteger(String key, int def) {
		Object value = get(key);
		if (value instanceof Number) {
			// Non-integral numbers truncate, e.g. 2.9 gives 2; a string such as "5" gives def.
			return ((Number) value).intValue();
		}
		return def;
	}

	public static boolean getBoolean(String key, boolean def) {
		Object value = get(key);
		// Only a real Boolean counts; the string "true" gives def.
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return def;
	}

	/**
	 * Numbers are returned as their text.
	 */
	public static String getString(String key, String def) {
		Object value = get(key);
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return def;
	}

	/**
	 * Saves the whole current table to the app's files directory.
	 */
	public static synchronized void write() {
		Context context = bfgManager.getBaseContext();
		if (context == null) {
			Log.w(TAG, "Cannot write settings before bfgManager was started");
			return;
		}
		// The whole table is saved, including keys that came only from the asset, so afterwards
		// the saved copy of those keys overrides the asset on load.
		String text = writeToJSON(getSettings());
		if (text == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			// FileOutputStream replaces any earlier content of the file.
			out = new FileOutputStream(new File(context.getFilesDir(), SETTINGS_FILE));
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "Cannot write settings", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close settings file", e);
				}
			}
		}
	}

	/**
	 * Returns the table as JSON text, nested tables and collections included; null on failure.
	 */
	public static String writeToJSON(Hashtable<String, ?> table) {
		if (table == null) {
			return null;
		}
		try {
			return toJSONValue(table).toString();
		} catch (JSONException e) {
			Log.e(TAG, "Cannot convert settings to JSON", e);
			return null;
		}
	}
}
