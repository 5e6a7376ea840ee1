/*
 * Returns the app's private shared preferences file, named CTP_PREFS, for the given context.
 */
package it.galvenex.MondadoriEDU.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences("CTP_PREFS", Context.MODE_PRIVATE);
	}
}
