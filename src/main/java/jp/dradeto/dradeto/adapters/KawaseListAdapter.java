/*
 * Supplies list rows from the shared Kawase.values() collection, one row per entry, in the
 * collection's key order. Each row is a recycled or newly inflated KawaseListItemView. It shows
 * the entry's title, a thumbnail loaded through the app image loader, and a subtitle built from
 * the caption given to setStrings plus the entry's rate and currency code.
 */
package jp.dradeto.dradeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.models.kawaseCalc.Kawase;
import jp.dradeto.dradeto.widget.KawaseListItemView;

public class KawaseListAdapter extends BaseAdapter {

  private LayoutInflater mInflater = null;
  /**
   * Text placed before the colon in every row's subtitle, supplied through setStrings.
   */
  private String subTitle;

  public KawaseListAdapter(Context context) {
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void setStrings(String subTitle) {
    this.subTitle = subTitle;
  }

  @Override
  public int getCount() {
    return Kawase.values().size();
  }

  @Override
  public Kawase getItem(int position) {
    // Positions map to keys through keyAt. For example, with keys 3 and 7, position 1 returns the
    // entry stored under key 7.
    int id = Kawase.values().keyAt(position);
    return Kawase.values().get(id);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    KawaseListItemView view = (KawaseListItemView) (convertView == null ?
        mInflater.inflate(R.layout.view_kawase_list_item, null) :
        convertView);

    Kawase kawase = getItem(position);
    view.title.setText(kawase.title);
    App.ImageLoader().displayImage(view.image, kawase.thumbUrl);
    view.image.setVisibility(View.VISIBLE);
    // For example, caption "Rate", rate 0.75 and code USD produce "Rate:0.75 USD/JPY".
    view.subTitle.setText(subTitle  + ":"+ kawase.rate.toString() + " " + kawase.currencyCode + "/JPY");

    return view;
  }


}
