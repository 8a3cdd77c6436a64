/*
 * Shows the user's bookmarked posts as a list in the side drawer. onCreate prepares the backing
 * list and a BookmarkLoader that calls back into this fragment. onCreateView builds the ListView
 * with a footer of two hint views, and onActivityCreated attaches the inner adapter, which reads
 * the shared mList. Each onResume calls update to restart the loader; a successful load refills
 * mList and refreshes the adapter, and the final callback shows the hint that fits the list size.
 * A tap opens the post; a long press asks for confirmation, deletes the bookmark and reloads.
 */
package jp.dradeto.dradeto.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.loaders.BookmarkLoader;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.widget.MiniPostListItemView;

public class SideDrawerFragment extends AppFragment implements
    AsyncLoader.LoaderCallbacks<List<Post.Record>>,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    View.OnClickListener
{
    private ListView mListView;
    private View mInstractionForAddView;
    private View mInstractionForRemoveView;
    private ListAdapter mAdapter;
    private BookmarkLoader mLoader;
    /**
     * Shared with ListAdapter and refilled in place (clear then addAll), so the adapter always
     * reads this same list object.
     */
    private List<Post.Record> mList;

    @Override
    public void onActivityCreated(Bundle inState)
    {
        super.onActivityCreated(inState);

        // Safe to use mListView here because the fragment lifecycle runs onCreateView before
        // onActivityCreated.
        mAdapter = new ListAdapter();

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    // ====================
    // = View.OnClickListener =
    // ====================

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.change_display_language: {
                AppActivity activity = (AppActivity) getActivity();
                if(activity != null)
                {
                    activity.openDisplayLanguageDialog();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        mList = new ArrayList<Post.Record>();
        mLoader = new BookmarkLoader();
        mLoader.setLoaderCallbacks(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        super.onCreateView(inflater, container, inState);

        View view = inflater.inflate(R.layout.fragment_side_drawer, container, false);

        mListView = (ListView) view.findViewById(R.id.bookmark_list);
        View footerView = inflater.inflate(R.layout.view_bookmark_list_footer, container, false);
        // The footer is not selectable, so taps on it never reach onItemClick. It is added here,
        // before the adapter is set in onActivityCreated, which older ListView versions require
        // for footers.
        mListView.addFooterView(footerView, null, false);

        mInstractionForAddView = footerView.findViewById(R.id.instraction_for_add);
        mInstractionForRemoveView = footerView.findViewById(R.id.instraction_for_remove);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Detach the adapter, the callbacks and the loader before nulling fields, so no late
        // callback touches cleared state.
        mListView.setAdapter(null);
        mLoader.setLoaderCallbacks(null);
        mLoader.requestCancel();

        mLoader = null;
        mListView = null;
        mList = null;
        mAdapter = null;
        mInstractionForAddView = null;
        mInstractionForRemoveView = null;
    }


    // ====================
    // = AdapterView.OnItemClickListener =
    // ====================

    public void onItemClick(AdapterView<?> listView, View v, int position, long id)
    {
        // With no header views, the list position indexes mList directly.
        final Post.Record post = mAdapter.getItem(position);
        AppActivity activity = (AppActivity) getActivity();
        activity.openPost(post.id());
    }

    // ====================
    // = AdapterView.OnItemLongClickListener =
    // ====================

    public boolean onItemLongClick(AdapterView<?> listView, View v, int position, long id)
    {
        final Post.Record post = mAdapter.getItem(position);

        String msg = getString(R.string.do_you_remove_the_bookmark_xxx);
        // The resource string is a format whose placeholder receives the post title.
        msg = String.format(msg, post.title());

        confirm(msg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // After deleting, update restarts the loader, so the list and the footer hint
                // reflect the removal.
                post.delete();
                SideDrawerFragment.this.update();
                toast(R.string.removed_bookmark);
            }
        });

        // Returning true consumes the long press, so it does not also count as a normal item
        // click.
        return true;
    }

    // ====================
    // = Loader Callbacks =
    // ====================

    public void onLoadingStart()
    {
    }

    public void onLoadingProgress()
    {
    }

    public void onLoadingSuccess(List<Post.Record> posts)
    {
        // mList is null once onDestroy has run, and posts may be null, so both are checked before
        // touching the adapter.
        if (mList != null && posts != null)
        {
            mList.clear();
            mList.addAll(posts);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onLoadingCanceled()
    {
    }

    public void onLoadingFailed(Exception e)
    {
    }

    public void onLoadingFinally()
    {
        // Chooses the footer hint from the list size: with 0 bookmarks the add hint shows; with 3
        // the remove hint shows instead.
        if (mList.size() > 0)
        {
            mInstractionForAddView.setVisibility(View.GONE);
            mInstractionForRemoveView.setVisibility(View.VISIBLE);
        }
        else
        {
            mInstractionForAddView.setVisibility(View.VISIBLE);
            mInstractionForRemoveView.setVisibility(View.GONE);
        }
    }

    // ====================
    // = AppFragment      =
    // ====================

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume picks up bookmarks added while the drawer was not visible.
        update();
    }

    // ====================
    // = Public Methods   =
    // ====================

    public void update()
    {
        mLoader.restart();
    }

    public class ListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Returns 0 after onDestroy has nulled mList, so a late layout pass does not fail.
            return (mList == null) ? 0 : mList.size();
        }

        @Override
        public Post.Record getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is just the position; it is not a stable post id.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            // The cast below assumes the layout's root is a MiniPostListItemView.
            if (v == null)
            {
                v = View.inflate(getActivity(), R.layout.view_mini_post_list_item, null);
            }

            MiniPostListItemView view = (MiniPostListItemView) v;
            Post.Record post = getItem(position);
            view.updateViews(post);

            return v;
        }
    }
}
