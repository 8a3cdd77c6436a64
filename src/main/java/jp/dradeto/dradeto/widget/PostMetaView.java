package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.helpers.DateHelper;
import jp.dradeto.dradeto.models.Post;

/**
 * Shows a post's update date in the SimpleDate_Ja format, next to its category icons.
 */
public class PostMetaView
extends FrameLayout
implements DataViewInterface<Post.Record>
{

	private TextView mMetaTextView;

	private PostMetaIconsView mIconsView;

	public PostMetaView(final Context context) {
		super(context);
	}

	public PostMetaView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list rows that hold this are detached and reused as the list scrolls, so the child views
	 * stay bound.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		mMetaTextView = (TextView)findViewById(R.id.meta_text);
		mIconsView = (PostMetaIconsView)findViewById(R.id.meta_icons);
	}

	public void updateViews(final Post.Record post) {
		// Does nothing before inflation or for a null post. mIconsView is assumed to be present
		// whenever the text view is.
		if (post == null || mMetaTextView == null) {
			return;
		}

		mMetaTextView.setText(DateHelper.SimpleDate_Ja.format(post.updatedAt()));

		mIconsView.updateViews(post);
	}

}
