package com.brabetix.android.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the assets, each loaded once (createFromAsset is slow and leaks on old devices).
 */
public class Typefaces {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * @param assetPath e.g. "fonts/lato_regular.ttf"; null when the font cannot be loaded
	 */
	public static Typeface get(Context c, String assetPath) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				try {
					cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
					return null;
				}
			}
			return cache.get(assetPath);
		}
	}
}
