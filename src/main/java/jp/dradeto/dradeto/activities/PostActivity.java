package jp.dradeto.dradeto.activities;

import android.os.Bundle;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.models.Post;

/**
 * One post, given by the intent's post_id.
 */
public class PostActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_post);
    }

    /**
     * The post's title, once loaded, and its address on the site.
     */
    @Override
    public String getShareContent() {
        Post.Record post = getCurrentPost();
        // Before the post has loaded the title is empty; trim() drops any whitespace left at the
        // ends, and the result is never null.
        String title = (post != null) ? post.title() : "";
        String url = App.Uri().toSimpleUrl(getIntent());
        return String.format(getString(R.string.sns_share_text_template), title, url).trim();
    }
}
