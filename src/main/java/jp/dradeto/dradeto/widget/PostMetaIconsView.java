/*
 * Row of category icons whose children each carry a category slug as their tag. onFinishInflate
 * captures the children once, and updateViews shows each icon whose slug the post belongs to and
 * hides the rest.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.models.Post;

public class PostMetaIconsView
extends LinearLayout
implements DataViewInterface<Post.Record>
{

	/**
	 * Children in layout order, captured once when inflation finishes.
	 */
	private View mIconViews[];

	public PostMetaIconsView(final Context context) {
		super(context);
	}

	public PostMetaIconsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list rows that hold this are detached and reused as the list scrolls, so the children
	 * stay captured.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		final int len = this.getChildCount();
		mIconViews = new View[len];

		for (int idx = 0; idx < len; ++idx) {
			mIconViews[idx] = this.getChildAt(idx);
		}
	}

	public void updateViews(final Post.Record post) {
		// For a null post, or before inflation, the icons keep their previous visibility.
		if (post == null || mIconViews == null) {
			return;
		}

		final int len = mIconViews.length;
		for (int idx = 0; idx < len; ++idx) {
			final View view = mIconViews[idx];

			// Each child's tag must be a String or this cast throws ClassCastException.
			final String catSlug = (String)view.getTag();

			if (post.belongsToCategory(catSlug)) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

}
