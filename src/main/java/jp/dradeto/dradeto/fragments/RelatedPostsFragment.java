/*
 * Loads the posts related to the current intent and lists them as tappable mini items.
 * onActivityCreated builds a RelatedPostsLoader from the intent extras and starts it right away. A
 * successful load passes to updateViews, which hides the section for a null or empty list and
 * otherwise appends one MiniPostListItemView per post. A tapped item asks the activity to open
 * that post.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import jp.talvalin.android.util.UiUtils;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.loaders.RelatedPostsLoader;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.widget.MiniPostListItemView;

public class RelatedPostsFragment extends AppFragment implements View.OnClickListener,
        DataViewInterface<List<Post.Record>>,
        AsyncLoader.LoaderCallbacks<List<Post.Record>> {
    
    /**
     * Root of the inflated layout, shown or hidden as a whole section.
     */
    private LinearLayout mRelatedPostsView;
    /**
     * Holds the item views; its child count tells whether anything has been shown yet.
     */
    private LinearLayout mContainer;
    
    private RelatedPostsLoader mLoader;

    public RelatedPostsFragment() {}

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);

        Bundle params = getActivity().getIntent().getExtras();
        mLoader = new RelatedPostsLoader(params);
        mLoader.setLoaderCallbacks(this);
        mLoader.start();
    }
    
    @Override
    public void onClick(View v) {
        // Reads the post id that updateViews stored as the item's tag.
        int postId = (Integer) v.getTag();
        AppActivity activity = (AppActivity) getActivity();
        activity.openPost(postId);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);

        mRelatedPostsView = (LinearLayout) inflater.inflate(R.layout.fragment_related_posts, container, false);
        mContainer = (LinearLayout) mRelatedPostsView.findViewById(R.id.container);
        
        return mRelatedPostsView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Once these are null, updateViews returns early and onLoadingFailed does nothing.
        mRelatedPostsView = null;
        mContainer = null;
    }

    @Override
    public void onLoadingCanceled() {
    }

    @Override
    public void onLoadingFailed(Exception e) {
        // The section is hidden on failure only if no items have been shown, so items from an
        // earlier success stay visible.
        if (null != mContainer && 0 == mContainer.getChildCount() && null != mRelatedPostsView) {
            mRelatedPostsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingFinally() {
    }

    @Override
    public void onLoadingProgress() {
    }

    @Override
    public void onLoadingStart() {
    }

    @Override
    public void onLoadingSuccess(List<Post.Record> posts) {
        updateViews(posts);
    }

    @Override
    public synchronized void updateViews(List<Post.Record> posts) {
        // Results that arrive after onDestroy are ignored.
        if (null == mRelatedPostsView) return;
        
        if (null == posts || 0 == posts.size()) {
            mRelatedPostsView.setVisibility(View.GONE);
        } else {
            mRelatedPostsView.setVisibility(View.VISIBLE);
            
            for (Post.Record post : posts) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                
                // A 0.75 dp bottom margin separates consecutive items.
                params.setMargins(0, 0, 0, UiUtils.dp2px(this.getActivity(), 0.75f));
                
                MiniPostListItemView v = (MiniPostListItemView)
                        View.inflate(getActivity(), R.layout.view_mini_post_list_item, null);
                v.setLayoutParams(params);
                v.updateViews(post);
                v.setOnClickListener(this);
                // The id stored here is read back in onClick.
                v.setTag(post.id());
                mContainer.addView(v);
            }
        }
    }
    
}
