/*
 * Drives the post screen under Robolectric against the stub server. It checks the content blocks
 * and the intents their buttons send, video downloads before, during and after failure, and the
 * post loader's callbacks on restart and cancel. It also covers tag lines, related posts, the
 * no-content view, scroll-to-top and sharing. Most tests reach the screen through openFromHome and
 * read views by id, with blocks turning the content area into the texts a user sees. tearDown puts
 * the default data file back before resetting the process, because some tests serve other data.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dradeto.dradeto.activities.PostActivity;
import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.loaders.PostLoader;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.stub.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The post screen (jobs 8, 9, 5, 11, 12 on PostActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	@After
	public void tearDown() throws Exception {
		// The default data is restored here, since a test that swaps the data file would otherwise
		// leave it in place for the next test.
		AppTestSupport.server().setDataFile(new File("stubs/data/api.json"));
		AppTestSupport.resetProcess();
	}

	/**
	 * Opens the post of the home list's row as a user does, by a tap on it.
	 */
	static PostActivity openFromHome(int row) throws Exception {
		PostListActivity home = AppHost.launch().get();
		final ListView list = (ListView) home.findViewById(R.id.post_list);
		// The home list's first row is a header, so the post at index row is adapter row row + 1;
		// a count above row + 1 means that row exists.
		AppHost.waitFor("the home list", () -> list.getAdapter().getCount() > row + 1);
		list.getAdapter().getView(row + 1, null, list).findViewById(R.id.open_post_detail).performClick();
		// startNext gives the PostActivity that home's tap asked to start.
		PostActivity post = AppTestSupport.startNext(home);
		// The post loads in the background, so callers can rely on getCurrentPost being set once
		// this returns.
		AppHost.waitFor("the post", () -> post.getCurrentPost() != null);
		return post;
	}

	/**
	 * Each content block by what it shows: its text, its caption, or its button's text.
	 */
	private static List<String> blocks(PostActivity post) {
		LinearLayout area = (LinearLayout) post.findViewById(R.id.content_area);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < area.getChildCount(); i++) {
			View block = area.getChildAt(i);
			View caption = block.findViewById(R.id.caption);
			View button = block.findViewById(R.id.button);
			// A block is read by its caption if it has one, else by its button's text, else by its
			// plain text; for example, the third block reads as its caption.
			TextView text = (TextView) (caption != null ? caption : button != null ? button : block.findViewById(R.id.text));
			shown.add(text.getText().toString());
		}
		return shown;
	}

	private static View block(PostActivity post, int index) {
		return ((ViewGroup) post.findViewById(R.id.content_area)).getChildAt(index);
	}

	@Test
	public void openingAPostShowsItsBlocksInOrderAndSkipsAnUnknownOne() throws Exception {
		PostActivity post = openFromHome(0);
		// Eight blocks are expected, because the block of an unknown kind in the post's data
		// produces no view.
		AppHost.waitFor("the blocks", () -> blocks(post).size() == 8);

		assertEquals("Tonkotsu ramen in Hakata style", ((TextView) post.findViewById(R.id.title)).getText().toString());
		assertEquals("2026.11.28", ((TextView) post.findViewById(R.id.meta_text)).getText().toString());
		// The post's category decides which category marker shows; the others stay gone.
		assertEquals(View.VISIBLE, post.findViewById(R.id.cat_eat).getVisibility());
		assertEquals(View.GONE, post.findViewById(R.id.cat_buy).getVisibility());
		assertEquals(List.of("Where to eat", "Rich pork broth and thin noodles.", "The shop front", "Making the broth",
				"Near Tokyo station", "03-1234-5678", "Official site", "info@ramen.example.com"), blocks(post));
	}

	@Test
	public void contentActionsSendTheirIntents() throws Exception {
		PostActivity post = openFromHome(0);
		AppHost.waitFor("the blocks", () -> blocks(post).size() == 8);

		// Blocks are reached by the positions checked in the previous test: 5 is the phone block,
		// 7 the mail block, 6 the site link, 2 the image and 4 the map.
		block(post, 5).findViewById(R.id.button).performClick();
		Intent tel = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, tel.getAction());
		// The dial URI carries the shown number with its dashes removed.
		assertEquals("tel:0312345678", tel.getDataString());

		block(post, 7).findViewById(R.id.button).performClick();
		Intent mail = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@ramen.example.com", mail.getDataString());

		block(post, 6).findViewById(R.id.button).performClick();
		Intent link = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/ramen", link.getDataString());

		// the image links to another post of the site, which opens in the app
		block(post, 2).findViewById(R.id.button).performClick();
		Intent image = shadowOf(post).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(2, image.getIntExtra("post_id", 0));

		block(post, 4).findViewById(R.id.button).performClick();
		Intent map = shadowOf(post).getNextStartedActivity();
		// The map URI puts the same coordinates in both the location and the query, with zoom 18.
		assertEquals("geo:35.681236,139.767125?z=18&q=35.681236,139.767125", map.getDataString());
	}

	@Test
	public void aVideoPlaysOnlyOnceItIsDownloaded() throws Exception {
		// The app is launched first so its start-up has run before the post screen is built
		// directly from an intent.
		AppHost.launch();
		Intent intent = new Intent(App.getContext(), PostActivity.class).putExtra("post_id", 1);
		// A 500 ms server delay keeps the video download unfinished when the first tap happens.
		AppTestSupport.server().setDelay(500);
		PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
		try {
			AppHost.waitFor("the blocks", () -> blocks(post).size() == 8);
			View video = block(post, 3).findViewById(R.id.button);
			video.performClick();
			assertEquals(post.getString(R.string.now_video_loading_please_retry_at_after_loading_finished),
					shadowOf(AppTestSupport.dialog()).getMessage().toString());
			// While the download runs, the tap only shows the retry message and starts no player.
			assertNull(shadowOf(post).getNextStartedActivity());
		} finally {
			// The delay is cleared even if an assertion fails, so later requests are not slowed.
			AppTestSupport.server().setDelay(0);
		}

		// Each check taps again, because taps before the download ends only show the dialog; peek
		// leaves the intent for the next line to take.
		AppHost.waitFor("the download", () -> {
			block(post, 3).findViewById(R.id.button).performClick();
			return shadowOf(post).peekNextStartedActivity() != null;
		});
		Intent play = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		// The player gets the downloaded local file, not the server address.
		assertEquals("file", play.getData().getScheme());
	}

	@Test
	public void aVideoThatFailedToDownloadPlaysOnceALaterDownloadWorks() throws Exception {
		AppHost.launch();
		// the same data with no files beside it, so the video is not found
		File bare = new File(Files.createTempDirectory("nofiles").toFile(), "api.json");
		Files.copy(new File("stubs/data/api.json").toPath(), bare.toPath());
		// From here on, the server answers with the copied data in the empty directory.
		AppTestSupport.server().setDataFile(bare);
		Intent intent = new Intent(App.getContext(), PostActivity.class).putExtra("post_id", 1);
		ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class, intent).setup();
		PostActivity post = screen.get();
		AppHost.waitFor("the blocks", () -> blocks(post).size() == 8);
		block(post, 3).findViewById(R.id.button).performClick();
		// The failed download makes the tap show the failure message instead of the loading one.
		AppHost.waitFor("the failure", () -> post.getString(R.string.failed_to_loading_video_1)
				.equals(shadowOf(AppTestSupport.dialog()).getMessage().toString()));

		AppTestSupport.server().setDataFile(new File("stubs/data/api.json"));
		// The original data is served again, and the pause and resume give the screen the chance
		// to start the download once more.
		screen.pause().resume();
		AppHost.waitFor("the download", () -> {
			block(post, 3).findViewById(R.id.button).performClick();
			return shadowOf(post).peekNextStartedActivity() != null;
		});
		assertEquals("video/mp4", shadowOf(post).getNextStartedActivity().getType());
	}

	@Test
	public void aPostLoadStartedAgainReportsOnceAndACanceledOneAsCanceled() throws Exception {
		AppHost.launch();
		final List<String> told = new ArrayList<String>();
		Bundle params = new Bundle();
		params.putInt("post_id", 1);
		PostLoader loader = new PostLoader(params);
		loader.setLoaderCallbacks(new AsyncLoader.LoaderCallbacks<Post.Record>() {
			public void onLoadingStart() { told.add("start"); }
			public void onLoadingProgress() {}
			public void onLoadingSuccess(Post.Record post) { told.add("success " + post.id()); }
			public void onLoadingCanceled() { told.add("canceled"); }
			public void onLoadingFailed(Exception error) { told.add("failed"); }
			public void onLoadingFinally() { told.add("finally"); }
		});
		// A 300 ms delay keeps each load running while restart and cancel are called.
		AppTestSupport.server().setDelay(300);
		try {
			loader.start();
			// A restart during a running load must report a single start, success and finally, not
			// two sets.
			loader.restart();
			// Settling lets the delayed answer arrive and the main-thread callbacks run before the
			// list is checked.
			AppHost.settle(1000);
			assertEquals(Arrays.asList("start", "success 1", "finally"), told);

			told.clear();
			loader.start();
			// A cancel before the answer arrives gives canceled in place of success, still
			// followed by finally.
			loader.requestCancel();
			AppHost.settle(1000);
			assertEquals(Arrays.asList("start", "canceled", "finally"), told);
		} finally {
			AppTestSupport.server().setDelay(0);
		}
	}

	@Test
	public void aTagOpensTheListOfThatTag() throws Exception {
		PostActivity post = openFromHome(0);
		ViewGroup tags = (ViewGroup) post.findViewById(R.id.container);
		// Tags are laid out in lines inside the container, so the first tag is the first child of
		// the first line.
		ViewGroup line = (ViewGroup) tags.getChildAt(0);
		assertEquals("Ramen", ((TextView) line.getChildAt(0)).getText().toString());

		line.getChildAt(0).performClick();
		PostListActivity list = AppTestSupport.startNext(post);
		// The tapped tag's id travels as the tag extra, and the new list then asks posts.php for
		// that tag.
		assertEquals(1, list.getIntent().getIntExtra("tag", 0));
		final ListView rows = (ListView) list.findViewById(R.id.post_list);
		AppHost.waitFor("the tag's posts", () -> rows.getAdapter().getCount() == 5);
		assertTrue(AppTestSupport.server().requests().stream().anyMatch(r -> r.startsWith("/posts.php") && r.contains("tag=1")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public void aTagPushedOutOfTheLastLineShowsOnANewLine() throws Exception {
		final String[] names = {"Onsen", "Snow", "Beach", "Family friendly", "Winter festival", "Local specialty", "Night market", "Seasonal flowers"};
		// The served data gets eight tags with ids 101 to 108, and the first post is given all of
		// them.
		AppTestSupport.serveChangedData(data -> {
			JSONArray tags = new JSONArray();
			for (int i = 0; i < names.length; i++) tags.put(new JSONObject().put("id", 101 + i).put("title", names[i]));
			data.put("tags", tags).getJSONArray("posts").getJSONObject(0).put("tags", new JSONArray(Arrays.asList(101, 102, 103, 104, 105, 106, 107, 108)));
		});
		PostActivity post = openFromHome(0);

		ViewGroup lines = (ViewGroup) post.findViewById(R.id.container);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lines.getChildCount(); i++) {
			ViewGroup line = (ViewGroup) lines.getChildAt(i);
			for (int j = 0; j < line.getChildCount(); j++) shown.add(((TextView) line.getChildAt(j)).getText().toString());
		}
		assertEquals(Arrays.asList(names), shown);
		// Reading the lines in order gives the names in their given order, so no tag pushed to a
		// new line was lost or moved; at this width they fill four lines.
		assertEquals(4, lines.getChildCount());

		((ViewGroup) lines.getChildAt(3)).getChildAt(0).performClick();
		// The order check means the fourth line holds only the last tag, so its one child opens
		// tag 108.
		assertEquals(108, AppTestSupport.startNext(post).getIntent().getIntExtra("tag", 0));
	}

	@Test
	public void relatedPostsShowAndOpenTheirPostAndNoneHidesThem() throws Exception {
		PostActivity post = openFromHome(0);
		final View related = post.findViewById(R.id.related_posts);
		final ViewGroup rows = (ViewGroup) related.findViewById(R.id.container);
		// The first post has two related posts in the served data.
		AppHost.waitFor("the related posts", () -> rows.getChildCount() == 2);
		assertEquals("Akihabara electronics guide", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());

		rows.getChildAt(0).performClick();
		PostActivity second = AppTestSupport.startNext(post);
		assertEquals(2, second.getIntent().getIntExtra("post_id", 0));
		// The container's parent is the part that is hidden when a post has no related posts, as
		// the second post has none.
		final View none = (View) second.findViewById(R.id.related_posts).findViewById(R.id.container).getParent();
		AppHost.waitFor("no related posts", () -> none.getVisibility() == View.GONE);
	}

	@Test
	public void aPostTheServerDoesNotHaveShowsTheNoContentMessage() throws Exception {
		AppHost.launch();
		Intent intent = new Intent(App.getContext(), PostActivity.class).putExtra("post_id", 999);
		PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();

		// Post 999 is not in the data, so the load fails and the no-content view with the failure
		// message replaces the content.
		AppHost.waitFor("the no-content view", () -> post.findViewById(R.id.no_content_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, post.findViewById(R.id.content_view).getVisibility());
		assertEquals(post.getString(R.string.failed_to_loading_data),
				((TextView) post.findViewById(R.id.no_content_message_view)).getText().toString());
	}

	@Test
	public void scrollToTopIsEnabledByScrollingAndGoesBackToTheTop() throws Exception {
		PostActivity post = openFromHome(0);
		AppHost.waitFor("the blocks", () -> blocks(post).size() == 8);
		final View content = post.findViewById(R.id.content_view);
		View top = post.findViewById(R.id.move_to_top);
		// At the top the button starts disabled, and scrolling down enables it.
		assertTrue(!top.isEnabled());

		content.scrollTo(0, 600);
		assertTrue(top.isEnabled());
		top.performClick();
		// the smooth scroll moves as the screen is drawn
		final View root = post.getWindow().getDecorView();
		// The bitmap has the window's size, so each draw paints every view and advances the smooth
		// scroll by one frame.
		final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		AppHost.waitFor("the top", () -> {
			root.draw(new Canvas(screen));
			return content.getScrollY() == 0;
		});
	}

	@Test
	public void shareSendsThePostsTitleAndAddressToTheChosenService() throws Exception {
		PostActivity post = openFromHome(0);
		assertTrue(post.findViewById(R.id.floating_share_btn).isEnabled());

		post.findViewById(R.id.floating_share_btn).performClick();
		AlertDialog services = AppTestSupport.dialog();
		// Five services are listed; item 2 is sent to one app by its package, and the text is the
		// title, a space and the article's address.
		assertEquals(5, services.getListView().getAdapter().getCount());
		shadowOf(services).clickOnItem(2);

		Intent share = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("jp.naver.line.android", share.getPackage());
		assertEquals("Tonkotsu ramen in Hakata style http://www.travel-portal.example/en/article/1.html",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
