/*
 * Covers the app's start and the home list under Robolectric. On first launch the metadata is
 * fetched and stored, or it is kept from preferences when there is no network. The tests then
 * check the first page of posts, paging when the last row is drawn, the empty and not-found rows,
 * and finger drags through two pages that check each reused row. waitForRows waits for an adapter
 * count that includes the header and footer rows. The other helpers read rows by adapter position
 * with the same one-row offset for the header.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.widget.PostListItemView;
import jp.dradeto.stub.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, the home list and its paging (jobs 1, 2).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetProcess();
	}

	private static ListView waitForRows(PostListActivity activity, final int posts) {
		final ListView list = (ListView) activity.findViewById(R.id.post_list);
		// an empty list has its empty row; the list's header and footer are rows too
		AppHost.waitFor(posts + " posts", () -> list.getAdapter().getCount() == Math.max(1, posts) + 2);
		return list;
	}

	private static String emptyRowText(ListView list) {
		// Position 1 is the first row after the header, where an empty list puts its empty row.
		View row = list.getAdapter().getView(1, null, list);
		return ((TextView) row.findViewById(R.id.empty_text_view)).getText().toString();
	}

	@Test
	public void firstLaunchStoresMetadataAndShowsTheFirstPage() throws Exception {
		PostListActivity activity = AppHost.launch().get();

		assertNotNull(App.Preference().getMetadata());
		assertFalse(App.isRequireUpdateMetaData());
		assertEquals("Osaka", Region.fromId(2).title);

		ListView list = waitForRows(activity, 10);
		PostListItemView row = (PostListItemView) list.getAdapter().getView(1, null, list);
		assertEquals("Tonkotsu ramen in Hakata style", ((TextView) row.findViewById(R.id.title_with_image)).getText().toString());
	}

	@Test
	public void drawingTheLastRowLoadsTheNextPage() throws Exception {
		PostListActivity activity = AppHost.launch().get();
		ListView list = waitForRows(activity, 10);

		// Building row 10, the last post of page one, makes the list load page two; twenty posts
		// then give 22 rows.
		list.getAdapter().getView(10, null, list);
		waitForRows(activity, 20);
		assertTrue(AppTestSupport.server().requests().stream().anyMatch(r -> r.startsWith("/posts.php") && r.contains("page=2")));
	}

	@Test
	public void setupWithoutNetworkKeepsTheStoredMetadata() throws Exception {
		JSONObject stored = new JSONObject().put("regions", new JSONArray().put(new JSONObject().put("id", 9).put("title", "Nagoya")))
				.put("tags", new JSONArray()).put("categories", new JSONArray()).put("kawase", new JSONArray());
		App.Preference().putMetadata(stored);
		// A last-update time of 0 makes the stored metadata due for refresh, and with no active
		// network the refresh cannot happen, so the stored regions must remain.
		App.Preference().editor().putLong(AppPreference.Fields.LastUpdatedMetadata, 0).commit();
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		PostListActivity activity = AppHost.launch().get();

		assertEquals("Nagoya", Region.fromId(9).title);
		assertEquals("Nagoya", App.Preference().getMetadata().getJSONArray("regions").getJSONObject(0).getString("title"));
		ListView list = waitForRows(activity, 0);
		// Only the start is compared, since the failure text may be followed by more text.
		AppHost.waitFor("the offline text", () -> emptyRowText(list).startsWith(activity.getString(R.string.failed_to_loading_data)));
	}

	@Test
	public void anEmptyResultShowsTheNotFoundRow() throws Exception {
		AppHost.launch();
		Intent intent = new Intent(App.getContext(), PostListActivity.class).putExtra("search", "no such words");
		PostListActivity activity = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();

		ListView list = waitForRows(activity, 0);
		AppHost.waitFor("the not-found text", () -> emptyRowText(list).equals(activity.getString(R.string.post_not_found)));
	}

	/**
	 * A finger drag on the list from one height to another, as parts of the list's height.
	 */
	private static void drag(ListView list, float from, float to) {
		long down = SystemClock.uptimeMillis();
		// The drag runs down the middle of the list's width.
		float x = list.getWidth() / 2F;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, list.getHeight() * from, 0));
		for (int i = 1; i <= 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// The finger moves in 20 even steps, each after 16 ms of looper time, so the list sees
			// a steady drag instead of a jump.
			float y = list.getHeight() * (from + (to - from) * i / 20);
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, list.getHeight() * to, 0));
		// Settling lets the fling that follows the lift run out before the next drag.
		AppHost.settle(100);
	}

	/**
	 * Whether each row on the screen shows its own post, and its list ad where the list puts one.
	 */
	private static boolean rowsShowTheirPosts(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!(list.getChildAt(i) instanceof PostListItemView)) continue;
			View row = list.getChildAt(i);
			// Child i sits at adapter position first + i; subtracting one for the header gives the
			// post's index.
			int position = list.getFirstVisiblePosition() + i - 1;
			Post.Record post = (Post.Record) list.getItemAtPosition(position + 1);
			TextView title = (TextView) row.findViewById(post.hasThumbUrl() ? R.id.title_with_image : R.id.title);
			View ad = row.findViewById(position == 2 ? R.id.ad_l : R.id.ad_s);
			// Post index 2 carries the large ad, then every fifth post after it carries the small
			// one: 7, 12, 17 and so on.
			boolean hasAd = position == 2 || (position > 2 && (position - 2) % 5 == 0);
			boolean showsAd = ad.getVisibility() == View.VISIBLE && ((ImageView) ad.findViewById(R.id.image)).getDrawable() != null;
			if (!post.title().equals(title.getText().toString()) || hasAd != showsAd) return false;
		}
		return true;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theListIsDraggedByFingerThroughTwoPagesAndBackWithItsRowsReused() throws Exception {
		PostListActivity activity = AppHost.launch().get();
		ListView list = waitForRows(activity, 10);

		// Up to 60 upward drags, stopping once position 20 is on screen, which lies past page
		// one's rows, so page two must have loaded.
		for (int drags = 0; drags < 60 && list.getLastVisiblePosition() < 20; drags++) drag(list, 0.8F, 0.2F);
		assertTrue(list.getLastVisiblePosition() >= 20);
		AppHost.waitFor("the rows of page 2", () -> rowsShowTheirPosts(list));

		// The list is then dragged back down until the header is visible again, with up to 60
		// drags.
		for (int drags = 0; drags < 60 && list.getFirstVisiblePosition() > 0; drags++) drag(list, 0.2F, 0.8F);
		assertEquals(0, list.getFirstVisiblePosition());
		AppHost.waitFor("the first rows", () -> rowsShowTheirPosts(list));
	}
}
