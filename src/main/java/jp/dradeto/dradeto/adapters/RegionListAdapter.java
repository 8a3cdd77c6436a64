/*
 * Lists every entry of Region.values() after one extra first row, so the count is always the
 * collection size plus one. The first row is a new Region with id 0, titled from a string
 * resource. getView renders each row as a SimpleListItemView that shows only the title and hides
 * the image.
 */
package jp.dradeto.dradeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.widget.SimpleListItemView;

public class RegionListAdapter extends BaseAdapter {

  private LayoutInflater mInflater = null;

  public RegionListAdapter(Context context) {
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return Region.values().size() + 1;
  }

  @Override
  public Region getItem(int position) {
    // Shifts positions down by one: position 0 becomes -1 and takes the else branch, and position
    // 1 maps to the collection's first key.
    int id = position - 1;
    Region region;
    if (0 <= id) {
      id = Region.values().keyAt(id);
      region = Region.values().get(id);
    } else {
      String title = mInflater.getContext().getString(R.string.remove_region_selection);
      // A fresh Region with id 0 is built on every call for position 0; it is not cached.
      region = new Region(0, title);
    }

    return region;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SimpleListItemView view = (SimpleListItemView) (convertView == null ?
        mInflater.inflate(R.layout.view_simple_list_item, null) :
        convertView);

    Region region = getItem(position);
    view.title.setText(region.title);
    // Clears any bitmap a recycled view may still hold before hiding the image.
    view.image.setImageBitmap(null);
    view.image.setVisibility(View.GONE);

    return view;
  }

}
