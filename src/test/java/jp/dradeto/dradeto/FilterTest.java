/*
 * Walks the post lists' navigation: each test launches the home list, then acts on a category,
 * subcategory, region, search form, order button or site link. Most then build the screen the last
 * one started through AppTestSupport.startNext and check its intent extras, labels and the post
 * ids it shows. The expected id lists come from the server's data file, so they move whenever that
 * file does. tearDown resets the process so the chosen region and the filled registries do not
 * carry into the next test.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.stub.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lists' filters and navigation (jobs 3, 4, 6, 7, and site links).
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetProcess();
	}

	/**
	 * The ids of the posts the list shows, once it has loaded.
	 */
	private static List<Integer> posts(PostListActivity activity) {
		final ListView list = (ListView) activity.findViewById(R.id.post_list);
		// The first post sits at position 1, so its item being non-null means the list has loaded.
		AppHost.waitFor("the list", () -> list.getAdapter().getItem(1) != null);
		List<Integer> ids = new ArrayList<Integer>();
		// Only positions 1 through count − 2 hold posts: with 9 rows the loop reads positions 1 to
		// 7, the seven Eat posts below.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			ids.add(((Post.Record) list.getAdapter().getItem(i)).id());
		}
		return ids;
	}

	private static String text(PostListActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void categoryThenSubCategoryThenBackToTheCategory() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.findViewById(R.id.eat).performClick();
		PostListActivity eat = AppTestSupport.startNext(home);
		assertEquals(List.of(1, 5, 7, 12, 16, 19, 21), posts(eat));
		assertEquals("Eat", text(eat, R.id.label_lv1));
		assertEquals("Select a subcategory", text(eat, R.id.select_lv2_button));

		eat.findViewById(R.id.select_lv2_button).performClick();
		AlertDialog subCategories = AppTestSupport.dialog();
		assertEquals(3, subCategories.getListView().getAdapter().getCount());
		// The second of the three subcategories is Sushi, which narrows the Eat list to post 5
		// alone.
		shadowOf(subCategories).clickOnItem(1);
		PostListActivity sushi = AppTestSupport.startNext(eat);
		assertEquals(List.of(5), posts(sushi));
		assertEquals("Eat", text(sushi, R.id.label_lv1));
		assertEquals("Sushi", text(sushi, R.id.label_lv2));
		assertEquals("Reselect", text(sushi, R.id.select_lv2_button));

		// The level-1 label leads back to the category alone: category 11 is kept and the
		// subcategory extra is dropped.
		sushi.findViewById(R.id.label_lv1).performClick();
		PostListActivity back = AppTestSupport.startNext(sushi);
		assertEquals(11, back.getIntent().getIntExtra("category", 0));
		assertFalse(back.getIntent().hasExtra("sub_category"));
	}

	@Test
	public void aRegionNarrowsTheListsAfterItUntilItIsRemoved() throws Exception {
		PostListActivity home = AppHost.launch().get();
		Button region = (Button) home.findViewById(R.id.change_region_button);
		assertEquals(View.VISIBLE, region.getVisibility());
		region.performClick();
		AlertDialog regions = AppTestSupport.dialog();
		assertEquals(4, regions.getListView().getAdapter().getCount());
		// The third of the four regions is Osaka, and the region then narrows each list opened
		// after it.
		shadowOf(regions).clickOnItem(2);

		PostListActivity osaka = AppTestSupport.startNext(home);
		assertEquals("Osaka", text(osaka, R.id.change_region_button));
		assertEquals(List.of(3, 6, 8, 9, 12, 14, 16, 17, 19, 23), posts(osaka));

		osaka.findViewById(R.id.buy).performClick();
		PostListActivity buy = AppTestSupport.startNext(osaka);
		// Buy within Osaka: 6, 14 and 17.
		assertEquals(List.of(6, 14, 17), posts(buy));

		buy.findViewById(R.id.change_region_button).performClick();
		// The first entry removes the region, so the button reads Region again and Buy adds posts
		// 2 and 22 from elsewhere.
		shadowOf(AppTestSupport.dialog()).clickOnItem(0);
		PostListActivity everywhere = AppTestSupport.startNext(buy);
		assertEquals("Region", text(everywhere, R.id.change_region_button));
		assertEquals(List.of(2, 6, 14, 17, 22), posts(everywhere));
	}

	@Test
	public void searchFindsPostsByKeywordAndRefusesAnEmptyOne() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.findViewById(R.id.search).performClick();
		AlertDialog form = AppTestSupport.dialog();
		// Pressing OK on the empty form must show the refusal and start no list.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog refused = AppTestSupport.dialog();
		assertEquals(home.getString(R.string.please_enter_a_search_keyword), shadowOf(refused).getMessage().toString());
		assertNull(shadowOf(home).getNextStartedActivity());
		refused.dismiss();

		home.findViewById(R.id.search).performClick();
		form = AppTestSupport.dialog();
		((EditText) shadowOf(form).getView()).setText(" ramen ");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PostListActivity found = AppTestSupport.startNext(home);
		assertEquals(List.of(1, 21), posts(found));
		assertEquals("Search", text(found, R.id.label_lv1));
		assertEquals("ramen", text(found, R.id.label_lv2));
	}

	@Test
	public void theSearchEntryHasAnIconAsTheCategoriesHave() throws Exception {
		PostListActivity home = AppHost.launch().get();
		// Index 1 of getCompoundDrawables is the top drawable, compared by size with the Collect
		// category's icon.
		Drawable search = ((TextView) home.findViewById(R.id.search)).getCompoundDrawables()[1];
		Drawable category = ((TextView) home.findViewById(R.id.collect)).getCompoundDrawables()[1];
		assertEquals(category.getIntrinsicWidth(), search.getIntrinsicWidth());
		assertEquals(category.getIntrinsicHeight(), search.getIntrinsicHeight());
	}

	@Test
	public void pastFiftyScreensTheOldestAreFinishedAndTheNewOnesStay() throws Exception {
		PostListActivity home = AppHost.launch().get();
		PostListActivity second = null;
		PostListActivity screen = home;
		// Opens 51 lists after home, 52 screens in all, checking each new one right after it
		// starts; only the two oldest, home and the second, must be finishing by the end.
		for (int i = 2; i <= 52; i++) {
			screen.openPostListByTag(1);
			screen = AppTestSupport.startNext(screen);
			if (i == 2) second = screen;
			assertFalse("screen " + i, screen.isFinishing());
		}
		assertTrue(home.isFinishing());
		assertTrue(second.isFinishing());
	}

	@Test
	public void thePopularOrderReopensTheListMostViewedFirst() throws Exception {
		PostListActivity home = AppHost.launch().get();
		assertEquals(1, (int) posts(home).get(0));

		home.findViewById(R.id.populer).performClick();
		PostListActivity popular = AppTestSupport.startNext(home);
		assertEquals("popular", popular.getIntent().getStringExtra("orderby"));
		assertEquals(List.of(19, 8, 16, 5, 13, 2, 21, 10, 18, 7), posts(popular));
		// Opening the popular order finishes the home list it came from.
		assertEquals(true, home.isFinishing());
	}

	@Test
	public void aSiteLinkOpensTheMatchingList() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.openUri(Uri.parse("http://www.travel-portal.example/en/region/2/eat/"));
		PostListActivity list = AppTestSupport.startNext(home);
		assertEquals(2, list.getIntent().getIntExtra("region", 0));
		assertEquals(11, list.getIntent().getIntExtra("category", 0));
		// Posts 12, 16 and 19 are the Eat posts that also appear in the Osaka list above.
		assertEquals(List.of(12, 16, 19), posts(list));

		// a category in popular order, a region root and a bare tag path open lists too
		home.openUri(Uri.parse("http://www.travel-portal.example/en/eat/popular/"));
		// getNextStartedActivity takes each intent off the queue, so each check reads the intent
		// started by the openUri just before it.
		assertEquals(11, shadowOf(home).getNextStartedActivity().getIntExtra("category", 0));
		home.openUri(Uri.parse("http://www.travel-portal.example/en/region/"));
		assertEquals(PostListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.openUri(Uri.parse("http://www.travel-portal.example/en/tag/"));
		assertEquals(PostListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
