/*
 * Footer with four links, each opening a fixed HTML page in the app's web view activity. onClick
 * maps the tapped view id to a page file name. It then builds a URL of the form base/language/page
 * from the current locale's language code and passes it to the hosting AppActivity.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;

public class FooterFragment extends AppFragment implements View.OnClickListener {

  @Override
  public void onClick(View v) {

    // Stays null for any id not listed below, in which case nothing is opened.
    String page = null;

    switch (v.getId()){
      case R.id.whats_dradeto:
        page = "dradeto.html";
        break;
        case R.id.user_agreement:
        page = "kiyaku.html";
        break;
      case R.id.vendor_information:
        page = "gaiyou.html";
        break;
      case R.id.privacy_policy:
        page = "policy.html";
        break;
    }
    if(page!=null) {
      AppActivity activity = (AppActivity) getActivity();
      String lang = App.Locale().getLanguageCode();
      // For example, language code "en" and the privacy link produce the fixed base followed by
      // "/en/policy.html".
      String path = String.format("%1$s/%2$s/%3$s", "http://www.travel-guide.example", lang, page);
      activity.openWebViewActivity(path);
    }
  }

  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
    super.onCreateView(inflater, container, inState);
    View view = inflater.inflate(R.layout.fragment_footer, container, false);

    view.findViewById(R.id.whats_dradeto).setOnClickListener(this);
    view.findViewById(R.id.user_agreement).setOnClickListener(this);
    view.findViewById(R.id.vendor_information).setOnClickListener(this);
    view.findViewById(R.id.privacy_policy).setOnClickListener(this);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
