/*
 * Empty-list message with a subject line and an extra line. The extra line is hidden once
 * inflation finishes and becomes visible only when setExtra supplies text.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListEmptyView
extends LinearLayout
{

	private TextView mSubject;

	private TextView mExtra;

	public ListEmptyView(final Context context) {
		super(context);
	}

	public ListEmptyView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		mExtra.setVisibility(View.GONE);
	}

	public void setSubject(final String subject) {
		mSubject.setText(subject);
	}

	public void setExtra(final String extra) {
		mExtra.setText(extra);
		// No method here hides the extra line again, so once set it stays shown.
		mExtra.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		mSubject = null;
		mExtra = null;
	}

}
