/*
 * A global menu of eight entries. Seven open the post list for one fixed Category id, and the
 * search entry opens the search form, all through the hosting AppActivity. onCreateView registers
 * this fragment as the click listener on every entry, and onClick dispatches on the tapped view's
 * id.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.models.Category;

public class GlobalMenuFragment extends AppFragment implements View.OnClickListener {

  @Override
  public void onClick(View v) {
    AppActivity activity = (AppActivity) getActivity();

    // Each case must match a view registered in onCreateView. A new menu entry needs both a
    // listener line there and a case here, or its taps do nothing.
    switch (v.getId()){
      case R.id.collect:
        activity.openPostListByCategory(Category.Collect.id);
        break;
      case R.id.explore:
        activity.openPostListByCategory(Category.Explore.id);
        break;
      case R.id.eat:
        activity.openPostListByCategory(Category.Eat.id);
        break;
      case R.id.buy:
        activity.openPostListByCategory(Category.Buy.id);
        break;
      case R.id.travel:
        activity.openPostListByCategory(Category.Travel.id);
        break;
      case R.id.discover:
        activity.openPostListByCategory(Category.Discover.id);
        break;
      case R.id.gooddeal:
        activity.openPostListByCategory(Category.GoodDeal.id);
        break;
      case R.id.search:
        activity.openPostSearchForm();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
    super.onCreateView(inflater, container, inState);
    View v = inflater.inflate(R.layout.fragment_global_menu, container, false);

    // Every entry shares this single listener, so all routing depends on the view ids alone.
    v.findViewById(R.id.collect).setOnClickListener(this);
    v.findViewById(R.id.explore).setOnClickListener(this);
    v.findViewById(R.id.eat).setOnClickListener(this);
    v.findViewById(R.id.buy).setOnClickListener(this);
    v.findViewById(R.id.travel).setOnClickListener(this);
    v.findViewById(R.id.discover).setOnClickListener(this);
    v.findViewById(R.id.gooddeal).setOnClickListener(this);
    v.findViewById(R.id.search).setOnClickListener(this);

    return v;
  }
}
