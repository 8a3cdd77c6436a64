/*
 * Shows one post that is loaded in the background. onActivityCreated starts a PostLoader built
 * from the activity's intent extras, and the loader callbacks show or hide progress, hand the
 * record to the activity and call updateViews. updateViews fills the title, bookmark box, meta
 * view and tagline child fragment, adds one content fragment per entry of the post's contents
 * array in a single transaction, and then loads or hides the ad. A null record shows a no-content
 * view instead, with a message that depends on network state. The fragment registers with the
 * activity for bookmark updates and scroll-to-top requests, and it reports its scroll position
 * back to the activity.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.AdHelper;
import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.helpers.ObservableScrollView;
import jp.dradeto.dradeto.helpers.Type;
import jp.dradeto.dradeto.loaders.PostLoader;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.widget.AdView;
import jp.dradeto.dradeto.widget.PostMetaView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFragment extends AppFragment implements
        View.OnClickListener,
        DataViewInterface<Post.Record>,
        AsyncLoader.LoaderCallbacks<Post.Record>,
        AppActivity.RegisterBookmarkListener,
        ObservableScrollView.ObservableScrollViewListener,
        AppActivity.MoveToScrollTopListener {
    
    /**
     * Scrollable body of the post; it is hidden when no post can be shown, and its scroll offsets
     * are forwarded to the activity.
     */
    private ObservableScrollView mContentView;
    private View mNoContentView;
    
    private CheckBox mBookmarkMarkView;
    private TextView mTitleView;
    private PostMetaView mPostMetaView;
    private PostTaglineFragment mPostTaglineView;
    private AdView mAdView;
    
    /**
     * Last record delivered by the loader; it is cleared again in onDestroy.
     */
    private Post.Record mPost;
    private PostLoader mLoader;

    public PostFragment() {}

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);

        // The post to load is chosen by whatever extras the launching intent carried; the Bundle
        // goes to PostLoader as it is.
        Bundle params = getActivity().getIntent().getExtras();
        mLoader = new PostLoader(params);
        mLoader.setLoaderCallbacks(this);
        // onCreateView has already run at this point, so the view fields are set before any loader
        // callback can reach updateViews.
        mLoader.start();
    }

    /**
     * The checkbox is not changed here; the activity handles the bookmark, and setBookmarkChecked
     * is the listener method this fragment registered for it.
     */
    private synchronized void onBookmarkMarkClicked() {
        AppActivity activity = (AppActivity) getActivity();
        activity.registerBookMark();
    }
    
    /**
     * Reached through the RegisterBookmarkListener registration made in onCreateView.
     */
    @Override
    public void setBookmarkChecked(Boolean checked) {
        mBookmarkMarkView.setChecked(checked);
    }

    @Override
    public void onClick(View v) {
        // In this file only the bookmark checkbox is given this fragment as its click listener;
        // any other id does nothing.
        switch (v.getId()) {
        case R.id.bookmark_mark:
            onBookmarkMarkClicked();
            break;
        }
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);

        View view = inflater.inflate(R.layout.fragment_post, container, false);
        mContentView = (ObservableScrollView) view.findViewById(R.id.content_view);
        mNoContentView = view.findViewById(R.id.no_content_view);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mBookmarkMarkView = (CheckBox) view.findViewById(R.id.bookmark_mark);
        mPostMetaView = (PostMetaView) view.findViewById(R.id.post_meta);
        mAdView = (AdView) view.findViewById(R.id.ad_d);

        mBookmarkMarkView.setOnClickListener(this);
        mContentView.setOnScrollListener(this);
        
        // The tagline fragment is inflated from this fragment's layout, so it is a child fragment.
        mPostTaglineView = (PostTaglineFragment) getChildFragmentManager()
                .findFragmentById(R.id.post_tagline);

        // Registers this fragment so the activity can push bookmark state (setBookmarkChecked) and
        // scroll-to-top requests (moveToScrollTop) to it.
        AppActivity activity = (AppActivity) getActivity();
        activity.setRegisterBookmarkListener(this);
        activity.setMoveToScrollTopListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The pending load is cancelled before the view fields are nulled; any late callback that
        // reaches updateViews returns early because mTitleView is null.
        mLoader.requestCancel();
        mLoader = null;
        mPost = null;
        mBookmarkMarkView = null;
        mTitleView = null;
        mPostMetaView = null;
        mPostTaglineView = null;
        mContentView = null;
        mNoContentView = null;
        mAdView = null;
        
        // Undoes the setCurrentPost call made in onLoadingSuccess.
        AppActivity activity = (AppActivity) getActivity();
        activity.deleteCurrentPost();

        // The ad in updateViews is loaded under this.hashCode(), the same key cleared here.
        App.AD().clear(this.hashCode());
    }

    @Override
    public void onLoadingCanceled() {
    }

    @Override
    public void onLoadingFailed(Exception e) {
        // A failed load renders the no-content state through the null branch of updateViews.
        updateViews(null);
    }

    @Override
    public void onLoadingFinally() {
        // Hides the progress shown in onLoadingStart.
        hideProgress();
    }

    @Override
    public void onLoadingProgress() {
    }

    @Override
    public void onLoadingStart() {
        showProgress();
    }

    @Override
    public void onLoadingSuccess(Post.Record post) {
        AppActivity activity = (AppActivity) getActivity();
        // The activity gets the record first, then the views are filled from it.
        activity.setCurrentPost(post);

        mPost = post;
        updateViews(mPost);
    }
    
    @Override
    public void onSchrollChanged(int x, int y, int preX, int preY) {
        AppActivity activity = (AppActivity) getActivity();
        // Only the new vertical offset is forwarded; x and the previous position are ignored.
        activity.notifyScrollPositionY(y);
    }

    @Override
    public void moveToScrollTop() {
        mContentView.smoothScrollTo(0, 0);
    }
    
    @Override
    public synchronized void updateViews(Post.Record post) {
        AppActivity activity = (AppActivity) getActivity();

        if (null != mTitleView) {
            if (null == post) {
                mContentView.setVisibility(View.GONE);
                mNoContentView.setVisibility(View.VISIBLE);
                
                TextView messageView = (TextView) mNoContentView.findViewById(R.id.no_content_message_view);
                String message;
                // Online, the message is only the load failure; offline, it adds the no-connection
                // notice and the hint that bookmarked articles can be read offline.
                if (App.hasNetworkConnectionNow()) {
                    message = getString(R.string.failed_to_loading_data);
                } else {
                    message = getString(R.string.failed_to_loading_data) + "\n\n";
                    message += getString(R.string.no_has_internet_connection) + "\n";
                    message += getString(R.string.bookmark_article_you_can_also_view_offline);
                }
                
                messageView.setText(message);
                // Returning here skips the title, body and ad updates.
                return;
            } else {
                mContentView.setVisibility(View.VISIBLE);
                mNoContentView.setVisibility(View.GONE);
            }
            
            mTitleView.setText(post.title());
            mBookmarkMarkView.setChecked(post.isBookmarked());
            // The activity gets the same bookmark state as the checkbox.
            activity.updateBookmarkState(post.isBookmarked());
            mPostMetaView.updateViews(post);
            mPostTaglineView.updateViews(post);

            // Body fragments go through the fragment manager that hosts this fragment into
            // content_area, unlike the tagline, which is a child fragment.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            JSONArray contents = post.contents();
            
            // With null contents the transaction stays empty and only the commit below runs.
            if (null != contents) {
                // Add one content fragment per entry, chosen by its "type"
                for (int idx = 0; idx < contents.length(); idx++) {
                    try {
                        JSONObject content = contents.getJSONObject(idx);
                        // A missing "type" key throws JSONException and a name that is not a Type
                        // constant throws IllegalArgumentException; both are caught below, so that
                        // entry is skipped.
                        String typeString = content.getString("type");
                        Type type = Type.valueOf(typeString);

                        switch (type) {
                        case headline:
                            PostContentHeadlineFragment headline = new PostContentHeadlineFragment();
                            headline.setData(content);
                            transaction.add(R.id.content_area, headline);
                            break;

                        case text:
                            PostContentTextFragment text = new PostContentTextFragment();
                            text.setData(content);
                            transaction.add(R.id.content_area, text);
                            break;

                        case image:
                        // Image, video and map entries share one media fragment type.
                        case video:
                        case map:
                            PostContentMediaFragment media = new PostContentMediaFragment();
                            media.setData(content);
                            transaction.add(R.id.content_area, media);
                            break;
                            
                        case tel:
                            PostContentTelFragment tel = new PostContentTelFragment();
                            tel.setData(content);
                            transaction.add(R.id.content_area, tel);
                            break;
                            
                        case link:
                            PostContentLinkFragment link = new PostContentLinkFragment();
                            link.setData(content);
                            transaction.add(R.id.content_area, link);
                            break;
                            
                        case mail:
                            PostContentEmailFragment email = new PostContentEmailFragment();
                            email.setData(content);
                            transaction.add(R.id.content_area, email);
                            break;
                            
                        default:
                            // Type constants not listed above add nothing; continue moves to the
                            // next entry.
                            continue;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // A load that ends after the state is saved still adds the body; it is not kept in
                // that saved state.
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {}
            
            if (post.isDisplayAd()) {
                AdHelper.Type type = AdHelper.Type.DetailA;
                Region region = getCurrentRegion();
                // Region id 0 is used when there is no current region.
                int regionId = (region != null) ? region.id : 0;
                // The key this.hashCode() matches the App.AD().clear call in onDestroy.
                mAdView.load(this.hashCode(), 1, type, regionId);
            } else {
                mAdView.hide();
            }
        }
    }
}
