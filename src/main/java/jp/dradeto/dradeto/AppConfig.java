package jp.dradeto.dradeto;

import jp.talvalin.android.util.ImageUtils;

/**
 * Settings of the app. The web API's address is read from the system property dradeto.endpoint,
 * with the production address as its default.
 */
public class AppConfig {

	/**
	 * Read once when the class loads; setting the property later has no effect.
	 */
	public static final String ENDPOINT_URL = System.getProperty("dradeto.endpoint", "http://www.travel-portal.example/api");

	/**
	 * List and post images: at most 640 px on the long side.
	 */
	public static ImageUtils.ResizeOption ImageResizeOption() {
		return new ImageUtils.ResizeOption(640, ImageUtils.ResizePolicy.InBound);
	}

	/**
	 * Ad banners keep their colours as PNG.
	 */
	public static ImageUtils.ResizeOption ImageResizeOptionForAd() {
		// Bounds of 640 by 640, saved as PNG; PNG is lossless, so Bitmap.compress ignores the
		// quality of 100.
		return new ImageUtils.ResizeOption(640, 640, ImageUtils.ResizePolicy.InBound, android.graphics.Bitmap.CompressFormat.PNG, 100);
	}
}
