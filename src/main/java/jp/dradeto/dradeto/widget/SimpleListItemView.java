package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.dradeto.dradeto.R;

/**
 * Dialog row with a title and an optional image, bound from the children title and image.
 */
public class SimpleListItemView
extends LinearLayout
{

	public TextView title;

	public ImageView image;

	public SimpleListItemView(final Context context) {
		super(context);
	}

	public SimpleListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		title = (TextView)findViewById(R.id.title);
		// A layout without one of these children leaves its field null, so users must check image
		// before using it.
		image = (ImageView)findViewById(R.id.image);
	}

}
