/*
 * Shows a post's phone number on a button and opens the dialer with it when tapped. setData stores
 * the JSON value and refreshes, and onResume refreshes again for data set before the view was
 * created. ACTION_DIAL only fills in the dialer; the user still places the call.
 */
package jp.dradeto.dradeto.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;

import org.json.JSONObject;

public class PostContentTelFragment extends AppFragment implements View.OnClickListener {

	/* Fields
	================================================== */
	private Button mButtonView;
	private String mTelNumber;

	/* Override Methods/Overridden Methods
	================================================== */
	@Override
	public void onClick(View v) {
		// 発信する
		try {
			// Keeps digits only, e.g. "012-345-678" becomes "012345678"; a leading plus sign is
			// dropped as well.
			String number = mTelNumber.replaceAll("[^0-9]", "");
			Uri uri = Uri.parse("tel:" + number);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(uri);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// Devices with no app for ACTION_DIAL get an alert instead of a crash.
			alert(R.string.this_feature_is_not_available_on_your_device);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
		super.onCreateView(inflater, container, inState);

		View view = inflater.inflate(R.layout.fragment_post_content_tel, container, false);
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
		// A missing value becomes the empty string, which clears the button label.
		mTelNumber = data.optString("value", "");
		updateViews();
	}

	// 画面の表示を更新する
	private void updateViews(){
		// Either may be missing: the view before onCreateView or after onDestroy, the number
		// before setData.
		if((null != mTelNumber) && (null != mButtonView)){
			// 電話番号を表示
			mButtonView.setText(mTelNumber);
		}
	}
	
}
