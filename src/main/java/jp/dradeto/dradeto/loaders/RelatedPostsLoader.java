/*
 * Fetches posts related to the "post_id" extra and returns them as a new list. When offline it
 * returns an empty list, not null. API and JSON errors propagate to the caller instead of being
 * logged.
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

public class RelatedPostsLoader extends AsyncLoader<List<Post.Record>> {
    private Bundle mParams;

    public RelatedPostsLoader(Bundle params) {
        this.mParams = params;
    }

    @Override
    public List<Post.Record> loadInBackground() throws ErrorResultException, JSONException {
        // A missing post_id reads as 0 and is passed to the API unchanged.
        int postId = mParams.getInt("post_id", 0);
        List<Post.Record> posts = new ArrayList<Post.Record>();

        if(App.hasNetworkConnectionNow()) {
            JSONArray data = App.API().findRelatedPosts(postId).getJSONArray("posts");
            Post.parseRecordCollection(data, posts);
        }
        return posts;
    }

}
