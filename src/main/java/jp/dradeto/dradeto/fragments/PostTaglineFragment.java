/*
 * Lays out a post's tags as buttons that wrap into centered horizontal rows, and opens the post
 * list for a tag when its button is tapped. updateViews clears the container and rebuilds it. Each
 * button is added to the current row, the row is measured, and if it has grown wider than the
 * display the button is taken out and carried over to start a new row.
 */
package jp.dradeto.dradeto.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.talvalin.android.util.UiUtils;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.models.Post;
import jp.dradeto.dradeto.models.Tag;

public class PostTaglineFragment extends AppFragment
                                 implements DataViewInterface<Post.Record>, View.OnClickListener {
    public PostTaglineFragment() {}

    @Override
    public void onClick(View button) {
        // The view tag holds the tag id set in updateViews.
        int tagId = (Integer) button.getTag();
        AppActivity activity = (AppActivity) getActivity();
        activity.openPostListByTag(tagId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        // Only inflates the empty layout; updateViews fills it and needs getView() to be non-null,
        // so it must run after this.
        return inflater.inflate(R.layout.fragment_post_tagline, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressLint({ "ResourceAsColor" })
    public void updateViews(Post.Record post) {
        Context context = getActivity().getApplicationContext();
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.container);
        // Old rows are removed first, so repeated calls rebuild the list rather than append to it.
        container.removeAllViews();
        
        Tag[] tags = post.tagObjects();
        // The limit is the full display width, not the container's width.
        int containerWidth = UiUtils.getDefaultDisplay(context).getWidth();
        LinearLayout line = null;
        Button remainBtn = null;
        
        // One more pass after the last tag places a button carried over from it.
        for (int i = 0; i < tags.length || null != remainBtn; i++) {
            if (null == line) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                params.topMargin = UiUtils.dp2px(context, 2.5f);
                params.bottomMargin = UiUtils.dp2px(context, 2.5f);
                
                line = new LinearLayout(context);
                line.setLayoutParams(params);
                line.setGravity(Gravity.CENTER);
                line.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(line);
            }

            if (null != remainBtn) {
                // A carried button always starts the fresh row.
                line.addView(remainBtn);
                remainBtn = null;
            }
            // This pass only placed the carried button from the last tag.
            if (i == tags.length) break;
            Tag tag = tags[i];

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            
            params.rightMargin = UiUtils.dp2px(context, 2.5f);
            params.leftMargin = UiUtils.dp2px(context, 2.5f);

            Button btn = new Button(context, null);
            btn.setLayoutParams(params);

            btn.setBackgroundResource(R.drawable.bg_tag_button);
            btn.setTextColor(context.getResources().getColor(R.color.text_light));

            btn.setPadding(UiUtils.dp2px(context, 10), UiUtils.dp2px(context, 2), UiUtils.dp2px(context, 10), UiUtils.dp2px(context, 2));
            
            // The tag id serves both as the view tag read by onClick and as the view id.
            btn.setTag(tag.id);
            btn.setText(tag.title);
            btn.setOnClickListener(this);
            btn.setId(tag.id);
            line.addView(btn);
            // These raw values carry no MeasureSpec mode bits, so they are read as UNSPECIFIED and
            // the row reports its natural width.
            line.measure(containerWidth, 320);

            // A button that overflows the line is carried over to a new line
            if (containerWidth < line.getMeasuredWidth()) {
                line.removeView(btn);
                line = null;
                remainBtn = btn;
            }
        }
    }
}
