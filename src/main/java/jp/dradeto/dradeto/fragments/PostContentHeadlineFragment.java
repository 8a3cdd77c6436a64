/*
 * Shows a post's headline: setData stores the JSON "value" string and updateViews renders it as
 * HTML into the inflated TextView. Data may arrive before the view exists, so updateViews also
 * runs from onResume and does nothing until both the text and the view are set.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;

import org.json.JSONObject;

public class PostContentHeadlineFragment extends AppFragment {

	/* Fields
	================================================== */
	private TextView mTextView;
	private String mText;

	/* Override Methods/Overridden Methods
	================================================== */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
		super.onCreateView(inflater, container, inState);
		
		View view = inflater.inflate(R.layout.fragment_post_content_headline, container, false);
		mTextView = (TextView)view.findViewById(R.id.text);
		return view;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Dropping the reference makes a later setData skip rendering instead of writing to a
		// destroyed view.
		mTextView = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateViews();
	}

	/* Methods
	================================================== */
	public void setData(JSONObject data){
		// A missing value becomes the empty string, so the headline is cleared rather than left
		// showing older text.
		mText = data.optString("value", "");
		updateViews();
	}

	private void updateViews(){
		if ((null != mText) && (null != mTextView)) {
			Spanned spanned = Html.fromHtml(mText);
			mTextView.setText(spanned);
		}
	}
	
}
