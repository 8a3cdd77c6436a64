/*
 * The host that runs the app here, in place of an Android device: Robolectric creates App from the
 * manifest and starts the manifest's launcher activity, as Android does, against the stand-in API
 * server (ApiServer). Run it with the README's run command; it lets the first-launch setup finish,
 * writes a PNG of the home screen to target/home.png and prints the rows the list shows; then it runs
 * the information service that App started and prints the notifications it raised. Nothing in it
 * does the app's work. Tests start the app through it too.
 */
package jp.dradeto.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.dradeto.dradeto.InformationService;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.activities.SetupActivity;
import jp.dradeto.dradeto.models.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

	@Test
	public void run() throws IOException {
		PostListActivity activity = launch().get();
		final ListView list = (ListView) activity.findViewById(R.id.post_list);
		waitFor("the home list", () -> list.getAdapter().getCount() > 3);
		settle(3000);

		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home screen written to target/home.png");

		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			if (item instanceof Post.Record) {
				Post.Record post = (Post.Record) item;
				System.out.println(String.format("row %2d: post %d  %s", i, post.id(), post.title()));
			}
		}

		// The information service that App started: the host runs it as Android does.
		Application app = RuntimeEnvironment.getApplication();
		// Only the first started service is run, and only once; Android runs every one started.
		Intent started = shadowOf(app).getNextStartedService();
		final InformationService service = Robolectric.buildService(InformationService.class, started).create().startCommand(0, 1).get();
		waitFor("the information check", () -> shadowOf(service).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		System.out.println("next information check in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000 + " minutes");
	}

	/**
	 * Starts the manifest's launcher activity as the launcher does; when it asks SetupActivity for
	 * the metadata, stops it, runs that too, and hands its result back as it comes to the front.
	 */
	public static ActivityController<PostListActivity> launch() throws IOException {
		ApiServer.shared();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<PostListActivity> list = Robolectric.buildActivity(PostListActivity.class, launcher).setup();
		Intent setupIntent = shadowOf(list.get()).getNextStartedActivity();
		if (setupIntent != null) {
			shadowOf(list.get()).getNextStartedActivityForResult();
			// Any other started activity is not run here, unlike Android, which would start it.
			if (SetupActivity.class.getName().equals(setupIntent.getComponent().getClassName())) {
				list.pause().stop();
				final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
				waitFor("the setup", setup::isFinishing);
				list.restart();
				// Hands back only the result code, with null data; Android delivers the Intent
				// that SetupActivity gave setResult.
				shadowOf(list.get()).receiveResult(setupIntent, shadowOf(setup).getResultCode(), null);
				list.resume();
			}
		}
		return list;
	}

	/**
	 * Runs the main looper, as Android's main thread does, its clock going with the real one, until
	 * the condition holds; fails after 15 seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the main looper for the given time, so background work can end.
	 */
	public static void settle(long millis) {
		final long end = System.currentTimeMillis() + millis;
		waitFor("time", () -> System.currentTimeMillis() >= end);
	}
}
