/*
 * Shows a post's body text: setData keeps the JSON "value" and updateViews renders it as HTML into
 * the TextView. Both setData and onResume refresh, so the text appears whichever of data and view
 * comes first.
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

public class PostContentTextFragment extends AppFragment {

	/* Fields
	================================================== */
	private TextView mTextView;
	private String mText;

	/* Override Methods/Overridden Methods
	================================================== */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
		super.onCreateView(inflater, container, inState);

		View view = inflater.inflate(R.layout.fragment_post_content_text, container, false);
		mTextView = (TextView)view.findViewById(R.id.text);
		return view;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Later setData calls then skip rendering instead of writing to a destroyed view.
		mTextView = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateViews();
	}

	/* Methods
	================================================== */
	// 表示データを設定し、画面を更新する
	public void setData(JSONObject data){
		// A missing value becomes the empty string, clearing the view rather than leaving older
		// text.
		mText = data.optString("value", "");
		updateViews();
	}

	// 画面の表示を更新する
	private void updateViews(){
		if((null != mText) && (null != mTextView)){
			// Parsing as HTML turns tags into styled spans and decodes entities instead of showing
			// them raw.
			Spanned spanned = Html.fromHtml(mText);
			mTextView.setText(spanned);
		}
	}
	
}
