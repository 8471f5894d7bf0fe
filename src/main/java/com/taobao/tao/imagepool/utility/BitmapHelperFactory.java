/*
 * Picks a decoder for image bytes by asking each registered IBitmapHelper in order whether it
 * supports them, then decodes with the first one that does. Only the system decoder is registered,
 * so support means that Android could read the image's bounds.
 */
package com.taobao.tao.imagepool.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Turns image bytes into bitmaps through the first IBitmapHelper that supports them.
 */
public class BitmapHelperFactory {
	/**
	 * Helpers are asked in array order, and the first one that says yes decodes.
	 */
	private static final IBitmapHelper[] HELPERS = { new SystemBitmapHelper() };

	/**
	 * type is a file name or URL; with null bytes only its extension is judged.
	 */
	public static boolean isSupport(byte[] sourceData, String type) {
		return getHelper(sourceData, type) != null;
	}

	/** The decoded bitmap, or null when no helper supports the data. */
	public static Bitmap Bytes2Bimap(byte[] sourceData, String type) {
		IBitmapHelper helper = getHelper(sourceData, type);
		return helper == null ? null : helper.Bytes2Bimap(sourceData, type);
	}

	private static IBitmapHelper getHelper(byte[] sourceData, String type) {
		for (IBitmapHelper helper : HELPERS) {
			if (helper.isSupport(sourceData, type)) {
				return helper;
			}
		}
		return null;
	}

	/**
	 * Android's own decoder: JPEG, PNG, GIF, BMP and WebP.
	 */
	static class SystemBitmapHelper implements IBitmapHelper {
		private static final String[] TYPES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

		public Bitmap Bytes2Bimap(byte[] sourceData, String type) {
			return BitmapFactory.decodeByteArray(sourceData, 0, sourceData.length);
		}

		public boolean isSupport(byte[] sourceData, String type) {
			if (sourceData != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decoding the bounds only reads the header without allocating pixels, and a
				// positive outWidth means Android recognised the format.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(sourceData, 0, sourceData.length, opts);
				return opts.outWidth > 0;
			}
			// With bytes present, the type string is ignored. For example, "a.JPG" matches after
			// lower-casing, but only when there are no bytes.
			if (type != null) {
				String t = type.toLowerCase();
				for (String ext : TYPES) {
					if (t.endsWith(ext)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
