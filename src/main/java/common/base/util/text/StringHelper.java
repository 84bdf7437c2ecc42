/*
 * getString flattens a resource's possibly styled text into a plain String. builderOf starts a
 * mutable builder from the given text.
 */
package common.base.util.text;

import android.content.Context;

/**
 * Text helpers for resource strings and URL building.
 */
public final class StringHelper {

	public static String getString(Context context, int resId) {
		return context.getResources().getText(resId).toString();
	}

	public static StringBuilder builderOf(String text) {
		return new StringBuilder(text);
	}
}
