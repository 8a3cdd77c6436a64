/*
 * Sets up process-wide services at start-up and exposes the app's version data. onCreate first
 * installs an UncaughtExceptionReporter as the default exception handler when reporting is
 * enabled. It then compares the version code stored in private preferences with the installed one
 * and calls onAppUpgrade when the installed code is higher. getUiHandler and runOnUiThread share
 * one static main-looper Handler for posting work from any thread. BaseActivity reads the
 * reporter, recipient and subject from here when it offers to send a report.
 */
package jp.talvalin.android.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jp.talvalin.java.misc.UncaughtExceptionReporter;

public abstract class BaseApplication extends Application {

	/**
	 * The name of the private preferences file, and the key inside it that holds the last version
	 * code seen.
	 */
	private final String APPLICATION_MIGRATION_SUPPORT = "_application_upgrade_support";
	private final String APPLICATION_MIGRATION_SUPPORT_VERSION = "_application_upgrade_support_version";

    /**
     * Static, so the whole process shares one handler; it is created on first use.
     */
    private static Handler mHandler;
    private UncaughtExceptionReporter mErrorHandler;

    public static Handler getUiHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    /**
     * Always posts, so even on the main thread the action runs later, after the current message.
     */
    public static void runOnUiThread(Runnable action) {
        getUiHandler().post(action);
    }

    public UncaughtExceptionReporter getErrorHandler() {
    	return mErrorHandler;
    }

    public boolean getErrorReportingEnabled() {
		return true;
	}

    public String getErrorReportingSubject() {
    	// Throws here; a subclass that keeps reporting enabled must override this and
    	// getErrorReportingTo, which BaseActivity reads when the user agrees to send a report.
    	throw new RuntimeException("You should override this.");
    }

    public String getErrorReportingTo() {
    	throw new RuntimeException("You should override this.");
    }

    // Version Code 系
    public PackageInfo getPackageInfo() {
    	PackageInfo info = null;
    	String pn = getPackageName();
	    try {
	    	// バージョンコードの取得
            //PackageInfo系は、PackageManagerから取得
	    	info = getPackageManager().getPackageInfo(pn, PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	    	// バージョン情報の取得失敗
	    	e.printStackTrace();
	    }
    	return info;
    }

    public int getVersionCode() {
    	PackageInfo pi = getPackageInfo();
    	// Returns 0 when the lookup fails; getVersionName returns null in the same case.
    	return (pi != null) ? pi.versionCode : 0;
    }

    public String getVersionName() {
    	PackageInfo pi = getPackageInfo();
    	return (pi != null) ? pi.versionName : null;
    }

    /**
     * マイグレーションが必要な場合に呼ばれます。
     * @param fromVersionCode
     * @param toVersionCode
     */
    protected void onAppUpgrade(int fromVersionCode, int toVersionCode) {}

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before the upgrade check, so a crash inside onAppUpgrade also reaches the
        // reporter.
        if (getErrorReportingEnabled()) {
        	mErrorHandler = new UncaughtExceptionReporter(this);
        	Thread.setDefaultUncaughtExceptionHandler(mErrorHandler);
        }

        // アプリケーションの更新に対応
        try {
            // Looks up the app's own package, wherever the application class lives.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            int newVersion = packageInfo.versionCode;
            SharedPreferences pref = getSharedPreferences(APPLICATION_MIGRATION_SUPPORT, 0);
            // Defaults to 0, so on a first install onAppUpgrade(0, current) is called once.
            int oldVersion = pref.getInt(APPLICATION_MIGRATION_SUPPORT_VERSION, 0);
            // For example, stored 3 and installed 5 gives onAppUpgrade(3, 5) and then stores 5.
            // The same version or a downgrade does nothing and keeps the stored value.
            if (oldVersion < newVersion) {
                onAppUpgrade(oldVersion, newVersion);
            	// Saved only after onAppUpgrade returns, so a migration that throws runs again on
            	// the next launch.
            	pref.edit().putInt(APPLICATION_MIGRATION_SUPPORT_VERSION, newVersion).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "onCreate", e);
        }
    }
}
