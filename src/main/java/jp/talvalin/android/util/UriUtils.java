/*
 * Tells whether the content resolver can open the Uri by opening a stream and closing it again;
 * any exception, or a null stream, counts as not there.
 */
package jp.talvalin.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * Uri に関するユーティリティクラスです。
 */
public class UriUtils {
	/**
	 * Uri の指す内容が開けるか否か確認します。
	 * @return true：開ける場合
	 */
	static public boolean exists(Context context, Uri uri) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return in != null;
		} catch (Exception e) {
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
