package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.talvalin.android.concurrent.HttpCachedFileLoader;
import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.java.http2.ErrorResultException;
import jp.talvalin.java.http2.HttpUtils;
import jp.talvalin.java.http2.RequestData;
import jp.dradeto.stub.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library parts the jobs rest on, as App sets them up: the JSON GET, the image and file
 * loaders with their caches, and the crash reporter.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetProcess();
	}

	private static long requestsFor(String path) {
		return AppTestSupport.server().requests().stream().filter(r -> r.startsWith(path)).count();
	}

	@Test
	public void jsonGetReadsTheAnswerAndRefusesABodyThatIsNotJson() throws Exception {
		RequestData params = new RequestData();
		params.add("lang", "zh");
		JSONObject metadata = HttpUtils.get(AppConfig.ENDPOINT_URL + "/metadata.php", params, HttpUtils.JSONBuilder);
		assertEquals("大阪", metadata.getJSONArray("regions").getJSONObject(1).getString("title"));

		try {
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

		long before = requestsFor("/files/thumb_2.png");
		App.ImageLoader().loadImage(uri, AppConfig.ImageResizeOption(), observer);
		AppHost.waitFor("the image", () -> loaded.size() == 1);
		App.ImageLoader().loadImage(uri, AppConfig.ImageResizeOption(), observer);
		AppHost.waitFor("the cached image", () -> loaded.size() == 2);

		assertNotNull(loaded.get(1));
		assertEquals(before + 1, requestsFor("/files/thumb_2.png"));
	}

	@Test
	public void fileLoaderReportsTheProgressOfEveryRead() throws Exception {
		final List<long[]> progress = new ArrayList<long[]>();
		final File[] result = new File[1];
		App.VideoLoader().loadFile(Uri.parse(AppConfig.ENDPOINT_URL + "/files/video.mp4"), new HttpCachedFileLoader.LoadingFileObserver() {
			@Override
			public void onFileLoadingProgressUpdated(long read, long total, long max, Uri uri) {
				progress.add(new long[] { total, max });
			}

			@Override
			public void onFileLoadingSuccessed(File file, Uri uri) {
				result[0] = file;
			}
		});
		AppHost.waitFor("the video", () -> result[0] != null);

		assertTrue(progress.size() > 1);
		long[] last = progress.get(progress.size() - 1);
		assertEquals(65536, last[0]);
		assertEquals(65536, last[1]);
		assertEquals(65536, result[0].length());
	}

	@Test
	public void crashReporterStoresTheCrashForTheNextStart() throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("broken on purpose");
		});
		thread.start();
		thread.join();

		App app = (App) App.getContext();
		assertTrue(app.getErrorHandler().existsReport());
		assertTrue(app.getErrorHandler().getReportContentAndDelete().contains("broken on purpose"));
		assertTrue(!app.getErrorHandler().existsReport());
	}
}
