/*
 * Frame that shows one ad image with a button that opens the ad's link. The child views are bound
 * in onFinishInflate, so hide and load need inflation to have finished. load clears the bound ad,
 * makes the view visible and hands the slot parameters and this view to App.AD(). setAdData binds
 * an ad, shows the button only for linked ads, and loads the image, recording a view only once the
 * image is set. onClick records a click and opens the link through the current activity.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppConfig;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.AdHelper;

public class AdView
extends FrameLayout
implements View.OnClickListener
{

	private ImageView mImageView;

	private Button mButton;

	/**
	 * Ad currently bound; while it is null a click does nothing. load and detaching both clear it.
	 */
	private AdHelper.AdData mAdData;

	public AdView(final Context context) {
		super(context);
	}

	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void hide() {
		mImageView.setImageBitmap(null);

		this.setVisibility(View.GONE);
	}

	public void load(final int containerId, final int slotId, final AdHelper.Type type, final int regionId) {
		// Dropping the old ad and the button listener first means a tap made before new data
		// arrives is ignored, and the old image does not stay on screen meanwhile.
		mAdData = null;

		mImageView.setImageBitmap(null);
		mButton.setOnClickListener(null);

		this.setVisibility(View.VISIBLE);

		// This view is passed along with the slot parameters so the ad helper can reach it.
		App.AD().load(
			containerId,
			slotId,
			type,
			regionId,
			this
		);
	}

	public void onClick(View view) {
		// Before any ad is bound, or after load or a detach cleared it, the tap is ignored.
		if (mAdData != null) {
			mAdData.trackClick();

			final AppActivity activity = App.getCurrentActivity();

			if (activity != null) {
				// Without a current activity the click is still recorded, but nothing is opened.
				activity.openUri(mAdData.linkUrl);
			}
		}
	}

	/**
	 * A list detaches its rows whenever they scroll away and reuses them, so the child views stay
	 * bound.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mAdData = null;
	}

	@Override
	protected void onFinishInflate() {
		mImageView = (ImageView)findViewById(R.id.image);
		mButton = (Button)findViewById(R.id.button);
	}

	/**
	 * Ignores a null ad. The button is shown only when the ad has a link.
	 */
	public void setAdData(final AdHelper.AdData ad) {
		if (ad != null && mButton != null) {
			mAdData = ad;

			if (mAdData.linkUrl != null) {
				mButton.setOnClickListener(this);
				mButton.setVisibility(View.VISIBLE);
			} else {
				mButton.setOnClickListener(null);
				mButton.setVisibility(View.GONE);
			}

			// The image is requested whether or not the ad has a link.
			App.ImageLoader().loadImage(
				ad.imageUri,
				AppConfig.ImageResizeOptionForAd(),
				new HttpCachedImageLoader.LoadingImageObserver()
				{
					public void onImageLoadingSuccessed(Bitmap loadedImage, Uri uri)
					{
						// The view is tracked only once the image is set on it.
						if (mImageView != null) {
							mImageView.setImageBitmap(loadedImage);

							ad.trackView();
						}
					}
				}
			);
		}
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
	}

}
