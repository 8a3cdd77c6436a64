/*
 * Shows one email address on a button and opens a mail composer addressed to it when tapped. The
 * address arrives through setData from a JSON object's "value" field, either before or after the
 * view exists. So both setData and onResume call updateViews, which writes the text only when both
 * the address and the button are present.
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

public class PostContentEmailFragment extends AppFragment implements View.OnClickListener {

  private Button mButtonView;
  private String mEmail;

  @Override
  public void onClick(View v) {
    try {
      // The subject joins a fixed prefix with the mail_subject string resource.
      String subject = String.format("問い合わせ (%1$s)", getString(R.string.mail_subject));
      Uri uri = Uri.parse("mailto:" + mEmail);
      // ACTION_SENDTO with a mailto URI targets mail apps. If none can handle it, startActivity
      // throws ActivityNotFoundException and the user sees an alert instead.
      Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, "");

      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      alert(R.string.this_feature_is_not_available_on_your_device);
    }
  }

  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
    super.onCreateView(inflater, container, inState);
    View view = inflater.inflate(R.layout.fragment_post_content_email, container, false);
    mButtonView = (Button) view.findViewById(R.id.button);
    mButtonView.setOnClickListener(this);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mButtonView = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateViews();
  }

  public void setData(JSONObject data) {
    // A missing "value" key yields an empty string rather than null.
    mEmail = data.optString("value", "");
    updateViews();
  }

  private void updateViews() {
    if (mEmail != null && mButtonView != null) {
      mButtonView.setText(mEmail);
    }
  }

}
