/*
 * AppActivity ties every screen to App's activity stack and metadata, and builds the intents that
 * carry a list's conditions as extras. The region is never kept in a field. It is read back from
 * the region extra of the intent that opened the screen, so each intent built here copies it
 * forward. Dialogs are shown as DialogFragments. Bookmark, scroll-to-top and scroll-position calls
 * are passed on to listeners that the fragments register. Subclasses turn sharing on by returning
 * text from getShareContent.
 */
package jp.dradeto.dradeto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.talvalin.android.app.BaseActivity;
import jp.dradeto.dradeto.activities.KawaseCalcActivity;
import jp.dradeto.dradeto.activities.PostActivity;
import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.dradeto.activities.SetupActivity;
import jp.dradeto.dradeto.activities.WebViewActivity;
import jp.dradeto.dradeto.adapters.RegionListAdapter;
import jp.dradeto.dradeto.adapters.SubCategoryListAdapter;
import jp.dradeto.dradeto.fragments.SideDrawerFragment;
import jp.dradeto.dradeto.helpers.AppTrackingHelper;
import jp.dradeto.dradeto.helpers.PageIntentHelper;
import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.widget.ProgressView;

/**
 * Base of every screen but SetupActivity. It opens the other screens with the intent extras the
 * lists and posts read, keeps the region and the post shown, and relays bookmark and scroll state
 * between the fragments.
 */
public abstract class AppActivity extends BaseActivity {

	/**
	 * AppActivity holds only the last listener given to setMoveToScrollTopListener, and
	 * moveToScrollTop forwards to it.
	 */
	public static interface MoveToScrollTopListener {
		public void moveToScrollTop();
	}

	/**
	 * Any number can be registered, and updateBookmarkState calls each one with the post's
	 * bookmark state as stored.
	 */
	public static interface RegisterBookmarkListener {
		public void setBookmarkChecked(Boolean checked);
	}

	/**
	 * Only one is held at a time; it receives every Y offset passed to notifyScrollPositionY.
	 */
	public static interface ScrollStateListener {
		public void setScrollStatePositionY(int pos);
	}

	/**
	 * onActivityResult matches this code to tell that SetupActivity has returned.
	 */
	private static final int REQUEST_SETUP = 1;

	/**
	 * share() shows SNS_NAMES and sends to the package at the same index, so both arrays must keep
	 * the same order and length.
	 */
	private static final String[] SNS_PACKAGES = {
		"com.facebook.katana",
		"com.twitter.android",
		"jp.naver.line.android",
		"com.sina.weibo",
		"com.tencent.WBlog",
	};
	private static final int[] SNS_NAMES = {
		R.string.sns_facebook,
		R.string.sns_twitter,
		R.string.sns_line,
		R.string.sns_sina_weibo,
		R.string.sns_tencent_weibo,
	};

	private MoveToScrollTopListener mMoveToScrollTopListener;
	/**
	 * setRegisterBookmarkListener keeps duplicates out, and this class never removes a listener,
	 * so each one stays for the life of the activity.
	 */
	private List<RegisterBookmarkListener> mRegisterBookmarkListeners = new ArrayList<RegisterBookmarkListener>();
	private ScrollStateListener mScrollStateListener;
	/**
	 * Stays null until something calls setCurrentPost; registerBookMark and
	 * PostActivity.getShareContent read it.
	 */
	private Post.Record mCurrentPost;

	// ====================
	// = Lifecycle        =
	// ====================

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		// Registered so that popAllActivityFromStack can finish this screen on a language change;
		// onDestroy removes it again.
		App.pushActivityToStack(this);

		// First launch, or metadata missing or over a day old: SetupActivity downloads it.
		if (App.isRequireUpdateMetaData()) {
			// The metadata is then loaded in onActivityResult instead of here.
			startActivityForResult(new Intent(this, SetupActivity.class), REQUEST_SETUP);
		} else if (!App.wasInitializingMetadata()) {
			// When App reports that it has not yet initialized the metadata, App's copy is loaded
			// from the one kept in preferences.
			App.resetMetadata(App.Preference().getMetadata());
		}
	}

	@Override
	protected void onPostCreate(Bundle inState) {
		super.onPostCreate(inState);
		// Runs after onCreate, so each screen reports one page view built from the extras of the
		// intent that opened it.
		AppTrackingHelper.viewPage(getIntent());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without new data the stored metadata, if any, is used.
		if (requestCode == REQUEST_SETUP && !App.wasInitializingMetadata()) {
			App.resetMetadata(App.Preference().getMetadata());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This screen becomes App's current activity each time it comes to the front.
		App.setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.popActivityFromStack(this);
		// Another screen may already have resumed and made itself current, so only our own entry
		// is cleared.
		if (App.getCurrentActivity() == this) {
			App.setCurrentActivity(null);
		}
	}

	// ====================
	// = Opening screens  =
	// ====================

	/**
	 * A list intent that keeps the current region and order.
	 */
	private Intent newListIntent() {
		Intent intent = new Intent(this, PostListActivity.class);
		Region region = getRegionContext();
		if (region != null) intent.putExtra("region", region.id);
		// A screen opened without an orderby extra, such as a post, gives the new list the latest
		// order.
		String orderBy = getIntent().getStringExtra("orderby");
		intent.putExtra("orderby", (orderBy != null) ? orderBy : AppAPI.OrderBy.latest.toString());
		return intent;
	}

	public void openPost(int postId) {
		Intent intent = new Intent(this, PostActivity.class);
		Region region = getRegionContext();
		// The post screen carries the region too, so lists opened from it keep that region.
		if (region != null) intent.putExtra("region", region.id);
		intent.putExtra("post_id", postId);
		startActivity(intent);
	}

	public void openPostListHome() {
		startActivity(newListIntent());
	}

	/**
	 * Each list kind adds one condition to the region and order from newListIntent; any other
	 * conditions of this screen are not carried over.
	 */
	public void openPostListByCategory(int categoryId) {
		startActivity(newListIntent().putExtra("category", categoryId));
	}

	public void openPostListBySubCategory(int subCategoryId) {
		startActivity(newListIntent().putExtra("sub_category", subCategoryId));
	}

	public void openPostListByTag(int tagId) {
		startActivity(newListIntent().putExtra("tag", tagId));
	}

	public void openPostListBySearch(String search) {
		startActivity(newListIntent().putExtra("search", search));
	}

	/**
	 * Reopens this list, with the same conditions, in the given order.
	 */
	public void openPostListWithNewOrder(AppAPI.OrderBy orderBy) {
		// Copying the whole intent keeps the region, category, tag and search, and finish()
		// replaces this list instead of stacking a second one.
		Intent intent = new Intent(getIntent());
		intent.putExtra("orderby", orderBy.toString());
		startActivity(intent);
		finish();
	}

	/**
	 * Site links open the matching screen here; any other link leaves the app.
	 */
	public void openUri(Uri uri) {
		if (uri == null) return;
		// App.Uri maps the link to an intent. An action other than VIEW marks a page of the site,
		// which gets its screen class set here; a VIEW intent goes to whatever app handles it.
		Intent intent = App.Uri().toIntent(uri);
		if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (PageIntentHelper.isPost(intent)) {
				intent.setClass(this, PostActivity.class);
			} else {
				intent.setClass(this, PostListActivity.class);
				// A site link that names no order gets latest, as newListIntent would give.
				if (!intent.hasExtra("orderby")) intent.putExtra("orderby", AppAPI.OrderBy.latest.toString());
			}
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			alert(R.string.any_problems_occurred_did_not_open_the_link);
		}
	}

	public void openWebViewActivity(String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("webview_url", url);
		startActivity(intent);
	}

	public void startCalc() {
		closeDrawers();
		AppTrackingHelper.viewDentaku();
		startActivity(new Intent(this, KawaseCalcActivity.class));
	}

	// ====================
	// = Drawers          =
	// ====================

	public boolean existsDrawerLayoutOnActivity() {
		// Layouts without R.id.drawer_layout have no drawers, and the drawer methods below then do
		// nothing.
		return findViewById(R.id.drawer_layout) != null;
	}

	private void closeDrawers() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null) drawer.closeDrawers();
	}

	/**
	 * The left drawer lists the bookmarks as they are now.
	 */
	public void openSideDrawer() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null) {
			// The fragment is updated before the drawer opens, so its list shows bookmarks added
			// or removed since it was last drawn.
			SideDrawerFragment bookmarks = (SideDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.side_drawer_content);
			if (bookmarks != null) bookmarks.update();
			drawer.openDrawer(Gravity.LEFT);
			AppTrackingHelper.viewBookamrkMenu();
		}
	}

	public void openRightSideDrawer() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null) {
			drawer.openDrawer(Gravity.RIGHT);
			AppTrackingHelper.viewFunctionList();
		}
	}

	// ====================
	// = Dialogs          =
	// ====================

	private void showDialog(final DialogFragment dialog, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialog, tag);
		// commitAllowingStateLoss lets a dialog be added even after the state has been saved,
		// where commit would throw.
		ft.commitAllowingStateLoss();
	}

	/**
	 * A dialog listing the adapter's rows; a tap hands the row on.
	 */
	private void showListDialog(final int titleResId, final ListAdapter adapter, final DialogInterface.OnClickListener onClick, String tag) {
		showDialog(new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
				builder.setTitle(titleResId);
				builder.setAdapter(adapter, onClick);
				builder.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
		}, tag);
	}

	/**
	 * The first row removes the region; the other rows choose one. The lists opened after it keep
	 * the choice.
	 */
	public void openRegionSelectDialog() {
		final RegionListAdapter adapter = new RegionListAdapter(this);
		showListDialog(R.string.region_selection, adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				Region region = adapter.getItem(position);
				// On a list screen the whole intent is copied, so category, tag and search stay
				// and the old list is finished. From any other screen a home list opens with the
				// current order.
				Intent intent = (AppActivity.this instanceof PostListActivity) ? new Intent(getIntent()) : newListIntent();
				// Rows with id 0 or less mean no region. The extra is removed, so getRegionContext
				// on the next screen reads its default of 0.
				if (region.id > 0) {
					intent.putExtra("region", region.id);
				} else {
					intent.removeExtra("region");
				}
				startActivity(intent);
				if (AppActivity.this instanceof PostListActivity) finish();
			}
		}, "region_selector");
	}

	public void openSubCategorySelectDialog() {
		final Category category = PageIntentHelper.getCategory(getIntent());
		// Only a screen whose intent names a category offers its sub-categories; otherwise nothing
		// is shown or tracked.
		if (category == null) return;
		AppTrackingHelper.viewSubCategoryMenu(category);
		final SubCategoryListAdapter adapter = new SubCategoryListAdapter(this, category);
		showListDialog(R.string.select_subcategory, adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				openPostListBySubCategory(adapter.getItem(position).id);
			}
		}, "sub_category_selector");
	}

	/**
	 * Asks for a keyword; an empty one is refused.
	 */
	public void openPostSearchForm() {
		showDialog(new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				final EditText input = new EditText(AppActivity.this);
				input.setSingleLine(true);
				input.setHint(R.string.search_enter_keyword);
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
				builder.setTitle(R.string.search);
				builder.setView(input);
				builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// trim() makes a keyword of only spaces count as empty, so it gets the
						// alert rather than a search.
						String keyword = input.getText().toString().trim();
						if (keyword.isEmpty()) {
							alert(R.string.please_enter_a_search_keyword);
						} else {
							openPostListBySearch(keyword);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
		}, "search_form");
	}

	/**
	 * A confirmed choice sets the app's language, clears the metadata and starts again from the
	 * home list.
	 */
	public void openDisplayLanguageDialog() {
		showDialog(new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
				builder.setTitle(R.string.change_display_language);
				builder.setItems(App.Locale().getLocaleOptions(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index in getLocaleOptions; it is turned back into its
						// Locale before the confirm dialog opens.
						final Locale locale = App.Locale().getLocaleFromLocaleOptionIndex(which);
						confirm(R.string.confirm_changing_display_language, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The order matters: the locale is set and the metadata cleared
								// before the new task starts. Its first onCreate then finds no
								// metadata and runs SetupActivity in the new language. Popping the
								// stack and CLEAR_TASK remove every old screen.
								App.Locale().setAppLocale(locale);
								App.clearMetaData();
								App.popAllActivityFromStack();
								Intent intent = new Intent(App.getContext(), PostListActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								AppActivity.this.startActivity(intent);
							}
						});
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
		}, "language_selector");
	}

	// ====================
	// = Region and post  =
	// ====================

	public Region getRegionContext() {
		// With no region extra the id is 0, and callers treat a null Region as no region.
		return Region.fromId(getIntent().getIntExtra("region", 0));
	}

	public Post.Record getCurrentPost() {
		return mCurrentPost;
	}

	public void setCurrentPost(Post.Record post) {
		mCurrentPost = post;
	}

	public void deleteCurrentPost() {
		mCurrentPost = null;
	}

	/**
	 * Bookmarks the post shown, or removes its bookmark after a confirm.
	 */
	public void registerBookMark() {
		final Post.Record post = mCurrentPost;
		// If no post has been set, there is nothing to bookmark.
		if (post == null) return;

		// Removal asks first. Both answers push post.isBookmarked() to the listeners, so after a
		// cancel they show the bookmark as still set.
		if (post.isBookmarked()) {
			confirm(R.string.do_you_remove_the_bookmark, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					post.delete();
					toast(R.string.removed_bookmark);
					updateBookmarkState(post.isBookmarked());
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateBookmarkState(post.isBookmarked());
				}
			});
		} else {
			// Adding needs no confirm, and the state sent to the listeners is read back from the
			// post after save() rather than assumed to be true.
			post.save();
			toast(R.string.added_the_bookmark);
			AppTrackingHelper.eventBookamrkAdd(getIntent());
			updateBookmarkState(post.isBookmarked());
		}
	}

	public void setRegisterBookmarkListener(RegisterBookmarkListener listener) {
		// contains() compares with equals, so registering the same listener twice adds it only
		// once.
		if (!mRegisterBookmarkListeners.contains(listener)) mRegisterBookmarkListeners.add(listener);
	}

	public void updateBookmarkState(boolean bookmarked) {
		for (RegisterBookmarkListener listener : mRegisterBookmarkListeners) {
			listener.setBookmarkChecked(bookmarked);
		}
	}

	// ====================
	// = Share            =
	// ====================

	/**
	 * The text a share sends; null when the screen has nothing to share.
	 */
	public String getShareContent() {
		// This default returns null, which makes isShareable false and makes share() return at
		// once; subclasses return text to share.
		return null;
	}

	public boolean isShareable() {
		return getShareContent() != null;
	}

	/**
	 * Offers the SNS services, then sends the share content to the one chosen.
	 */
	public void share() {
		// The text is read once, so the dialog sends this text even if the current post changes
		// while the dialog is open.
		final String content = getShareContent();
		if (content == null) return;
		String[] names = new String[SNS_NAMES.length];
		// The names are looked up as the dialog is built, so they follow the app's locale at that
		// moment.
		for (int i = 0; i < names.length; i++) names[i] = getString(SNS_NAMES[i]);

		final String[] options = names;
		showDialog(new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
				builder.setTitle(R.string.do_you_want_to_post_to_which_sns_service);
				builder.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						// setPackage targets a single app. If it is not installed, startActivity
						// throws ActivityNotFoundException, which is caught below, and the share
						// is not tracked.
						intent.setPackage(SNS_PACKAGES[which]);
						intent.putExtra(Intent.EXTRA_TEXT, content);
						try {
							AppActivity.this.startActivity(intent);
							AppTrackingHelper.eventPageShare(AppActivity.this.getIntent());
						} catch (ActivityNotFoundException e) {
							alert(R.string.no_sns_services_that_are_available_in_this_device);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				return builder.create();
			}
		}, "share");
	}

	// ====================
	// = Scroll           =
	// ====================

	public void setMoveToScrollTopListener(MoveToScrollTopListener listener) {
		mMoveToScrollTopListener = listener;
	}

	public void setScrollStateListener(ScrollStateListener listener) {
		mScrollStateListener = listener;
	}

	public void moveToScrollTop() {
		// With no listener set, the request is dropped.
		if (mMoveToScrollTopListener != null) mMoveToScrollTopListener.moveToScrollTop();
	}

	public void notifyScrollPositionY(int y) {
		if (mScrollStateListener != null) mScrollStateListener.setScrollStatePositionY(y);
	}

	// ====================
	// = Progress         =
	// ====================

	public void showProgress() {
		// Layouts without R.id.progress_view show no progress, and the call does nothing.
		ProgressView view = (ProgressView) findViewById(R.id.progress_view);
		if (view != null) view.show();
	}

	public void hideProgress() {
		ProgressView view = (ProgressView) findViewById(R.id.progress_view);
		if (view != null) view.hide();
	}
}
