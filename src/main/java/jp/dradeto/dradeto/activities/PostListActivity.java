package jp.dradeto.dradeto.activities;

import android.net.Uri;
import android.os.Bundle;

import jp.dradeto.dradeto.AppAPI;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.InformationService;
import jp.dradeto.dradeto.R;

/**
 * The launcher and every post list: the intent's extras (region, category, sub_category, tag,
 * search, orderby) are the list's conditions.
 */
public class PostListActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle inState) {
        // The list and its conditions read the order from the intent; the launcher gives none.
        if (getIntent().getStringExtra("orderby") == null) {
            getIntent().putExtra("orderby", AppAPI.OrderBy.latest.toString());
        }
        super.onCreate(inState);
        setContentView(R.layout.activity_post_list);

        // Opened from an information notification: its link opens on top of the list.
        String url = getIntent().getStringExtra(InformationService.INFO_EXTRA_URL);
        // inState is null only on the first creation, so a recreation such as a rotation does not
        // open the link a second time.
        if (url != null && inState == null) {
            openUri(Uri.parse(url));
        }
    }
}
