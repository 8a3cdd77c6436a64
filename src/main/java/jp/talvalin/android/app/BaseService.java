package jp.talvalin.android.app;

import android.app.Service;

/**
 * Base service offering the same no-op logging hooks that subclasses may override.
 */
public abstract class BaseService extends Service {

	/**
	 * ログ出力用のフックです。この実装では何もしません。
	 * 
	 * 使い方:
	 *   __(String.format("onGetLogin: command:%s", command));
	 */
	protected void __(String aLogcatText) {}
	
	/**
	 * ログ出力用のフックです。この実装では何もしません。
	 * 
	 * 使い方:
	 *   __i(String.format("onGetLogin: command:%s", command));
	 */
	protected void __i(String aLogcatText) {}
}
