/*
 * Header above a post list that shows the current filter and sort order, both read from the
 * hosting activity's intent extras. onResume picks one filter in priority order: sub-category,
 * then category, tag and search text. It fills the two labels and the select button to match, then
 * checks the radio button named by the "orderby" extra. The order listener is attached only after
 * that check and removed in onPause, so restoring the saved order does not itself trigger a
 * reload. User order changes, taps on the first label and taps on the select button go to the
 * AppActivity.
 */
package jp.dradeto.dradeto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.dradeto.dradeto.AppAPI;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.PageIntentHelper;
import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.SubCategory;
import jp.dradeto.dradeto.models.Tag;

import org.apache.commons.lang3.StringUtils;

public class PageListConditionsFragment extends AppFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

  private LinearLayout mPageFilters;
  private TextView mLv1Label;
  private TextView mLv2Label;
  private Button mLv2SelectButton;
  private RadioGroup mPageOrder;
  private View mDivider;

  /**
   * Each checked id reopens the list with the chosen order; any other id is ignored.
   */
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    AppActivity activity = (AppActivity) getActivity();

    switch (checkedId) {
      case R.id.latest:
        activity.openPostListWithNewOrder(AppAPI.OrderBy.latest);
        break;
      case R.id.populer:
        activity.openPostListWithNewOrder(AppAPI.OrderBy.popular);
        break;
    }
  }

  @Override
  public void onClick(View v) {
    AppActivity activity = (AppActivity) getActivity();

    switch (v.getId()) {
      case R.id.label_lv1:
        // Reads the category from the current intent via PageIntentHelper and reopens the list for
        // its id; a null result does nothing.
        Intent intent = activity.getIntent();
        Category category = PageIntentHelper.getCategory(intent);
        if (category != null)
          activity.openPostListByCategory(category.id);
        break;
      case R.id.select_lv2_button:
        activity.openSubCategorySelectDialog();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
    super.onCreateView(inflater, container, inState);
    View view = inflater.inflate(R.layout.fragment_post_list_conditions, container, false);

    mPageFilters = (LinearLayout) view.findViewById(R.id.page_filters);
    mLv1Label = (TextView) mPageFilters.findViewById(R.id.label_lv1);
    mLv2Label = (TextView) mPageFilters.findViewById(R.id.label_lv2);
    mLv2SelectButton = (Button) mPageFilters.findViewById(R.id.select_lv2_button);
    mPageOrder = (RadioGroup) view.findViewById(R.id.page_order);
    mDivider = view.findViewById(R.id.divider);

    mLv1Label.setOnClickListener(this);
    mLv2SelectButton.setOnClickListener(this);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mPageOrder = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detaching during pause means the programmatic check in the next onResume cannot fire
    // onCheckedChanged and reopen the list.
    mPageOrder.setOnCheckedChangeListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    Intent intent = getActivity().getIntent();
    // A missing int extra defaults to 0, which every branch below treats as absent because each
    // tests for a value above 0.
    int categoryId = intent.getIntExtra("category", 0);
    int subCategoryId = intent.getIntExtra("sub_category", 0);
    int tagId = intent.getIntExtra("tag", 0);
    String searchText = intent.getStringExtra("search");
    String orderBy = intent.getStringExtra("orderby");

    // Starts hidden; a branch shows the filters only when its id resolves to a known object, so an
    // unknown id leaves them hidden.
    mPageFilters.setVisibility(View.GONE);
    mDivider.setVisibility(View.VISIBLE);
    // The first matching branch wins. For example, an intent with sub_category 5 and category 2
    // shows sub-category 5 under its own parent category.
    if (0 < subCategoryId) {
      SubCategory subCategory = SubCategory.fromId(subCategoryId);
      if (subCategory != null) {
        mPageFilters.setVisibility(View.VISIBLE);
        mLv1Label.setText(subCategory.category.titleResId);
        mLv1Label.setVisibility(View.VISIBLE);
        mLv2Label.setText(subCategory.title);
        mLv2Label.setVisibility(View.VISIBLE);
        mLv2SelectButton.setVisibility(View.VISIBLE);
        mLv2SelectButton.setText(R.string.reselect);
      }
    } else if (0 < categoryId) {
      Category category = Category.fromId(categoryId);
      if (category != null) {
        mPageFilters.setVisibility(View.VISIBLE);
        mLv1Label.setText(category.titleResId);
        mLv1Label.setVisibility(View.VISIBLE);
        mLv2Label.setVisibility(View.GONE);
        // A category with no sub-categories gets no select button, and its divider is hidden too.
        if (1 <= category.subCategories.size()) {
          mLv2SelectButton.setVisibility(View.VISIBLE);
          mLv2SelectButton.setText(R.string.select_subcategory);
        } else {
          mLv2SelectButton.setVisibility(View.GONE);
          mDivider.setVisibility(View.GONE);
        }
      }
    } else if (0 < tagId) {
      Tag tag = Tag.fromId(tagId);
      if (tag != null) {
        mPageFilters.setVisibility(View.VISIBLE);
        mLv1Label.setText(R.string.tag);
        mLv1Label.setVisibility(View.VISIBLE);
        mLv2Label.setText(tag.title);
        mLv2Label.setVisibility(View.VISIBLE);
        mLv2SelectButton.setVisibility(View.GONE);
      }
    } else if (StringUtils.isNotEmpty(searchText)) {
      mPageFilters.setVisibility(View.VISIBLE);
      mLv1Label.setText(R.string.search);
      mLv1Label.setVisibility(View.VISIBLE);
      mLv2Label.setText(searchText);
      mLv2Label.setVisibility(View.VISIBLE);
      mLv2SelectButton.setVisibility(View.GONE);
    }

    // The "orderby" extra must be present and exactly name an OrderBy constant, such as latest or
    // popular, because valueOf throws otherwise.
    setOrderBy(AppAPI.OrderBy.valueOf(orderBy));
    // Attached after setOrderBy so that the check above does not call onCheckedChanged.
    mPageOrder.setOnCheckedChangeListener(this);
  }

  /**
   * Any OrderBy value other than latest and popular leaves the radio selection unchanged.
   */
  public void setOrderBy(AppAPI.OrderBy orderBy) {
    switch (orderBy) {
      case latest:
        mPageOrder.check(R.id.latest);
        break;
      case popular:
        mPageOrder.check(R.id.populer);
        break;
    }
  }

}
