package me.galvedex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

	/**
	 * Hides the soft keyboard from the focused view; does nothing when no view has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isEmptyString(String text) {
		return text == null || text.trim().length() == 0;
	}
}
