/*
 * Fetches a single post by the "post_id" extra and keeps a local bookmarked copy in step. Online
 * results overwrite the stored copy of a bookmarked post. Offline, only bookmarked posts can be
 * returned.
 */
package jp.dradeto.dradeto.loaders;

import android.os.Bundle;

import jp.talvalin.java.http2.ErrorResultException;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.models.Post;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLoader extends AsyncLoader<Post.Record> {
    private Bundle mParams;

    public PostLoader(Bundle params) {
        this.mParams = params;
    }

    @Override
    public Post.Record loadInBackground() throws JSONException, ErrorResultException {
        int postId = mParams.getInt("post_id", 0);

        Post.Record post = null;

        if(App.hasNetworkConnectionNow()) {
            // JSON and API errors are not caught here; they propagate to the caller, as the throws
            // clause declares.
            JSONObject data = App.API().getPost(postId).getJSONObject("post");
            post = Post.getInstance().newRecord();
            post.setData(data);
        }

        // Returns null when offline and the post is not bookmarked; a missing post_id is read as
        // 0.
        if(Post.getInstance().isBookmarked(postId)) {
            if(post == null) {
                post = Post.getInstance().findById(postId);
            }
            else {
                post.save();
            }
        }

        return post;
    }

}
