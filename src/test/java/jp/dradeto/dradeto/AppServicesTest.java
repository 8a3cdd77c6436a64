/*
 * Robolectric tests that drive the app through AppHost and AppTestSupport against a server whose
 * requests are recorded. They check the dialogs, screens, notifications, alarms and intents the
 * app produces. Most tests launch the home list first, act through clicks or direct lifecycle
 * calls, and wait for background work with AppHost.waitFor. The network is faked on the
 * ConnectivityManager shadow and announced with a broadcast, as on a device. The process state is
 * reset after every test.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jp.dradeto.dradeto.activities.PostActivity;
import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.activities.SetupActivity;
import jp.dradeto.dradeto.activities.WebViewActivity;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.widget.NoneNetworkNotifiyerView;
import jp.dradeto.stub.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The app-wide jobs: display language, footer pages, information notifications, the error
 * report, offline, analytics and the upgrade (jobs 13, 15 to 20).
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

	@After
	public void tearDown() throws Exception {
		// The tests change App's static state and preferences; resetting them keeps each test
		// independent of the order they run in.
		AppTestSupport.resetProcess();
	}

	/**
	 * The network info from before going offline, kept so that setNetwork(true) can restore the
	 * same one.
	 */
	private static NetworkInfo sConnected;

	/**
	 * Turns the network off or on again, and tells it as Android does.
	 */
	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The info is saved only when turning the network off; turning it on without an earlier
		// off sets null, which still means offline.
		if (!connected) sConnected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(connected ? sConnected : null);
		App.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast before the caller checks the banner.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aConfirmedLanguageRestartsTheAppAskingTheApiInThatLanguage() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.findViewById(R.id.change_display_language).performClick();
		AlertDialog languages = AppTestSupport.dialog();
		// Row 1 of the locale options is the Traditional Chinese name; clicking it opens a confirm
		// dialog rather than switching at once.
		assertEquals("繁體中文", languages.getListView().getAdapter().getItem(1));
		shadowOf(languages).clickOnItem(1);
		AlertDialog confirm = AppTestSupport.dialog();
		assertEquals(home.getString(R.string.confirm_changing_display_language), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The old home screen finishes because popAllActivityFromStack runs before the new task
		// starts.
		AppHost.waitFor("the restart", home::isFinishing);

		assertEquals(Locale.TRADITIONAL_CHINESE, App.Preference().getUserLocale());
		assertNull(App.Preference().getMetadata());
		// The restarted list finds the metadata cleared and starts SetupActivity, which is run by
		// hand here. The region title and the lang parameter of the last request show that the new
		// language reached the API.
		PostListActivity restarted = AppTestSupport.startNext(home);
		Intent setup = shadowOf(restarted).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		final SetupActivity setupActivity = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
		AppHost.waitFor("the setup", setupActivity::isFinishing);
		assertEquals("大阪", Region.fromId(2).title);
		List<String> asked = AppTestSupport.server().requests();
		assertTrue(asked.get(asked.size() - 1).contains("lang=zh&"));
	}

	@Test
	public void aFooterLinkOpensItsPageAndStoreLinksLeaveAsMarketLinks() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.findViewById(R.id.user_agreement).performClick();
		WebViewActivity page = AppTestSupport.startNext(home);
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("http://www.travel-guide.example/en/kiyaku.html", shadowOf(web).getLastLoadedUrl());

		// For a store page shouldOverrideUrlLoading returns true and starts a VIEW intent with the
		// market scheme instead; a page of the site returns false and stays in the WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=jp.example.app"));
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jp.example.app", store.getDataString());
		assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.travel-guide.example/en/policy.html"));
	}

	@Test
	public void theInformationServiceNotifiesSetsTheNextCheckAndANotificationOpensItsLink() throws Exception {
		PostListActivity home = AppHost.launch().get();
		Intent started = shadowOf((Application) App.getContext()).getNextStartedService();
		assertEquals(InformationService.class.getName(), started.getComponent().getClassName());
		// Setting the last check time shows that the service sends it as more_newer_at and then
		// moves it forward.
		App.Preference().putLastInformationRequestTime("2026-11-01 00:00:00");

		// The service is started with start id 1, and the test waits until it stops itself, which
		// marks the end of the check.
		final InformationService service = Robolectric.buildService(InformationService.class, started).create().startCommand(0, 1).get();
		AppHost.waitFor("the check", () -> shadowOf(service).isStoppedBySelf());

		assertTrue(AppTestSupport.server().requests().stream().anyMatch(r -> r.startsWith("/informations.php") && r.contains("more_newer_at=2026-11-01")));
		assertTrue(!"2026-11-01 00:00:00".equals(App.Preference().getLastInformationRequestTime()));
		NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> raised = shadowOf(manager).getAllNotifications();
		assertEquals(List.of("New: Osaka night guide", "Tax free rules changed", "Pinned: the winter guide to Kyoto"),
				raised.stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).collect(Collectors.toList()));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The next check is due about an hour ahead. Dividing milliseconds by 60000 truncates, so
		// 59.9 minutes reads as 59, and the range from 58 to 60 allows for that and for elapsed
		// time.
		long inMinutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
		assertTrue(inMinutes >= 58 && inMinutes <= 60);
		Intent check = shadowOf(alarm.operation).getSavedIntent();
		// Handing the alarm's saved intent to AlermReceiver starts the service again, which closes
		// the loop.
		new AlermReceiver().onReceive(App.getContext(), check);
		assertEquals(InformationService.class.getName(), shadowOf((Application) App.getContext()).getNextStartedService().getComponent().getClassName());

		// The content intent of notification 1 reopens the list, and the list opens the link on
		// top as a post screen with post_id 3.
		Intent tapped = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
		PostListActivity opened = Robolectric.buildActivity(PostListActivity.class, tapped).setup().get();
		Intent post = shadowOf(opened).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(3, post.getIntExtra("post_id", 0));
	}

	@Test
	public void aStoredCrashIsOfferedByMailAtTheNextStart() throws Exception {
		App app = (App) App.getContext();
		// The uncaught exception on another thread is left to the app's handler, and the next
		// launch offers the stored report.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("broken on purpose");
		});
		crashing.start();
		crashing.join();
		ActivityController<PostListActivity> screen = AppHost.launch();
		AppTestSupport.dialog();

		// the offer comes back when the screen is made again, as on a rotation
		screen.recreate();
		PostListActivity home = screen.get();
		AlertDialog offer = AppTestSupport.dialog();
		assertEquals(home.getString(R.string.error_reporting_confirm_body), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the positive button time to start the mail intent.
		AppHost.settle(100);
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:reports@client.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("broken on purpose"));
		// After the mail is sent the stored report is gone, so it is not offered again.
		assertTrue(!app.getErrorHandler().existsReport());
	}

	@Test
	public void offlineTheBannerShowsAndTheAdsComeFromTheStoredMetadata() throws Exception {
		PostListActivity home = AppHost.launch().get();
		final ListView list = (ListView) home.findViewById(R.id.post_list);
		AppHost.waitFor("the home list", () -> list.getAdapter().getCount() == 12);
		View banner = find(home.getWindow().getDecorView(), NoneNetworkNotifiyerView.class);
		assertEquals(View.GONE, banner.getVisibility());

		setNetwork(false);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Row 3 holds an ad. Offline it is filled from the ads in the stored metadata, and its
		// button opens a category list, 11 or 14 depending on which ad was picked.
		final View row = list.getAdapter().getView(3, null, list);
		final View ad = row.findViewById(R.id.ad_l);
		AppHost.waitFor("an offline ad", () -> ad.getVisibility() == View.VISIBLE);
		ad.findViewById(R.id.button).performClick();
		Intent link = shadowOf(home).getNextStartedActivity();
		int category = link.getIntExtra("category", 0);
		assertTrue(category == 11 || category == 14);

		setNetwork(true);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void pageViewsAndEventsGoToTheAnalytics() throws Exception {
		ShadowLog.clear();
		PostListActivity home = AppHost.launch().get();
		final ListView list = (ListView) home.findViewById(R.id.post_list);
		AppHost.waitFor("the home list", () -> list.getAdapter().getCount() == 12);
		// Building rows 3 and 10 and opening the side drawer produce the ad, list and bookmarks
		// hits checked below.
		list.getAdapter().getView(3, null, list);
		list.getAdapter().getView(10, null, list);
		home.findViewById(R.id.open_side_drawer_button).performClick();
		AppHost.waitFor("the ad view", () -> hits().contains("&ea=view, &el=/ad/list-a/ad_list_a.png"));

		String hits = hits();
		assertTrue(hits, hits.contains("&t=appview, &cd=/en/}"));
		assertTrue(hits, hits.contains("&cd=/en/latest/2/}"));
		assertTrue(hits, hits.contains("&cd=/en/bookmarks}"));
	}

	private static String hits() {
		// Analytics hits are read from the log lines written under the EasyTracker tag, joined one
		// per line.
		return ShadowLog.getLogsForTag("EasyTracker").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
	}

	@Test
	public void anUpgradeFromBeforeTheLanguagesSetsChineseAndClearsTheMetadata() throws Exception {
		AppHost.launch();
		App app = (App) App.getContext();
		android.content.SharedPreferences versions = app.getSharedPreferences("_application_upgrade_support", 0);

		// An older stored version runs the step that clears the metadata. The US locale stays, and
		// the stored version is raised to the current one.
		versions.edit().putInt("_application_upgrade_support_version", 2014100101).commit();
		app.onCreate();
		assertNull(App.Preference().getMetadata());
		assertEquals(Locale.US, App.Preference().getUserLocale());
		assertEquals(2014122301, versions.getInt("_application_upgrade_support_version", 0));

		// An even older version also runs the step that sets Traditional Chinese, which App.Locale
		// reports as the language code zh.
		versions.edit().putInt("_application_upgrade_support_version", 2014070101).commit();
		app.onCreate();
		assertEquals(Locale.TRADITIONAL_CHINESE, App.Preference().getUserLocale());
		assertEquals("zh", App.Locale().getLanguageCode());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search of the view tree; it returns the first match in child order, or null
		// when there is none.
		if (type.isInstance(view)) return (T) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
