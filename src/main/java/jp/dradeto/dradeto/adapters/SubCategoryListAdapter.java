/*
 * Adapts the sub-categories of the one Category passed to the constructor into list rows, in the
 * order of their keys. getView fills a recycled or inflated SimpleListItemView with the title,
 * then starts an asynchronous thumbnail load. The image view's tag guards that load, so a row
 * reused for another item does not show a stale image.
 */
package jp.dradeto.dradeto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.SubCategory;
import jp.dradeto.dradeto.widget.SimpleListItemView;

public class SubCategoryListAdapter extends BaseAdapter {

  private LayoutInflater mInflater = null;
  private Category mCategory;

  public SubCategoryListAdapter(Context context, Category category) {
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mCategory = category;
  }

  @Override
  public int getCount() {
    return mCategory.subCategories.size();
  }

  @Override
  public SubCategory getItem(int position) {
    int id = mCategory.subCategories.keyAt(position);
    return mCategory.subCategories.get(id);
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

    final SubCategory sc = getItem(position);
    view.title.setText(sc.title);
    // Clears the previous bitmap first, so a recycled row shows no image until its own thumbnail
    // arrives.
    view.image.setImageBitmap(null);

    final ImageView imageView = view.image;
    // Records the URL this row currently wants; the load callback below compares against it.
    imageView.setTag(sc.thumbUrl);

    Uri uri = Uri.parse(sc.thumbUrl);
    App.ImageLoader().loadImage(uri, null, new HttpCachedImageLoader.LoadingImageObserver(){

      @Override public void onImageLoadingSuccessed(Bitmap bm, Uri uri) {
        String lastImageUrl = (String) imageView.getTag();
        // If the row was reused for another sub-category before loading finished, the tag holds a
        // different URL and this bitmap is dropped.
        if(uri.toString().equals(lastImageUrl)){
          imageView.setImageBitmap(bm);
        }
      }
    });

    return view;
  }

}
