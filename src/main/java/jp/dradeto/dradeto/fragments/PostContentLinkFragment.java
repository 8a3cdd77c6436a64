/*
 * Shows a post's link as a button labelled with the JSON caption; a tap hands the JSON url to the
 * hosting AppActivity's openUri. setData stores both and refreshes, and onResume refreshes again
 * so data set before the view existed still appears.
 */
package jp.dradeto.dradeto.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;

import org.json.JSONObject;

public class PostContentLinkFragment extends AppFragment implements View.OnClickListener {

	/* Fields
	================================================== */
	private Button mButtonView;
	private String mLinkUrl;
	private String mLinkCaption;

	/* Override Methods/Overridden Methods
	================================================== */
	@Override
	public void onClick(View v) {
		// リンクへ遷移
		Uri uri = Uri.parse(mLinkUrl);
		// The cast requires the fragment to be attached to an AppActivity; any other host throws
		// ClassCastException here.
		AppActivity activity = (AppActivity) getActivity();
		activity.openUri(uri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
		super.onCreateView(inflater, container, inState);

		View view = inflater.inflate(R.layout.fragment_post_content_link, container, false);
		mButtonView = (Button)view.findViewById(R.id.button);
		mButtonView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		mButtonView = null;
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
		mLinkUrl = data.optString("url", "");
		// With no fallback given, optString returns the empty string for a missing caption, so the
		// button label is cleared rather than kept.
		mLinkCaption = data.optString("caption");
		updateViews();
	}

	// 画面の表示を更新する
	private void updateViews(){
		// Either may be missing: the view before onCreateView or after onDestroy, the caption
		// before setData.
		if((null != mLinkCaption) && (null != mButtonView)){
			// キャプションを表示
			mButtonView.setText(mLinkCaption);
		}
	}
	
}
