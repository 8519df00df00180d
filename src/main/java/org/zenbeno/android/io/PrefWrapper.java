/*
 * Static helpers that store and read String and int values in one private SharedPreferences file
 * named after the app's package; each write is committed synchronously, and clear removes every
 * key in that file.
 */
package org.zenbeno.android.io;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefWrapper {

	// Stringのput
	public synchronized static void put(final Context context, final String key,
			final String value) {
		PrefWrapper.get(context).edit().putString(key, value).commit();
	}

	// Stringのget
	public synchronized static String get(final Context context, final String key,
			final String defaultValue) {
		return PrefWrapper.get(context).getString(key, defaultValue);
	}

	// intのput
	public synchronized static void put(final Context context, final String key,
			final int value) {
		PrefWrapper.get(context).edit().putInt(key, value).commit();
	}

	// intのget
	public synchronized static int get(final Context context, final String key,
			final int defaultValue) {
		return PrefWrapper.get(context).getInt(key, defaultValue);
	}

	private static SharedPreferences get(final Context context) {
		return context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
	}

	// 全消し
	public static synchronized void clear(final Context context) {
		PrefWrapper.get(context).edit().clear().commit();
	}
}
