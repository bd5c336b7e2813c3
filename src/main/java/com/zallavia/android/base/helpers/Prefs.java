/*
 * Thin static access to the app's default SharedPreferences. The instance is fetched once through
 * the application context and cached. Each put or remove opens its own editor and writes it
 * through apply, which uses Editor.apply when reflection finds it and falls back to commit
 * otherwise.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public class Prefs {

	private static SharedPreferences prefsRef;
	

	
	
	public static void readAllPrefs(Context context) {
		Map<String, ?> p = get(context).getAll();
		Iterator iterator = p.entrySet().iterator();
		while (iterator.hasNext())  {
			Map.Entry<String,?> entry = (Map.Entry<String,?>)iterator.next();
			Mlog.d("pref", "  " + entry.getKey() + " = " + entry.getValue().toString());
		}
	}
	
	/**
	 * Caches the first result. Using the application context keeps the cached object from holding
	 * on to the caller's Activity.
	 */
	public static SharedPreferences get(Context context) {
		if (prefsRef == null) {
			prefsRef = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefsRef;
	}
	
	public static boolean contains(String key, Context context) {
		return get(context).contains(key);
	}
	
	public static void putString(String key, String value, Context context) {		
		Editor editor = get(context).edit();
		editor.putString(key, value);
		apply ( editor );
	}
	
	public static void putInt(String key, int value, Context context) {		
		Editor editor = get(context).edit();
		editor.putInt(key, value);
		apply ( editor );
	}
		
	public static void putLong(String key, long value, Context context) {		
		Editor editor = get(context).edit();
		editor.putLong(key, value);
		apply ( editor );
	}
	
	public static long getLong(String key, Context context) {
		// A missing key reads as -1, so a stored -1 cannot be told apart from an absent key
		// without calling contains; getString and getBool likewise return null and false.
		return get(context).getLong(key, -1);
	}
	
	public static void removeKey(String key, Context context) {		
		Editor editor = get(context).edit();
		editor.remove(key);
		apply ( editor );
	}
	
	public static String getString(String key, Context context) {
		return get(context).getString(key, null);
	}
	
	public static int getInt(String key, Context context) {
		return get(context).getInt(key, -1);
	}	
	
	public static boolean getBool(String key, Context context) {
		return get(context).getBoolean(key, false);
	}	
	
	public static void putBool(String key, boolean value, Context context) {		
		Editor editor = get(context).edit();
		editor.putBoolean(key, value);
		apply ( editor );
	}

	/**
	 * Looked up once when the class loads; it is null when Editor has no apply method.
	 */
	private static final Method sApplyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		try {
			Class cls = Editor.class;
			return cls.getMethod("apply");
		} catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	/**
	 * Prefers the asynchronous apply. If apply is unavailable or invoking it fails, the
	 * synchronous commit writes the change instead.
	 */
	private static void apply(Editor editor) {
		if (sApplyMethod != null) {
			try {
				sApplyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
				// fall through
			} catch (IllegalAccessException unused) {
				// fall through
			}
		}
		editor.commit();
	}

}
