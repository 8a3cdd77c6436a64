/*
 * Builds the top bar with a brand image and three buttons, routing every tap through one onClick
 * that forwards to the hosting AppActivity; the fragment must therefore be attached to an
 * AppActivity. onCreateView wires the listeners. onResume refreshes state each time the fragment
 * comes back. The drawer buttons follow whether the activity has a drawer layout. The region
 * button's visibility and label depend on the activity type, the number of regions and the
 * activity's current region.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.activities.KawaseCalcActivity;
import jp.dradeto.dradeto.activities.WebViewActivity;
import jp.dradeto.dradeto.models.Region;

public class ActionBarFragment extends AppFragment implements View.OnClickListener {

  private ImageButton mOpenSideDrawerButton; // Left
  private ImageButton mOpenRightSideDrawerButton; // Right
  private Button mChangeRegionButton;
  private View mBrandImage;

  @Override
  public void onClick(View v) {
    AppActivity activity = (AppActivity) getActivity();

    // Only the four views registered in onCreateView reach this method, and each id maps to
    // exactly one activity action.
    switch (v.getId()){
      case R.id.open_side_drawer_button:
        activity.openSideDrawer();
        break;
      case R.id.app_brand:
        activity.openPostListHome();
        break;
      case R.id.change_region_button:
        activity.openRegionSelectDialog();
        break;
      case R.id.open_right_side_drawer_button:
        activity.openRightSideDrawer();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
    super.onCreateView(inflater, container, inState);
    View view = inflater.inflate(R.layout.fragment_actionbar, container, false);
    mBrandImage = view.findViewById(R.id.app_brand);
    mOpenSideDrawerButton = (ImageButton) view.findViewById(R.id.open_side_drawer_button);
    mOpenRightSideDrawerButton = (ImageButton) view.findViewById(R.id.open_right_side_drawer_button); // Right
    mChangeRegionButton = (Button) view.findViewById(R.id.change_region_button);
    mBrandImage.setOnClickListener(this);
    mOpenSideDrawerButton.setOnClickListener(this);
    mOpenRightSideDrawerButton.setOnClickListener(this);
    mChangeRegionButton.setOnClickListener(this);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the button references when the fragment is destroyed; they are only valid between
    // onCreateView and here.
    mOpenSideDrawerButton = null;
    mOpenRightSideDrawerButton = null; // Right
    mChangeRegionButton = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    AppActivity activity = (AppActivity) getActivity();

    // Both drawer buttons use the same check, so they are always enabled or disabled together.
    mOpenSideDrawerButton.setEnabled(activity.existsDrawerLayoutOnActivity());
    mOpenRightSideDrawerButton.setEnabled(activity.existsDrawerLayoutOnActivity());

    if (activity instanceof KawaseCalcActivity || activity instanceof WebViewActivity) {
      // 為替計算・WebView表示では地域選択ボタンを隠す
      mChangeRegionButton.setVisibility(View.GONE);
    } else if (1 < Region.values().size()) {
      // Reached only when more than one region exists; with zero or one region, the else branch
      // below hides the button.
      Region region = activity.getRegionContext();
      // With no region chosen yet, a placeholder region with id 0 supplies the prompt string as
      // the button label.
      if (region == null)
        region = new Region(0, getString(R.string.region_selection));

      mChangeRegionButton.setText(region.title);
      mChangeRegionButton.setVisibility(View.VISIBLE);
    } else {
      mChangeRegionButton.setVisibility(View.GONE);
    }
  }
}
