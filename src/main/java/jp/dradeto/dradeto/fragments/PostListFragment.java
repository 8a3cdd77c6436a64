/*
 * Shows a paged list of posts. onCreate starts with an empty list and the loading flag set,
 * onCreateView builds the list with a header and a footer, and onActivityCreated attaches the
 * adapter and creates a PostListLoader from the intent extras. onResume starts the loader only
 * while the list is empty. A successful load replaces mPosts, and onLoadingFinally clears the flag
 * and refreshes the adapter. The adapter always shows at least one row, which carries a loading or
 * empty message when there are no posts. Binding the last post row requests the next page.
 * Selected rows also load ads, and the scroll offset is reported to the activity.
 */
package jp.dradeto.dradeto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.AdHelper;
import jp.dradeto.dradeto.helpers.AppTrackingHelper;
import jp.dradeto.dradeto.loaders.PostListLoader;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.widget.FooterView;
import jp.dradeto.dradeto.widget.PostListItemView;

public class PostListFragment extends AppFragment implements
        View.OnClickListener,
        AsyncLoader.LoaderCallbacks<List<Post.Record>>,
        PostListItemView.OnOpenPostListener,
        AbsListView.OnScrollListener,
        AppActivity.MoveToScrollTopListener
{
    static final int POST_LIST_LOADER_ID = 1;
    
    /**
     * Each successful load replaces the contents with the list the loader delivers.
     */
    private List<Post.Record> mPosts;
    private ListAdapter mAdapter;
    
    private View mListHeaderView;
    private FooterView mListFooterView;
    private ListView mListView;
    
    /**
     * Stays true from onCreate until the first onLoadingFinally, so before any result the empty
     * row shows no message rather than "not found".
     */
    private boolean mIsPostLoadingNow;
    
    private PostListLoader mLoader;

    public PostListFragment() {}

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
     
        mAdapter = new ListAdapter();
        // mListView is set in onCreateView, which runs before this.
        mListView.setAdapter(mAdapter);

        Bundle params = getActivity().getIntent().getExtras();
        mLoader = new PostListLoader(params);
        // The loader is created but not started here; onResume starts it.
        mLoader.setLoaderCallbacks(this);
    }
    
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        
        mPosts = new ArrayList<Post.Record>();
        mIsPostLoadingNow = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);

        View view = inflater.inflate(R.layout.fragment_post_list, container, false);
        mListView = (ListView) view.findViewById(R.id.post_list);
        mListHeaderView = inflater.inflate(R.layout.view_post_list_header, container, false);
        mListFooterView = (FooterView) inflater.inflate(R.layout.view_post_list_footer, container, false);
        // Header and footer are not selectable; ListView wraps the adapter, so the positions seen
        // by ListAdapter do not count the header.
        mListView.addHeaderView(mListHeaderView, null, false);
        mListView.addFooterView(mListFooterView, null, false);
        mListView.setOnScrollListener(this);
        
        AppActivity activity = (AppActivity) getActivity();
        activity.setMoveToScrollTopListener(this);
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The header, footer and adapter are detached from the list before the references are
        // dropped.
        mListView.removeHeaderView(mListHeaderView);
        mListView.removeFooterView(mListFooterView);
        mListView.setAdapter(null);
        
        mLoader.requestCancel();
        mLoader = null;
        
        mAdapter = null;
        mListFooterView = null;
        mListHeaderView = null;
        mListView = null;
        mPosts = null;
        
        // Clears the ads loaded in getView under this fragment's hash code.
        App.AD().clear(this.hashCode());
    }

    @Override
    public void onLoadingCanceled() {}

    @Override
    public void onLoadingFailed(Exception e) {}

    @Override
    public void onLoadingFinally() {
        // Null checks are used because this can run after onDestroy has cleared the fields.
        hideProgress();
        if (null != mListFooterView) {
            mListFooterView.hideProgress();
        }
        
        // The flag is cleared before the refresh, so a still-empty list redraws with its final
        // message and loaded posts appear now.
        mIsPostLoadingNow = false;
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadingProgress() {}

    @Override
    public void onLoadingStart() {
        mIsPostLoadingNow = true;
        mListFooterView.showProgress();
    }

    @Override
    public void onLoadingSuccess(List<Post.Record> posts) {
        // A null mPosts means the fragment has already been destroyed.
        if (null == mPosts || null == posts) return;
        
        mPosts.clear();
        mPosts.addAll(posts);
    }
    
    @Override
    public void onOpenPostDetail(int postId) {
        AppActivity activity = (AppActivity) getActivity();
        activity.openPost(postId);
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers a load, so resuming with posts shown does not reload; after
        // a load that gave no posts, each resume tries again.
        if (mPosts.size() == 0) {
            mLoader.start();
            showProgress();
        }
    }
    
    /**
     * Binds mPosts to PostListItemView rows and drives paging and ad placement from getView.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no posts one row is still shown, to carry the loading or empty message.
            return Math.max(1, mPosts.size());
        }

        @Override
        public Post.Record getItem(int pos) {
            Post.Record post = null;
            // An out-of-range position, such as 0 with an empty list, gives null.
            try { post = mPosts.get(pos); } catch(IndexOutOfBoundsException e) {}
            return post;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Every row uses the same item layout, so a recycled view is reused as it is.
            PostListItemView itemView = (PostListItemView) ((null == view) ?
                    View.inflate(getActivity(), R.layout.view_post_list_item, null):
                    view);
            
            itemView.setOnOpenPostDetailListener(PostListFragment.this);
            if (mPosts.size() > 0) {
                Post.Record post = getItem(position);
                itemView.updateViews(post);
            } else {
                itemView.updateViews(null);

                // Three empty states: still loading (no text), online with no posts (not found),
                // or offline (failure plus the offline-bookmark hint).
                if (mIsPostLoadingNow) {
                    itemView.setEmptyViewText(null);
                } else if (App.hasNetworkConnectionNow()) {
                    itemView.setEmptyViewText(R.string.post_not_found);
                } else {
                    String message = getString(R.string.failed_to_loading_data) + "\n\n";
                    message += getString(R.string.no_has_internet_connection) + "\n";
                    message += getString(R.string.bookmark_article_you_can_also_view_offline);
                    itemView.setEmptyViewText(message);
                }
            }
            
            // Ads go on the third row and then on every fifth row after it
            AdHelper.Type type = null;
            if (2 == position) {
                type = AdHelper.Type.ListA;
            } else if (0 == ((position - 2) % 5)) {
                type = AdHelper.Type.ListB;
            }
            
            if (null != type) {
                Region region = getCurrentRegion();
                int regionId = (region != null) ? region.id : 0;
                // Ads are keyed by this fragment's hash code, which onDestroy clears.
                itemView.loadAd(PostListFragment.this.hashCode(), position, type, regionId);
            }
            
            // With 20 posts the request fires when row 19 is bound; an empty list gives -1 and
            // never matches.
            if ((position == mPosts.size() - 1) && mLoader.hasNextPage() && App.hasNetworkConnectionNow()) {
                mLoader.loadNextPage();
                mListFooterView.showProgress();

                int numPage = mLoader.getPage();
                // Page views are tracked only when getPage() returns 2 or more after the request.
                if (2 <= numPage) {
                    AppActivity activity = (AppActivity) getActivity();
                    if (activity != null) {
                        Intent intent = activity.getIntent();
                        AppTrackingHelper.viewPage(intent, numPage);
                    }
                }
            } else {
                // Every other row binding hides the footer progress.
                mListFooterView.hideProgress();
            }
            
            return itemView;
        }

        @Override
        public boolean isEmpty() {
            // Kept false so that ListView treats the list as having content even when getCount's
            // single row is only the message row.
            return false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItemPos,
            int numVisibleItems, int numTotalItems) {
        AppActivity activity = (AppActivity) getActivity();
        View c = view.getChildAt(0);
        int y = 0;
        if (c != null) { 
            // Estimates the pixel offset assuming every row is as tall as the first visible child:
            // first visible position 3, top -40 and height 200 give 40 + 600 = 640.
            y = -c.getTop() + view.getFirstVisiblePosition() * c.getHeight();
        }
        activity.notifyScrollPositionY(y);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    @Override
    public void moveToScrollTop() {
        // Jumps first to a position no further than 5, then animates up by 100000 px over 2000 ms;
        // from row 40 it jumps to row 5 and scrolls the rest of the way.
        int pos = Math.min(5, mListView.getFirstVisiblePosition());
        mListView.setSelection(pos);
        mListView.smoothScrollBy(-100000,2000);
    }

}
