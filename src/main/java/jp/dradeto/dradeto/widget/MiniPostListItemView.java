/*
 * Compact post row with an optional thumbnail, a title and category icons, acting as its own
 * image-load callback. updateViews records the thumbnail URI, clears the old bitmap and starts a
 * load, and the callbacks then set the bitmap or a centred failure icon. Focus changes reuse the
 * recorded URI: a focus gain loads it again and a loss recycles the shown bitmap and clears it.
 * Detaching forgets the URI, so focus gains do nothing until updateViews records a new one.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppConfig;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.models.Post;

public class MiniPostListItemView
extends LinearLayout
implements
  DataViewInterface<Post.Record>,
  HttpCachedImageLoader.LoadImageCallbacks
{

	private ImageView mImageView;

	/**
	 * Thumbnail URI that focus gains reload from; set by updateViews for posts with a thumbnail
	 * and cleared on detach.
	 */
	private Uri mImageViewImageUrl;

	private TextView mTitleView;

	private PostMetaIconsView mIconsView;

	public MiniPostListItemView(final Context context) {
		super(context);
	}

	public MiniPostListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The bookmark list detaches its rows whenever they scroll away and reuses them, so the child
	 * views stay bound.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mImageViewImageUrl = null;
	}

	@Override
	protected void onFinishInflate() {
		mTitleView = (TextView)findViewById(R.id.title);
		mImageView = (ImageView)findViewById(R.id.image);
		mIconsView = (PostMetaIconsView)findViewById(R.id.icons_area);
	}

	public void onImageLoadingCanceled(Uri uri) {
	}

	public void onImageLoadingFailed(Uri uri, Exception e) {
		if (mImageView != null) {
			// CENTER keeps the failure icon at its own size rather than scaling it to the
			// thumbnail area.
			mImageView.setScaleType(ImageView.ScaleType.CENTER);
			mImageView.setImageResource(R.drawable.icon_image_loading_failed);
		}
	}

	public void onImageLoadingFinally(Bitmap loadedImage, Uri uri) {
	}

	public void onImageLoadingProgressUpdated(long current, long progress, long max, Uri uri) {
	}

	public void onImageLoadingStart(Uri uri) {
	}

	public void onImageLoadingSuccessed(Bitmap loadedImage, Uri uri) {
		if (mImageView != null) {
			mImageView.setImageBitmap(loadedImage);
		}
	}

	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		// Reload the image when focused, release the bitmap otherwise
		if (hasWindowFocus && mImageViewImageUrl != null) {
			App.ImageLoader().loadImage(
				mImageViewImageUrl,
				AppConfig.ImageResizeOption(),
				this
			);
		} else if (mImageView != null) {
			// This cast assumes the drawable is a BitmapDrawable. The failure icon set in
			// onImageLoadingFailed would have to satisfy the same assumption.
			BitmapDrawable bmd = (BitmapDrawable)mImageView.getDrawable();
			if (bmd != null) {
				Bitmap bm = bmd.getBitmap();
				if (bm != null) {
					bm.recycle();
				}
			}

			// The recycled bitmap must not stay on the view, which would otherwise try to draw it.
			mImageView.setImageBitmap(null);
		}
	}

	public void updateViews(Post.Record post) {
		if (post.hasThumbUrl()) {
			mImageViewImageUrl = post.thumbUrl();

			// A reused row would otherwise show the previous post's thumbnail until the new load
			// succeeds.
			mImageView.setImageBitmap(null);
			mImageView.setVisibility(View.VISIBLE);

			App.ImageLoader().loadImage(
				mImageViewImageUrl,
				AppConfig.ImageResizeOption(),
				this
			);
		} else {
			mImageView.setVisibility(View.GONE);
		}

		mTitleView.setText(post.title());
		// Icons are aligned left in this compact row.
		mIconsView.setGravity(Gravity.LEFT);
		mIconsView.updateViews(post);
	}

}
