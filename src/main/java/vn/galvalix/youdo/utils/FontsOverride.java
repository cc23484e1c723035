/*
 * Loads a typeface from the app's assets and writes it through reflection into a named static
 * field of Typeface. Code that reads that field afterwards gets the asset font. A missing field or
 * denied access only prints a stack trace.
 */
package vn.galvalix.youdo.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontsOverride {
	protected static void replaceFont(final String staticTypefaceFieldName, final Typeface newTypeface) {
		try {
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			// The field may not be public, so access checks are switched off before writing.
			staticField.setAccessible(true);
			// The null target works because the field is static.
			staticField.set(null, newTypeface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static void setDefaultFont(Context context, final String staticTypefaceFieldName, final String fontAssetName) {
		final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		replaceFont(staticTypefaceFieldName, regular);
	}
}
