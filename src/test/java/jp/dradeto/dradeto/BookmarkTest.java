/*
 * Drives bookmarking through real screens under Robolectric: each test opens posts, presses the
 * bookmark controls and then reads the drawer's adapter or the post's views. Loads finish
 * asynchronously, so every check on loaded data first waits through AppHost.waitFor. Two tests
 * share bookmarkTwoAndOpenTheDrawer, which returns the drawer list and hands the post screen back
 * through a one-element array. The drawer list always ends in an instructions footer, so each
 * expected count is the number of bookmarks plus one.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import jp.dradeto.dradeto.activities.PostActivity;
import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.stub.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Bookmarks (job 10): saved from the post screen, listed in the left drawer, opened, removed, and
 * read offline.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/**
	 * Robolectric keeps static fields between tests, so without this reset the next test would
	 * start with this test's App services and filled model registries.
	 */
	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetProcess();
	}

	/**
	 * Builds PostActivity straight from an intent carrying only post_id. It returns once either
	 * the post has loaded or the no-content view is visible, so the caller gets a settled screen
	 * whether the post could be shown or not; the offline test relies on the second case.
	 */
	private static PostActivity open(int postId) {
		Intent intent = new Intent(App.getContext(), PostActivity.class).putExtra("post_id", postId);
		PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
		AppHost.waitFor("post " + postId, () -> post.getCurrentPost() != null
				|| post.findViewById(R.id.no_content_view).getVisibility() == View.VISIBLE);
		return post;
	}

	/**
	 * Bookmarks post 1 with the floating button and post 3 with its checkbox, then opens the left
	 * drawer of post 3.
	 */
	private static ListView bookmarkTwoAndOpenTheDrawer(PostActivity[] shown) throws Exception {
		PostActivity first = PostTest.openFromHome(0);
		// The floating button and the checkbox are two routes to the same bookmark, and each half
		// asserts that the other control follows: the checkbox is checked here, the button
		// selected below.
		first.findViewById(R.id.floating_bookmark_btn).performClick();
		assertEquals(first.getString(R.string.added_the_bookmark), ShadowToast.getTextOfLatestToast());
		assertTrue(((CheckBox) first.findViewById(R.id.bookmark_mark)).isChecked());

		PostActivity third = open(3);
		third.findViewById(R.id.bookmark_mark).performClick();
		assertTrue(third.findViewById(R.id.floating_bookmark_btn).isSelected());

		third.findViewById(R.id.open_side_drawer_button).performClick();
		final ListView list = (ListView) third.findViewById(R.id.bookmark_list);
		// two bookmarks and the instructions' footer
		AppHost.waitFor("two bookmarks", () -> list.getAdapter().getCount() == 3);
		// The array carries the second result, since callers need the post screen to read its
		// instruction views and the intents it starts.
		shown[0] = third;
		return list;
	}

	private static String title(ListView list, int position) {
		// Asks the adapter for a fresh row with no recycled view, so the title comes from the
		// adapter's data rather than from whatever the ListView has laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void bookmarkedPostsAreListedInTheDrawerAndOpenFromIt() throws Exception {
		PostActivity[] shown = new PostActivity[1];
		ListView list = bookmarkTwoAndOpenTheDrawer(shown);

		// Position 0 is post 1, bookmarked first from the home list's first entry, and position 1
		// is post 3.
		assertEquals("Tonkotsu ramen in Hakata style", title(list, 0));
		assertEquals("Dotonbori by night", title(list, 1));
		// With bookmarks present the footer shows how to remove one and hides how to add one; the
		// end of the next test checks the reverse.
		assertEquals(View.VISIBLE, shown[0].findViewById(R.id.instraction_for_remove).getVisibility());
		assertEquals(View.GONE, shown[0].findViewById(R.id.instraction_for_add).getVisibility());

		// A null view only fires the item listener; the intent it started is read back instead of
		// building the next screen.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(shown[0]).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("post_id", 0));
	}

	@Test
	public void aLongPressRemovesABookmarkAfterTheConfirm() throws Exception {
		PostActivity[] shown = new PostActivity[1];
		final ListView list = bookmarkTwoAndOpenTheDrawer(shown);

		// Calls the long-press listener directly on position 0, the first bookmark, which must ask
		// for confirmation with its title in the message.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = AppTestSupport.dialog();
		assertEquals("Remove the bookmark of \"Tonkotsu ramen in Hakata style\"?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Count 2 means one bookmark plus the footer; the removal reaches the Post model too, as
		// isBookmarked(1) then shows.
		AppHost.waitFor("one bookmark", () -> list.getAdapter().getCount() == 2);
		assertEquals("Dotonbori by night", title(list, 0));
		assertFalse(Post.getInstance().isBookmarked(1));
		assertEquals(shown[0].getString(R.string.removed_bookmark), ShadowToast.getTextOfLatestToast());

		// the last one too: the list is empty and tells how to add one
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AppTestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("no bookmarks", () -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, shown[0].findViewById(R.id.instraction_for_add).getVisibility());
	}

	@Test
	public void aPostWithoutTagsIsBookmarkedAndListed() throws Exception {
		AppHost.launch();
		PostActivity post = open(5);
		post.findViewById(R.id.floating_bookmark_btn).performClick();
		assertEquals(post.getString(R.string.added_the_bookmark), ShadowToast.getTextOfLatestToast());

		post.findViewById(R.id.open_side_drawer_button).performClick();
		final ListView list = (ListView) post.findViewById(R.id.bookmark_list);
		AppHost.waitFor("the bookmark", () -> list.getAdapter().getCount() == 2);
		assertEquals("Sushi breakfast at the market", title(list, 0));
	}

	@Test
	public void aBookmarkedPostOpensOfflineAndAnotherShowsTheOfflineMessage() throws Exception {
		PostActivity first = PostTest.openFromHome(0);
		first.findViewById(R.id.floating_bookmark_btn).performClick();
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device looks offline: post 1 must come from what its bookmark
		// stored, while post 2, never bookmarked, ends on the no-content message that open() waits
		// for.
		shadowOf(cm).setActiveNetworkInfo(null);

		PostActivity stored = open(1);
		assertEquals("Tonkotsu ramen in Hakata style", ((TextView) stored.findViewById(R.id.title)).getText().toString());
		assertTrue(((CheckBox) stored.findViewById(R.id.bookmark_mark)).isChecked());

		PostActivity other = open(2);
		String message = ((TextView) other.findViewById(R.id.no_content_message_view)).getText().toString();
		assertTrue(message.contains(other.getString(R.string.bookmark_article_you_can_also_view_offline)));
	}

	@Test
	public void aScreenClosedWhileItsDrawerLoadsTheBookmarksClosesCleanly() throws Exception {
		ActivityController<PostListActivity> screen = AppHost.launch();
		// the open transaction holds the drawer's load until the screen is gone
		SQLiteDatabase db = App.DB().getWritableDatabase();
		db.beginTransaction();
		try {
			// Resuming starts the drawer's load, which the open transaction keeps waiting; the
			// screen is then destroyed before endTransaction lets that load go on.
			screen.pause().resume();
			screen.pause().stop().destroy();
		} finally {
			db.endTransaction();
		}
		// Gives the released load time to finish against the destroyed screen; the test has no
		// asserts, so it fails only if that throws.
		AppHost.settle(300);
	}
}
