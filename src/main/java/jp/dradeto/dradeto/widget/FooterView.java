package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.dradeto.dradeto.R;

/**
 * Footer with a progress indicator bound from the child with id progress. The show and hide
 * methods fail before inflation finishes.
 */
public class FooterView
extends LinearLayout
{

	private View mProgressView;

	public FooterView(final Context context) {
		super(context);
	}

	public FooterView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void hideProgress() {
		mProgressView.setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		mProgressView = findViewById(R.id.progress);
	}

	public void showProgress() {
		mProgressView.setVisibility(View.VISIBLE);
	}

	/**
	 * The list detaches its footer whenever the footer leaves the screen, and attaches it again,
	 * so the progress view stays bound.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}
