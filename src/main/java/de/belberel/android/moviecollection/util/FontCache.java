/*
 * Lazily loads font files from the app's assets and keeps each in a static field, so later calls
 * reuse the loaded typeface instead of reading the asset again; apply sets one typeface on several
 * text views.
 */
package de.belberel.android.moviecollection.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontCache {

	/**
	 * Each field stays null until its getter first runs; the getter then stores the loaded
	 * typeface here for all later calls.
	 */
	private static Typeface regular = null;
	private static Typeface bold = null;
	private static Typeface boldItalic = null;
	private static Typeface italic = null;
	private static Typeface light = null;
	private static Typeface lightItalic = null;
	private static Typeface condensedBold = null;
	private static Typeface medium = null;

	private static Typeface condensedItalic = null;

	private static Typeface condensedLight = null;

	private static Typeface mediumItalic = null;

	private static Typeface condensedRegular = null;

	/**
	 * The context is only used on the first call, to reach the asset manager; afterwards the
	 * cached typeface comes back whichever context is passed.
	 */
	public static Typeface getRegular(final Context context) {
		if (regular == null) {
			// If the asset cannot be read, Typeface.createFromAsset throws and the field stays
			// null, so the next call tries again.
			regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		}
		return regular;
	}

	/**
	 * Null entries in views are skipped, so callers can pass views that may be absent from a
	 * layout.
	 */
	public static void apply(final Typeface typeface, final TextView... views) {
		for (final TextView textView : views) {
			if (textView != null) {
				textView.setTypeface(typeface);
			}
		}
	}

	public static Typeface getItalic(final Context context) {
		if (italic == null) {
			italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
		}
		return italic;
	}

	public static Typeface getLightItalic(final Context context) {
		if (lightItalic == null) {
			lightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
		}
		return lightItalic;
	}

	public static Typeface getLight(final Context context) {
		if (light == null) {
			light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		}
		return light;
	}

	public static Typeface getCondensedRegular(final Context context) {
		if (condensedRegular == null) {
			condensedRegular = Typeface.createFromAsset(context.getAssets(),
					"fonts/RobotoCondensed-Regular.ttf");
		}
		return condensedRegular;
	}

	public static Typeface getCondensedLight(final Context context) {
		if (condensedLight == null) {
			condensedLight = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
		}
		return condensedLight;
	}

	public static Typeface getCondensedItalic(final Context context) {
		if (condensedItalic == null) {
			condensedItalic = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Italic.ttf");
		}
		return condensedItalic;
	}

}
