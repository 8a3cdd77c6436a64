/*
 * Android Application that keeps process-wide helpers in static fields, most built lazily by their
 * accessors on first call, and tracks open activities as weak references in a list capped at 50.
 * The constructor sets mApplication, the network sender and the activity list, and onCreate sets
 * mContext, so accessors that build from those only work once both have run. resetMetadata pushes
 * JSON metadata arrays into the model classes and sets a flag on success, which clearMetaData and
 * parse errors reset. Upgrades from older version codes migrate the locale and drop stored
 * metadata.
 */
package jp.dradeto.dradeto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.talvalin.android.app.BaseApplication;
import jp.talvalin.android.cache.TimedDBBitmapCache;
import jp.talvalin.android.cache.TimedFileFileCache;
import jp.talvalin.android.concurrent.HttpCachedFileLoader;
import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.android.util.IOUtils;
import jp.dradeto.dradeto.helpers.AdHelper;
import jp.dradeto.dradeto.helpers.AppUriHelper;
import jp.dradeto.dradeto.helpers.LocaleHelper;
import jp.dradeto.dradeto.helpers.NetworkConnectionChangedSender;
import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.models.Tag;
import jp.dradeto.dradeto.models.kawaseCalc.Kawase;
import jp.dradeto.dradeto.models.kawaseCalc.KawaseCalc;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends BaseApplication {

	public static enum Mode {
		DEVELOPMENT,
		TEST,
		RELEASE
	}
	/**
	 * Fixed at RELEASE, so every modeIs(Mode.RELEASE) check is true, the debug logging it guards
	 * is skipped and getErrorReportingTo picks its release recipient.
	 */
	public static final Mode APP_EXEC_MODE = Mode.RELEASE;
	private static final int VERSION_CODE__LANGUAGE_SWITCING_FUNCTION_ADDED = 2014080701;
	private static final int VERSION_CODE__WEB_API_CHANGED = 2014122301;

	public static final float StandardImageAspectRatio = 0.625f;
	/**
	 * True only after resetMetadata has parsed all four arrays; the constructor, clearMetaData and
	 * a JSON parse error set it back to false.
	 */
	private static boolean mWasInitializingMetaData = false;

	private static Context 		mContext;
	private static App 	  mApplication;
	private static AppPreference 		mPreference;
	private static AppAPI				mAPI;
	private static AppDB				mDB;
	private static HttpCachedFileLoader	mVideoLoader;
	private static HttpCachedImageLoader 	mImageLoader;
	private static LocaleHelper			mLocale;
	private static AppUriHelper			mUriHelper;
	private static NetworkConnectionChangedSender mNetworkConnectionChangedSender;
	private static KawaseCalc			mKawaseCalc;
	private static AdHelper				mAd;

	private static AppActivity					mActivity;
	private static LinkedList<WeakReference<Activity>> mActivityStack;

	public static AdHelper AD() {
		if (null == mAd)
			mAd = new AdHelper();
		return mAd;
	}

	public static AppAPI API() {
		// Built from the version code of the instance stored by the constructor, so this must not
		// be called before the Application object exists.
		if (null == mAPI)
			mAPI = new AppAPI (mApplication.getVersionCode ());
		return mAPI;
	}	

	public static AppDB DB() {
		if (null == mDB)
			mDB = new AppDB (mContext);
		return mDB;
	}

	public static Context getContext () {
		return mContext;
	}

	public static AppActivity getCurrentActivity () {
		return mActivity;
	}

	public static NetworkConnectionChangedSender getNetworkConnectionChangedHandler() {
		return mNetworkConnectionChangedSender;
	}

	public static boolean hasNetworkConnectionNow() {
		boolean result = false;
		// getActiveNetworkInfo returns null when there is no active network; the resulting
		// NullPointerException, like any other exception, is swallowed and leaves the result
		// false.
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			result = cm.getActiveNetworkInfo().isConnected();
	    } catch(Exception e){
	    }
		
		return result;
	}

	public static HttpCachedImageLoader ImageLoader () {
		if (null == mImageLoader) {
			final int EXPIRED_DAYS = 30;
			// 30 days in ms: 30*24*60*60 = 2,592,000 stays an int, and the final 1000L makes the
			// product a long, 2,592,000,000, which would not fit in an int.
			TimedDBBitmapCache strage = new TimedDBBitmapCache (mContext, "image_loader_cache", EXPIRED_DAYS * 24 * 60 * 60 * 1000L);
			// A failed cleanup of expired entries is only printed; the loader is still built over
			// the cache.
			try {
				strage.cleanup();
				Log.i(App.class.getSimpleName(), "Cleaned image cache.");
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
			// Core and maximum size 1 with an unbounded queue, so image requests run one at a time
			// in the order they were queued.
			ThreadPoolExecutor executor = new ThreadPoolExecutor (1, 1, 15, TimeUnit.SECONDS, queue);
			mImageLoader = new HttpCachedImageLoader (mContext, strage);
			mImageLoader.setExecutorService(executor);
		}

		return mImageLoader;
	}

	public static boolean isRequireUpdateMetaData() {
		JSONObject data = Preference().getMetadata();
		long updatedAt = Preference().getLastUpdatedMetadata();
		// Stale when nothing is stored or the last update is more than 24 hours (86,400,000 ms,
		// within int range) before now.
		return (null == data || updatedAt < System.currentTimeMillis() - 60 * 60 * 1000 * 24);
	}

	public static LocaleHelper Locale() {
		if (null == mLocale) {
			mLocale = new LocaleHelper(mContext);
		}
		
		return mLocale;
	}

	public static boolean modeIs (Mode mode) {
		return (APP_EXEC_MODE == mode);
	}

	/**
	 * Removes the first entry that refers to exactly this activity; entries whose activity was
	 * already collected are skipped but left in the list, and an unlisted activity changes
	 * nothing.
	 */
	public static void popActivityFromStack(Activity activity) {
		WeakReference<Activity> target = null;
		Activity a;
		for (WeakReference<Activity> ref : mActivityStack) {
			a = ref.get();
			if (null == a)
				continue;
			if (a == activity) {
				target = ref;
				break;
			}
		}

		if (null != target) {
			mActivityStack.remove(target);
			if (! modeIs(Mode.RELEASE))
				Log.i(activity.getClass().getSimpleName(), "Removed at the processing of restrict activity stacks.");
		}
	}

	public static void popActivityFromStackOnOverResrict() {
		// Keeps at most 50 entries. push adds at the head, so pollLast removes and finishes the
		// oldest activity first.
		while (50 < mActivityStack.size()) {
			WeakReference<Activity> refActivity = mActivityStack.pollLast();
			if (null != refActivity) {
				// Entries whose activity was already collected are dropped without finishing
				// anything.
				Activity activity = refActivity.get();
				if (null != activity) {
					activity.finish();
					if (! modeIs(Mode.RELEASE))
						Log.i(activity.getClass().getSimpleName(), "Finished by the processing of restrict activity stacks.");
				}
			}
		}

	}

	public static void popAllActivityFromStack() {
		while (mActivityStack.size() > 0) {
			WeakReference<Activity> refActivity = mActivityStack.pollFirst();
			if (null != refActivity) {
				Activity activity = refActivity.get();
				if (null != activity) {
					activity.finish();
					if (! modeIs(Mode.RELEASE))
						Log.i(activity.getClass().getSimpleName(), "Finished by the processing of restrict activity stacks.");
				}
			}
		}
	}

	public static AppPreference Preference() {
		if (null == mPreference)
			mPreference = new AppPreference (mContext);
		return mPreference;
	}

	/**
	 * Pushes to the head, then trims to 50; for example, pushing a 51st entry finishes the oldest
	 * one.
	 */
	public static void pushActivityToStack(Activity activity) {
		WeakReference<Activity> refActivity = new WeakReference<Activity>(activity);
		mActivityStack.push(refActivity);
		App.popActivityFromStackOnOverResrict();
	}

	public static void resetMetadata(JSONObject data) {
		// A null object is ignored and leaves the flag unchanged.
		if (null != data) {
			// The arrays are applied in this order; if a later key is missing or not an array,
			// those applied before it stay applied while the flag turns false.
			try {
				Region.updateRegionsFromJson(data.getJSONArray("regions"));
				Tag.updateTagsFromJson(data.getJSONArray("tags"));
				Category.updateCategoriesFromJson(data.getJSONArray("categories"));
				Kawase.updateKawasesFromJson(data.getJSONArray("kawase"));
				mWasInitializingMetaData = true;
			} catch (JSONException e) {
				// After a parse error the metadata counts as not initialized.
				mWasInitializingMetaData = false;
				e.printStackTrace();
			}
		}
	}

	public static void setCurrentActivity(AppActivity activity) {
		mActivity = activity;
	}

	public static AppUriHelper Uri() {
		if (null == mUriHelper)
			mUriHelper = new AppUriHelper();
		return mUriHelper;
	}

	/**
	 * Marks the app data directory with a no-media file and uses it as a 30-day file cache; if
	 * building throws FileNotFoundException, the error is printed, null is returned and the next
	 * call tries again.
	 */
	public static HttpCachedFileLoader VideoLoader() {
		if (null == mVideoLoader) {
			try {
				File directory = IOUtils.getAppDataDirectory(mContext);
				IOUtils.putNoMediaFile(directory);
				final int EXPIRED_DAYS = 30;
				TimedFileFileCache strage = new TimedFileFileCache (directory, EXPIRED_DAYS * 24 * 60 * 60 * 1000L);
				strage.cleanup();
				mVideoLoader = new HttpCachedFileLoader (strage);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return mVideoLoader;
	}

	public static KawaseCalc kawaseCalc() {
		if (null == mKawaseCalc)
			mKawaseCalc = new KawaseCalc();
		return mKawaseCalc;
	}

	public static boolean wasInitializingMetadata() {
		return mWasInitializingMetaData;
	}

	public static void clearMetaData() {
		// Both the stored metadata and the flag are reset, so wasInitializingMetadata reads false
		// until resetMetadata succeeds again.
		App.Preference().clearMetadata();
		mWasInitializingMetaData = false;
	}

	public App () {
		mApplication = this;
		mWasInitializingMetaData = false;
		mNetworkConnectionChangedSender = new NetworkConnectionChangedSender ();
		mActivityStack = new LinkedList<WeakReference<Activity>>();
	}

	@Override
	public String getErrorReportingSubject() {
		return String.format("[ErrorReport] v%1$s @ %2$s", getVersionName (), getString(R.string.app_name_long));
	}

	@Override
	public String getErrorReportingTo() {
		return modeIs(Mode.RELEASE) ? "reports@client.example" : "support@developer.example";
	}
	
	@Override
	public void onCreate () {
		// Assigned first, since Locale(), both loaders and the connectivity check in the receiver
		// below all read mContext.
		mContext = this.getApplicationContext();
		super.onCreate();
		App.Locale().syncAppLocaleToActualLocale();
		// Connectivity changes reach the views that follow them.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each connectivity broadcast forwards the current state, computed afresh rather
				// than read from the intent.
				mNetworkConnectionChangedSender.notifyNetworkConnectionChanged(hasNetworkConnectionNow());
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// InformationService is started on every launch, and both loaders are created eagerly so
		// their expired-entry cleanup runs at startup.
		Intent intent = new Intent (this, InformationService.class);
		this.startService(intent);
		App.VideoLoader();
		App.ImageLoader();
	}

	@Override
	protected void onAppUpgrade(int oldVersionCode, int newVersionCode) {
		Log.i ("ON APP UPGRADE", oldVersionCode + " --> " + newVersionCode);
		// For example, old code 2014070101 is below both thresholds, so it gets Traditional
		// Chinese and loses stored metadata; 2014090101 only loses metadata; an old code of 0
		// keeps the locale the helper reports.
		if (oldVersionCode < VERSION_CODE__LANGUAGE_SWITCING_FUNCTION_ADDED) {
			Locale locale;
			LocaleHelper localeHelper = App.Locale();
			
			if (oldVersionCode == 0) {
				locale = localeHelper.getLocale();
			} else {
				locale = Locale.TRADITIONAL_CHINESE;
			}
			localeHelper.setAppLocale(locale);
		}

		if (oldVersionCode < VERSION_CODE__WEB_API_CHANGED) {
			App.Preference().clearMetadata();
		}
	}
}
