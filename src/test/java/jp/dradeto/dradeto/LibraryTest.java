/*
 * Exercises the shared library code the app's jobs rest on, under Robolectric and against the stub
 * server that AppTestSupport provides. It covers the JSON GET helper, the cached image and file
 * loaders, the crash reporter, the older and newer HTTP helpers, tasks, the transient cache, the
 * hash helpers, and several Android UI helpers. setUp obtains the server before each test, and
 * tearDown resets the process, so records and singletons one test fills do not carry into the
 * next. Several tests count the requests the server logged, to tell a read from the network apart
 * from one served from a cache.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.models.Post;
import jp.talvalin.android.concurrent.HttpCachedFileLoader;
import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.android.db.BaseModel;
import jp.talvalin.android.db.Field;
import jp.talvalin.android.util.MediaUtils;
import jp.talvalin.android.util.UiUtils;
import jp.talvalin.android.widget.FragmentStackableTabHost;
import jp.talvalin.java.concurrent.task.Task;
import jp.talvalin.java.data.cache.TransientMemoryCache;
import jp.talvalin.java.http.handler.JSONResponseHandler;
import jp.talvalin.java.http2.ErrorResultException;
import jp.talvalin.java.http2.HttpUtils;
import jp.talvalin.java.http2.RequestData;
import jp.talvalin.java.http2.handler.HttpResponseHandler;
import jp.talvalin.java.util.HashUtils;
import jp.dradeto.stub.AppHost;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The library parts the jobs rest on, as App sets them up: the JSON GET, the image and file
 * loaders with their caches, and the crash reporter.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Before
	public void setUp() {
		// The returned server is not kept; the call is made only so the server is in place before
		// the test sends any request.
		AppTestSupport.server();
	}

	@After
	public void tearDown() throws Exception {
		// Resets the process-wide state after each test, so later tests do not see what this one
		// stored.
		AppTestSupport.resetProcess();
	}

	/**
	 * Counts logged requests that begin with the path; a request with a query string after the
	 * path still counts, because only the prefix is compared.
	 */
	private static long requestsFor(String path) {
		return AppTestSupport.server().requests().stream().filter(r -> r.startsWith(path)).count();
	}

	@Test
	public void jsonGetReadsTheAnswerAndRefusesABodyThatIsNotJson() throws Exception {
		RequestData params = new RequestData();
		params.add("lang", "zh");
		// The lang parameter goes out with the request, and the second region's title is expected
		// in the language that was asked for.
		JSONObject metadata = HttpUtils.get(AppConfig.ENDPOINT_URL + "/metadata.php", params, HttpUtils.JSONBuilder);
		assertEquals("大阪", metadata.getJSONArray("regions").getJSONObject(1).getString("title"));

		try {
			// The stub server has no such page, so the body cannot be parsed as JSON; the helper
			// must throw ErrorResultException that carries the request instead of returning.
			HttpUtils.get(AppConfig.ENDPOINT_URL + "/no_such_page.php", params, HttpUtils.JSONBuilder);
			fail("a body that is not JSON was taken");
		} catch (ErrorResultException e) {
			assertNotNull(e.getRequest());
		}
	}

	@Test
	public void imageLoaderServesTheSecondLoadFromItsCache() {
		final Uri uri = Uri.parse(AppConfig.ENDPOINT_URL + "/files/thumb_2.png");
		final List<Bitmap> loaded = new ArrayList<Bitmap>();
		HttpCachedImageLoader.LoadingImageObserver observer = new HttpCachedImageLoader.LoadingImageObserver() {
			@Override
			public void onImageLoadingSuccessed(Bitmap result, Uri u) {
				loaded.add(result);
			}
		};

		// Requests made earlier in the run for the same image are counted first, so only the
		// requests this test causes are compared.
		long before = requestsFor("/files/thumb_2.png");
		App.ImageLoader().loadImage(uri, AppConfig.ImageResizeOption(), observer);
		AppHost.waitFor("the image", () -> loaded.size() == 1);
		// The second load must be answered from the loader's cache, with no second network read.
		App.ImageLoader().loadImage(uri, AppConfig.ImageResizeOption(), observer);
		AppHost.waitFor("the cached image", () -> loaded.size() == 2);

		assertNotNull(loaded.get(1));
		// Exactly one more request than before means only the first of the two loads reached the
		// server.
		assertEquals(before + 1, requestsFor("/files/thumb_2.png"));
	}

	@Test
	public void fileLoaderReportsTheProgressOfEveryRead() throws Exception {
		final List<long[]> progress = new ArrayList<long[]>();
		final File[] result = new File[1];
		App.VideoLoader().loadFile(Uri.parse(AppConfig.ENDPOINT_URL + "/files/video.mp4"), new HttpCachedFileLoader.LoadingFileObserver() {
			@Override
			public void onFileLoadingProgressUpdated(long read, long total, long max, Uri uri) {
				// Only the running total and the maximum are kept, which is enough to check the
				// final report against the file size.
				progress.add(new long[] { total, max });
			}

			@Override
			public void onFileLoadingSuccessed(File file, Uri uri) {
				result[0] = file;
			}
		});
		AppHost.waitFor("the video", () -> result[0] != null);

		// More than one report shows the 65536-byte file was read in several chunks; the last
		// report, with total equal to max, and the stored file's length show that every byte
		// arrived.
		assertTrue(progress.size() > 1);
		long[] last = progress.get(progress.size() - 1);
		assertEquals(65536, last[0]);
		assertEquals(65536, last[1]);
		assertEquals(65536, result[0].length());
	}

	@Test
	public void crashReporterStoresTheCrashForTheNextStart() throws Exception {
		// The exception is left uncaught on its own thread, so it reaches the process's
		// uncaught-exception handler; join makes the report exist before the assertions read it.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("broken on purpose");
		});
		thread.start();
		thread.join();

		App app = (App) App.getContext();
		assertTrue(app.getErrorHandler().existsReport());
		assertTrue(app.getErrorHandler().getReportContentAndDelete().contains("broken on purpose"));
		// Reading the report also deletes it, so the same crash is not reported again at the
		// following start.
		assertTrue(!app.getErrorHandler().existsReport());
	}

	@Test
	public void httpHelpersReportEveryOutcomeAndFreeTheirConnections() throws Exception {
		int closed;
		// Binding to port 0 lets the system pick a free port; closing the socket at once leaves a
		// port where nothing listens, so the request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		final List<String> told = new CopyOnWriteArrayList<String>();
		HttpUtils.asyncRequest(HttpUtils.createGetRequest("http://localhost:" + closed + "/"), new HttpResponseHandler<String>() {
			public String onHttpRequestBuildResult(HttpResponse response, HttpRequest req) { return null; }
			public void onHttpRequestSuccess(String result, HttpRequest req) { told.add("success"); }
			public void onHttpRequestFailed(int statusCode, String result, Exception e, HttpRequest req) { told.add("failed"); }
			public void onHttpRequestFinally(HttpRequest req) { told.add("finally"); }
		});
		// Two callbacks are awaited because a refused connection must give the failure callback
		// and then the finally callback, in that order, with no success.
		AppHost.waitFor("the refused request", () -> told.size() == 2);
		assertEquals(Arrays.asList("failed", "finally"), told);

		// an answer without a body still reaches the builder
		assertEquals(200, (int) HttpUtils.request(new HttpHead(AppConfig.ENDPOINT_URL + "/metadata.php"), (in, code, resp) -> code));

		// the older helpers build with the handler's own builder, and answers that no handler
		// reads give their connections back
		final JSONObject[] read = new JSONObject[1];
		// read[0] is checked right after the call with no wait, so this older helper must deliver
		// its result before it returns.
		jp.talvalin.java.http.HttpUtils.get(AppConfig.ENDPOINT_URL + "/metadata.php", new JSONResponseHandler() {
			public void onHttpRequestSuccess(JSONObject result) { read[0] = result; }
			public void onHttpRequestFailed(JSONObject result, Exception e) {}
		});
		assertEquals(4, read[0].getJSONArray("kawase").length());
		Thread unread = new Thread(() -> {
			// The three answers are read by no handler, so each connection must be released before
			// the next request can get one.
			for (int i = 0; i < 3; i++) jp.talvalin.java.http.HttpUtils.get(AppConfig.ENDPOINT_URL + "/metadata.php", (JSONResponseHandler) null);
		});
		unread.start();
		// a connection that is not given back keeps the third waiting for 5 seconds
		unread.join(4000);
		// The four-second join is shorter than the five-second wait a held connection would cause,
		// so a thread still alive means a connection was kept.
		assertFalse(unread.isAlive());
	}

	@Test
	public void tasksCachesAndHashesKeepTheirState() throws Exception {
		// The latch lets cancel run only once process() is running; the ten-second sleep then has
		// to be cut short by cancel for the worker to finish within the five-second join.
		final CountDownLatch running = new CountDownLatch(1);
		Task<String> task = new Task<String>() {
			@Override
			public String process() throws Exception {
				running.countDown();
				Thread.sleep(10000);
				return "done";
			}
		};
		Thread worker = new Thread(task);
		worker.start();
		running.await();
		assertTrue(task.cancel());
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertTrue(task.isCanceled());

		TransientMemoryCache<String, String> cache = new TransientMemoryCache<String, String>();
		cache.put("key", "value");
		// pop returns the value and removes it, so has reports false afterwards.
		assertEquals("value", cache.pop("key"));
		assertFalse(cache.has("key"));

		// Both hash helpers are expected to return lowercase hex text matching these fixed
		// digests.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtils.md5(""));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtils.sha256("abc"));
	}

	@Test
	public void androidHelpersGoOnWithoutAnswersAndStoreMissingValues() throws Exception {
		ActivityController<PostListActivity> controller = AppHost.launch();
		PostListActivity screen = controller.get();
		// a load with no callbacks, as a prefetch, of a missing file, and a toast with no screen
		App.ImageLoader().loadImage(Uri.fromFile(new File("no_such.png")), null, (HttpCachedImageLoader.LoadImageCallbacks) null);
		UiUtils.toast(null, R.string.removed_bookmark);

		final Uri[] picked = new Uri[1];
		// The gallery pick starts an ACTION_GET_CONTENT activity for a result, and MediaUtils
		// keeps the handler until that result is delivered.
		MediaUtils.selectMediaFromGallery(screen, MediaUtils.MediaType.Image, new MediaUtils.TakeMediaResultHandler() {
			public void OnTakeMediaCanceled() {}
			public void OnTakeMediaFailed() {}
			public void OnTakeMediaSuccess(Uri imageUri) { picked[0] = imageUri; }
		});
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		Uri photo = Uri.fromFile(File.createTempFile("photo", ".png"));
		// The result goes through MediaUtils' static result handler with its own request code, and
		// the data URI must reach the kept handler's success callback unchanged.
		MediaUtils.handleTakePictureResult(MediaUtils.REQUEST_CODE_TAKE_MEDIA, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(photo, picked[0]);

		// a tab without arguments is empty, and back at a tab's root keeps the root
		FragmentStackableTabHost.TabItemFragment empty = new FragmentStackableTabHost.TabItemFragment();
		FragmentStackableTabHost.TabItemFragment tab = new FragmentStackableTabHost.TabItemFragment();
		Bundle args = new Bundle();
		// This argument names the fragment class the tab creates as its root child.
		args.putString("_root_child_fragment_", Fragment.class.getName());
		tab.setArguments(args);
		screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, empty).add(android.R.id.content, tab, "tab").commit();
		screen.getSupportFragmentManager().executePendingTransactions();
		Fragment root = tab.getCurrentFragment();
		// At the root there is nothing to pop, so the call reports false and the current fragment
		// stays the same.
		assertFalse(tab.popBackStackImmediate());
		assertEquals(root, tab.getCurrentFragment());

		// made again with the screen, the tab knows its root and what was pushed on it
		tab.pushToTabContent(new Fragment());
		// Pending child transactions are run so the pushed fragment is on the child back stack
		// before the screen is recreated.
		tab.getChildFragmentManager().executePendingTransactions();
		controller.recreate();
		FragmentStackableTabHost.TabItemFragment restored = (FragmentStackableTabHost.TabItemFragment) controller.get().getSupportFragmentManager().findFragmentByTag("tab");
		// The pushed fragment survives recreation, so popping succeeds and still leaves a current
		// fragment.
		assertTrue(restored.popBackStackImmediate());
		assertNotNull(restored.getCurrentFragment());

		// a value set back to null is left out of the save
		Post.Record post = Post.getInstance().newRecord();
		post.set(Post.ID, 99);
		post.set(Post.Tags, new Integer[] { 1 });
		post.set(Post.Tags, null);
		assertTrue(post.save());
		// Clearing the object cache makes findById read the saved row instead of the record held
		// in memory; the tags left out of the save come back as an empty array.
		BaseModel.cleanupObjectCacheAll();
		assertEquals(0, Post.getInstance().findById(99).tags().length);
		Field.IntegerArray chained = new Field.IntegerArray("tags", null).NOT_NULL();
		// NOT_NULL is used in a chain, so it is checked to return a field object.
		assertNotNull(chained);
	}
}
