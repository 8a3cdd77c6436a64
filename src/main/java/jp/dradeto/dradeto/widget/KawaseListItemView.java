package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.dradeto.dradeto.R;

/**
 * Currency row: flag image, title and a rate line, bound from the children image, title and
 * sub_title.
 */
public class KawaseListItemView
extends LinearLayout
{

	public TextView title;

	public TextView subTitle;

	public ImageView image;

	public KawaseListItemView(final Context context) {
		super(context);
	}

	public KawaseListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Bound after inflation has added the children; before that, and for a view built in code,
		// the fields are null.
		title = (TextView)findViewById(R.id.title);
		subTitle = (TextView)findViewById(R.id.sub_title);
		image = (ImageView)findViewById(R.id.image);
	}

}
