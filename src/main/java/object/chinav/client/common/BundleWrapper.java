/*
 * Wraps an Android Bundle to read values leniently and to copy a JSONObject's fields into it. The
 * numeric getters convert Number values directly and otherwise parse the value's text, falling
 * back to 0 when the key is missing or the text does not parse.
 */
package object.chinav.client.common;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

public class BundleWrapper {

	public BundleWrapper(Bundle bundle) {
		mBundle = bundle;
	}
	
	public Bundle getBundle() {
		return mBundle;
	}
	
	public String getString(String key) {
		Object value = mBundle.get(key);
		return value==null? null : value.toString();
	}

	/**
	 * Example: a String "42" gives 42; a String "4.5" makes Integer.valueOf throw, so the result
	 * is 0; a Double 4.5 gives 4 through intValue.
	 */
	public int getInt(String key) {
		int result = 0;
		Object value = mBundle.get(key);
		if (value != null) {
			if (value instanceof Number) {
				result = ((Number)value).intValue();
			}else{
				try {
					result = Integer.valueOf(value.toString());
				} catch (Exception e) {
				}
			}
		}
		
		return result;
	}
	
	public long getLong(String key) {
		long result = 0;
		Object value = mBundle.get(key);
		if (value != null) {
			if (value instanceof Number) {
				result = ((Number)value).longValue();
			}else{
				try {
					result = Long.valueOf(value.toString());
				} catch (Exception e) {
				}
			}
		}
		
		return result;
	}
	
	public double getDouble(String key) {
		double result = 0;
		Object value = mBundle.get(key);
		if (value != null) {
			if (value instanceof Number) {
				result = ((Number)value).doubleValue();
			}else{
				try {
					result = Double.valueOf(value.toString());
				} catch (Exception e) {
				}
			}
		}
		
		return result;
	}

	public void put(JSONObject json) {
		if (json == null) {
			return;
		}
		
		Iterator<?> itKeys = json.keys();
		while(itKeys.hasNext()) {
			String key = String.valueOf(itKeys.next());
			
			// JSON nulls are skipped, so any bundle entry already under that key is left as it
			// was.
			if (json.isNull(key)) {
				continue;
			}
			
			Object value = json.opt(key);
			if (value != null) {
				// Long, Double and Float keep their type; every other Number, such as Integer, is
				// stored with putInt; Booleans, strings and nested objects or arrays are stored as
				// their text.
				if (value instanceof Long) {
					mBundle.putLong(key, (Long)value);
				}else if (value instanceof Double) {
					mBundle.putDouble(key, (Double)value);
				}else if (value instanceof Float) {
					mBundle.putFloat(key, (Float)value);
				}else if (value instanceof Number) {
					mBundle.putInt(key,((Number)value).intValue());
				}else{
					mBundle.putString(key, value.toString());
				}
			}
		}
	}

	private Bundle mBundle;
}
