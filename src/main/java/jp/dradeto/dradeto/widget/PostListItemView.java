/*
 * Post list row that shows either a text-only title area or a title area sized to the image, plus
 * a description, meta view, open-detail button and two ad slots; a null post shows an empty view
 * instead. onFinishInflate binds the children and works out the photo heights from the window
 * width. updateViews picks the layout, records the thumbnail URI and starts a load, and the
 * success callback draws only a result whose URI matches the recorded one. updateViews hides both
 * ads, so a row's loadAd call must come after its updateViews. The open-detail button reports the
 * bound post id to the listener.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.android.util.UiUtils;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppConfig;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.AdHelper;
import jp.dradeto.dradeto.helpers.DataViewInterface;
import jp.dradeto.dradeto.models.Post;

public class PostListItemView
extends FrameLayout
implements
  DataViewInterface<Post.Record>,
  HttpCachedImageLoader.LoadImageCallbacks,
  View.OnClickListener
{

	/**
	 * Callback that receives the id of the post bound when the open-detail button was tapped.
	 */
	public static interface OnOpenPostListener
	{
		void onOpenPostDetail(final int postId);
	}

	private View mContentView;

	private View mEmptyView;

	private TextView mEmptyTextView;

	private View mTitleAreaView;

	private TextView mTitleView;

	private View mNewMarkView;

	private View mTitleAreaViewP;

	private TextView mTitleViewP;

	private View mNewMarkViewP;

	private ImageView mImageViewP;

	/**
	 * URI of the current thumbnail request, used to drop late results for earlier posts and to
	 * reload on focus gain.
	 */
	private Uri mImageViewPImageUrl;

	private View mVideoMarkViewP;

	private TextView mDescriptionView;

	private Button mOpenPostDetailButton;

	/**
	 * Button height for the photo layout, computed once in onFinishInflate.
	 */
	private int mOpenPostDetailButtonHeightP;

	private PostMetaView mPostMetaView;

	private OnOpenPostListener mListener;

	private int mPostId;

	/**
	 * The ListA slot; mAdS below is the ListB slot.
	 */
	private AdView mAdL;

	private AdView mAdS;

	public PostListItemView(final Context context) {
		super(context);
	}

	public PostListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(int containerId, int slotId, AdHelper.Type type, int regionId) {
		// Ad types other than ListA and ListB are ignored.
		switch(type)
		{
		case ListA:
			mAdL.load(containerId, slotId, type, regionId);
			break;

		case ListB:
			mAdS.load(containerId, slotId, type, regionId);
			break;

		default:
			break;
		}
	}

	public void onClick(View view) {
		// Only the open-detail button has this view set as its listener, in onFinishInflate.
		switch (view.getId())
		{
		case R.id.open_post_detail:
			if (mListener != null) {
				mListener.onOpenPostDetail(mPostId);
			}

			break;

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Reload the image when focused, release the bitmap otherwise
		if (hasWindowFocus && mImageViewPImageUrl != null) {
			App.ImageLoader().loadImage(
				mImageViewPImageUrl,
				AppConfig.ImageResizeOption(),
				this
			);
		} else if (mImageViewP != null) {
			// Frees the bitmap when focus is lost, so it can't be drawn again; the line after
			// clears it from the view.
			BitmapDrawable bmd = (BitmapDrawable)mImageViewP.getDrawable();
			if (bmd != null) {
				Bitmap bm = bmd.getBitmap();
				if (bm != null) {
					bm.recycle();
				}
			}

			mImageViewP.setImageBitmap(null);
		}
	}

	/**
	 * The list detaches a row whenever it scrolls away and hands the same row back to getView, so
	 * the child views stay bound; only the shown image is let go.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mImageViewP.setImageBitmap(null);
		// Clearing the URI also makes onImageLoadingSuccessed drop any result still pending for
		// this row.
		mImageViewPImageUrl = null;
	}

	@Override
	protected void onFinishInflate() {
		mContentView = findViewById(R.id.content_view);

		mEmptyView = findViewById(R.id.empty_view);
		mEmptyTextView = (TextView)findViewById(R.id.empty_text_view);

		mTitleAreaView = findViewById(R.id.title_area);
		mTitleView = (TextView)findViewById(R.id.title);
		mNewMarkView = findViewById(R.id.new_mark);

		mTitleAreaViewP = findViewById(R.id.title_area_with_photo);
		mTitleViewP = (TextView)findViewById(R.id.title_with_image);
		mNewMarkViewP = findViewById(R.id.new_mark_with_image);
		mImageViewP = (ImageView)findViewById(R.id.image);
		mVideoMarkViewP = findViewById(R.id.video_mark);

		mDescriptionView = (TextView)findViewById(R.id.description);
		mOpenPostDetailButton = (Button)findViewById(R.id.open_post_detail);
		// The row listens to its own button so it can attach the bound post id to the callback.
		mOpenPostDetailButton.setOnClickListener(this);

		mPostMetaView = (PostMetaView)findViewById(R.id.post_meta);

		mAdL = (AdView)findViewById(R.id.ad_l);
		mAdS = (AdView)findViewById(R.id.ad_s);

		// ImageView の大きさがここでは決まっていないため
		// mTitleAreaViewP と mOpenPostDetailButton の高さを計算で求める

		final Point outSize = new Point();
		UiUtils.measureWindowSize(getContext(), outSize);
		// Example: a 1080 px wide window with a ratio of, say, 0.5 gives an image height of 540
		// px.
		final int imgHeight = Math.round(outSize.x * App.StandardImageAspectRatio);

		final ViewGroup.LayoutParams params = mTitleAreaViewP.getLayoutParams();
		// The photo title area gets the computed image height before any image has loaded.
		params.height = imgHeight;

		// At a density of 2, dp2px turns 25 dp into 50 px, so the 540 px example gives a button
		// height of 590 px.
		mOpenPostDetailButtonHeightP = imgHeight + UiUtils.dp2px(getContext(), 25.0F);
	}

	public void onImageLoadingCanceled(Uri imageUri) {
	}

	public void onImageLoadingFailed(Uri imageUri, Exception e) {
	}

	public void onImageLoadingFinally(Bitmap loadedImage, Uri imageUri) {
	}

	public void onImageLoadingProgressUpdated(long current, long previous, long total, Uri imageUri) {
	}

	public void onImageLoadingStart(Uri imageUri) {
	}

	public void onImageLoadingSuccessed(Bitmap loadedImage, Uri imageUri) {
		// A reused row can receive a result for a post it showed earlier; only the URI bound last
		// is drawn. Example: bound to post A, then B, and A's image arrives late: A's URI differs
		// from B's, so it is dropped.
		if (mImageViewP != null
			&& mImageViewPImageUrl != null
			&& mImageViewPImageUrl.equals(imageUri))
		{
			// FIT_CENTER scales the whole thumbnail to fit inside the view.
			mImageViewP.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageViewP.setImageBitmap(loadedImage);
		}
	}

	public void setEmptyViewText(final int textId) {
		mEmptyTextView.setText(textId);
	}

	public void setEmptyViewText(final String text) {
		mEmptyTextView.setText(text);
	}

	public void setOnOpenPostDetailListener(final OnOpenPostListener listener) {
		mListener = listener;
	}

	public void updateViews(Post.Record post) {
		// A null post shows the empty view and hides all content.
		if (post == null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

			mPostId = post.id();

			// The URI is recorded before the load starts so the success callback's match check
			// sees it.
			mImageViewPImageUrl = post.thumbUrl();

			// The load is started before the layout is chosen, including for a post without a
			// thumbnail.
			App.ImageLoader().loadImage(
				mImageViewPImageUrl,
				AppConfig.ImageResizeOption(),
				this
			);

			if (post.hasThumbUrl()) {
				mTitleAreaView.setVisibility(View.GONE);

				mTitleAreaViewP.setVisibility(View.VISIBLE);

				mTitleViewP.setText(post.title());
				mNewMarkViewP.setVisibility(post.isNew() ? View.VISIBLE : View.GONE);
				mVideoMarkViewP.setVisibility(post.isIncludingVideo() ? View.VISIBLE : View.GONE);

				// A reused row would otherwise show the previous post's image until the new load
				// succeeds.
				mImageViewP.setImageBitmap(null);
				mImageViewP.setVisibility(View.VISIBLE);

				// The photo layout uses the precomputed height; the text layout below goes back to
				// wrapping its content.
				mOpenPostDetailButton.getLayoutParams().height = mOpenPostDetailButtonHeightP;
			} else {
				mTitleAreaView.setVisibility(View.VISIBLE);

				mTitleAreaViewP.setVisibility(View.GONE);

				mTitleView.setText(post.title());
				mNewMarkView.setVisibility(post.isNew() ? View.VISIBLE : View.GONE);

				mOpenPostDetailButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			mPostMetaView.updateViews(post);

			mDescriptionView.setText(post.description());

			// Both ads are hidden on every bind; a later loadAd shows the slot that matches its
			// type.
			mAdL.hide();
			mAdS.hide();
		}
	}

}
