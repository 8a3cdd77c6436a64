/*
 * Loads one page of posts at a time from the API into a single list that it keeps across loads.
 * The page number moves forward through loadNextPage, which restarts the loader. A failed or
 * offline load steps the page number back again, so the next call asks for the same page.
 */
package jp.dradeto.dradeto.loaders;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.talvalin.java.http2.ErrorResultException;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.models.Post;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListLoader extends AsyncLoader<List<Post.Record>> {
    private int mPage;
    private int mPostsPerPage;
    private int mNumAllPages;
    private Bundle mParams;
    private List<Post.Record> mPosts;

    public PostListLoader(Bundle params) {
        // The bundle is copied because page and posts_per_page are written into it on every load.
        this.mParams = new Bundle(params);
        mPosts = new ArrayList<Post.Record>();
        mPage = 1;
        mPostsPerPage = 10;
        // Stays 0 until the first successful response, so hasNextPage is false before then.
        mNumAllPages = 0;
    }

    public boolean hasNextPage() {
        // Example: on page 2 of 5 this is true; on page 5 of 5 it is false.
        return mPage < mNumAllPages;
    }

    @Override
    public List<Post.Record> loadInBackground() {
        if(App.hasNetworkConnectionNow()) {
            try {
                mParams.putInt("page", mPage);
                mParams.putInt("posts_per_page", mPostsPerPage);

                JSONObject res = App.API().findPosts(mParams);
                mNumAllPages = res.getInt("num_all_pages");
                JSONArray posts = res.getJSONArray("posts");
                // The same mPosts list is passed in and returned, so callers get one shared list
                // object on every load.
                Post.parseRecordCollection(posts, mPosts);

                return mPosts;
            }
            catch (ErrorResultException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Rolls back the increment from loadNextPage: a failure on page 3 returns to 2, and page 1
        // never goes below 1.
        if(2 <= mPage) mPage--;

        return mPosts;
    }

    public void loadNextPage() {
        mPage++;
        restart();
    }

    public int getPage() {
        return mPage;
    }

}
