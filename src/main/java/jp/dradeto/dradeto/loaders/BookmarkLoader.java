/*
 * Takes whatever the Post model's find returns, with all six arguments null, as this loader's
 * result list.
 */
package jp.dradeto.dradeto.loaders;

import java.util.List;

import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.models.Post;

public class BookmarkLoader extends AsyncLoader<List<Post.Record>> {
    @Override
    public List<Post.Record> loadInBackground() {
        return Post.getInstance().find(null,null,null,null,null,null);
    }
}
