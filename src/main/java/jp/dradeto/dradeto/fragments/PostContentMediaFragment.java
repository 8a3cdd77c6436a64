/*
 * Displays one media item of a post, which is an image, a video thumbnail or a static map picture,
 * with an optional caption and button, and acts on taps. setData reads the JSON fields for the
 * item's type and calls updateViews; that method starts the image load and, for video, a file
 * download through the video loader, and onResume repeats it. Image callbacks fill and size the
 * ImageView and retry failed loads one second apart. File callbacks drive the progress bar and the
 * two flags onClick checks before playing the cached video, while onPause recycles the shown
 * bitmap so every resume loads it again.
 */
package jp.dradeto.dradeto.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jp.talvalin.android.cache.TimedFileFileCache;
import jp.talvalin.android.concurrent.HttpCachedFileLoader;
import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.android.util.UiUtils;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppConfig;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.helpers.Type;
import jp.dradeto.dradeto.widget.ProgressBarView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PostContentMediaFragment extends AppFragment
implements View.OnClickListener, HttpCachedImageLoader.LoadImageCallbacks, HttpCachedFileLoader.LoadingFileCallbacks {

	/* Fields
	================================================== */
	private ImageView mImageView;
	private View mPlayMarkView;
	private TextView mCaptionView;
	private Button mButtonView;
	private ProgressBarView mProgressBarView;
	
	private Type mType;
	private String mLinkUrl;
	private String mImageUrl;
	private String mCaption;
	private String mPoint;
	/**
	 * Expected image size in pixels; 0 means unknown, and the size is then taken from the loaded
	 * bitmap.
	 */
	private float mImageWidth;
	private float mImageHeight;
	/**
	 * Zoom placed in the geo: URI when the map is tapped, separate from the zoom of the static map
	 * picture.
	 */
	private int mMapZoom = 18;
	
	/**
	 * Set by a tap on a video, so later load results are reported to the user with an alert or
	 * toast; before a tap, loading stays silent.
	 */
	private boolean mRequestedPlayVideo = false;
	/**
	 * With mVideoLoadingFailed, tracks the latest download; onClick plays only when this is true
	 * and the failed flag is false.
	 */
	private boolean mVideoWasLoaded = false;
	private boolean mVideoLoadingFailed = false;
	private final int RETRY_INTERVAL = 1000;
	private final int RETRY_MAX_COUNT = 3;
	/**
	 * Only ever incremented, so the three retries are shared by every image load this fragment
	 * makes.
	 */
	private volatile int retryCount = 0;

	/* Override Methods/Overridden Methods
	================================================== */
	@Override
	@SuppressLint("DefaultLocale")
	public void onClick(View v) {
		// mType comes from setData, so setData must run before any tap.
		switch(mType){
		// 画像をタップした時
		case image:{
			if(!StringUtils.isEmpty(mLinkUrl)){
				// リンクへ遷移
				Uri uri = Uri.parse(mLinkUrl);
				AppActivity activity = (AppActivity) getActivity();
				activity.openUri(uri);
			}
			break;
		}
		// 動画をタップした時
		case video:{
			if(!StringUtils.isEmpty(mLinkUrl)){
				mRequestedPlayVideo = true;

				// A tap during a download only records the request; onFileLoadingSuccessed then
				// shows a toast, and a failure shows an alert.
				if(mVideoLoadingFailed){
					alert(R.string.failed_to_loading_video_1);
					break;
				}
				
				if(!mVideoWasLoaded){
					alert(R.string.now_video_loading_please_retry_at_after_loading_finished);
					break;
				}

				try {
					// Plays the copy held by the video loader's storage, cast to
					// TimedFileFileCache and looked up with mLinkUrl, the same string updateViews
					// passed to loadFile.
					final TimedFileFileCache storage = (TimedFileFileCache)App.VideoLoader().getStorage();
					Uri uri = storage.getFileUriByKey(mLinkUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Giving the MIME type lets video players match the intent, which the data URI
					// alone may not.
					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					alert(R.string.this_feature_is_not_available_on_your_device);
				}
			}
			break;
		}
		// 地図をタップした時
		case map:{
			try {
				// mPoint fills both the centre and the query, e.g. point "35.0,139.0" gives
				// geo:35.0,139.0?z=18&q=35.0,139.0.
				Uri uri = Uri.parse(String.format("geo:%1$s?z=%2$d&q=%1$s", mPoint, mMapZoom));
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				alert(R.string.this_feature_is_not_available_on_your_device);
			}
			break;
		}
        default:
            break;
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
		super.onCreateView(inflater, container, inState);

		View view = inflater.inflate(R.layout.fragment_post_content_media, container, false);
		mImageView = (ImageView)view.findViewById(R.id.image);
		mPlayMarkView = view.findViewById(R.id.play_mark);
		mCaptionView = (TextView)view.findViewById(R.id.caption);
		mButtonView = (Button)view.findViewById(R.id.button);
		mProgressBarView = (ProgressBarView)view.findViewById(R.id.progress_bar_view);
		
		// 再生マークを非表示
		mPlayMarkView.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mImageView = null;
		mPlayMarkView = null;
		mCaptionView = null;
		mButtonView = null;
		// Every callback that touches the UI checks one of these for null, so results arriving
		// after destruction do no UI work.
		mProgressBarView = null;
	}

	@Override
	public void onFileLoadingCanceled(Uri uri) {
	}

	@Override
	public void onFileLoadingFailed(Uri uri, Exception error) {
		// The failure is recorded even without a tap, so a later tap alerts at once instead of
		// waiting.
		if (! isDetached() && (null != mProgressBarView)) {
			mVideoLoadingFailed = true;
			if(mRequestedPlayVideo){
				alert(R.string.failed_to_loading_video_1);
			}
		}
	}

	@Override
	public void onFileLoadingFinally(File file, Uri uri) {
		if (! isDetached() && (null != mProgressBarView)) {
			// Runs after both success and failure, so the bar is hidden either way.
			mProgressBarView.hide();
		}
	}

	@Override
	public void onFileLoadingProgressUpdated(long current, long progress, long max, Uri uri) {
		if(! isDetached() && (null != mProgressBarView)) {
			// Percent done, e.g. progress 512 of max 2048 gives round(0.25 × 100) = 25, matching
			// the bar's max of 100 set in onFileLoadingStart.
			int intProgress = Math.round((progress / (float)max) * 100);
			// Cleared while data still arrives, so a tap during a reload waits for the new
			// download.
			mVideoWasLoaded = false;
			mProgressBarView.setProgress(intProgress);
			mProgressBarView.show();
		}
	}

	@Override
	public void onFileLoadingStart(Uri uri) {
		if(! isDetached() && (null != mProgressBarView)){
			mVideoWasLoaded = false;
			mProgressBarView.setMax(100);
			mProgressBarView.setProgress(0);
			mProgressBarView.show();
		}
	}

	@Override
	public void onFileLoadingSuccessed(File file, Uri uri) {
		if(! isDetached() && (null != mProgressBarView)){
			mVideoLoadingFailed = false;
			// Only the first success after a start or progress callback counts, so duplicate
			// success calls do not repeat the toast.
			if( ! mVideoWasLoaded){
				mVideoWasLoaded = true;
				if(mRequestedPlayVideo){
					toast(R.string.video_loading_finished);
				}
			}
		}
	}

	@Override
	public void onImageLoadingCanceled(Uri uri) {
	}

	@Override
	public void onImageLoadingFailed(Uri uri, Exception error) {
		// retryUpdateViews reloads the whole view after a delay, or clears the image once retries
		// run out.
		if (! isDetached() && null != mImageView){
			retryUpdateViews();
		}
	}


	@Override
	public void onImageLoadingFinally(Bitmap result, Uri uri){
	}

	@Override
	public void onImageLoadingProgressUpdated(long current, long progress, long max, Uri uri) {
	}

	@Override
	public void onImageLoadingStart(Uri uri) {
	}

	@Override
	public void onImageLoadingSuccessed(Bitmap bitmap, Uri uri) {
		// Locals keep the checks and the uses below on the same values.
		final ImageView iv = mImageView;
		final String imageUrl = mImageUrl;
		if (null != iv && (! isDetached())
				&& (null != mPlayMarkView)
				&& (null != mCaptionView)
				&& (null != bitmap)
				&& (null != imageUrl)
				&& imageUrl.equals(uri.toString())) {
			iv.setImageBitmap(bitmap);

			// Only when setData gave no usable size; otherwise updateViews has already sized the
			// view.
			if ((0 == mImageWidth) || (0 == mImageHeight)) {
				// 有効な値が渡されてきていなければ画像のサイズを利用する
				float imgWidth = bitmap.getWidth();
				float imgHeight = bitmap.getHeight();
				if ((0 != imgWidth) && (0 != imgHeight)) {
					setImageViewSize(imgWidth, imgHeight);
				} else {
					// A bitmap with zero width or height is treated like a failed load and
					// retried.
					retryUpdateViews();
				}
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Imageの内容を解放する
		if(null != mImageView){
			// The cast requires the drawable to be a BitmapDrawable, which is what setImageBitmap
			// installs.
			final BitmapDrawable bmd = (BitmapDrawable)mImageView.getDrawable();
			if (null != bmd) {
				final Bitmap bm = bmd.getBitmap();
				if (null != bm) {
					// Recycling frees the pixels now; clearing the view next keeps it from drawing
					// a recycled bitmap, and onResume loads the image again.
					bm.recycle();
				}
			}
			mImageView.setImageBitmap(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateViews();
	}

	/* Methods
	================================================== */
	private void retryUpdateViews(){
		// With RETRY_MAX_COUNT 3, failures one to three each schedule a reload one second later
		// and the fourth clears the image.
		if (retryCount < RETRY_MAX_COUNT) {
			retryCount++;
			Log.w(getClass().getSimpleName(), String.format("Image loading failed. will retry... (%1$s)", retryCount));
			updateViews(RETRY_INTERVAL);
		} else {
			mImageView.setImageBitmap(null);
		}
	}

	// 表示データを設定し、画面を更新する
	public void setData(JSONObject data){
		// The JSON type must match an enum constant name, or valueOf throws
		// IllegalArgumentException.
		String typeString = data.optString("type", null);
		mType = Type.valueOf(typeString);
		switch(mType){
		case image:
			// For images a tap opens link_url and the picture is url; for videos a tap plays url
			// and the picture is its thumbnail.
			mLinkUrl = data.optString("link_url", null);
			mCaption = data.optString("caption", null);
			mImageUrl = data.optString("url", null);
			mImageWidth = data.optInt("image_width", 0);
			mImageHeight = data.optInt("image_height", 0);
			mPoint = null;
			break;
		case video:
			mLinkUrl = data.optString("url", null);
			mCaption = data.optString("caption", null);
			mImageUrl = data.optString("thumb_url", null);
			mImageWidth = data.optInt("thumb_width", 0);
			mImageHeight = data.optInt("thumb_height", 0);
			mPoint = null;
			break;
		case map:
			mPoint = data.optString("point", null);
			mLinkUrl = data.optString("url", null);
			mCaption = data.optString("caption", null);

			// Google Map Static APIを使用して地図の画像を取得する
			final String sensor = "false";
			final String zoom = "16";
			final String size = "480x300";
			final String key = "YOUR_API_KEY";
			final String lang = "en";
			// mPoint is both the map centre and the marker of the static map picture.
			mImageUrl = String.format("http://maps.googleapis.com/maps/api/staticmap?center=%1$s&zoom=%2$s&size=%3$s&markers=%1$s&sensor=%4$s&key=%5$s&language=%6$s",
					mPoint, zoom, size, sensor, key, lang);
			// The view's aspect ratio follows the requested 480x300 map size.
			mImageWidth = 480;
			mImageHeight = 300;
			break;
		default:
			// Returns without refreshing, keeping the earlier fields except mType.
			return;                                       /* ←この return に注意 */
		}
		updateViews();
	}

	// 画面の表示を更新する
	private void updateViews(){
		if(null != mType){
			// The image load restarts on every call, including each onResume and retry.
			if(!TextUtils.isEmpty(mImageUrl)){
				// 画像を表示
				Uri uri = Uri.parse(mImageUrl);
				App.ImageLoader().loadImage(uri, AppConfig.ImageResizeOption(), this);

				// A known size gives the view its height before the bitmap arrives.
				if(0 < mImageWidth && 0 < mImageHeight){
					setImageViewSize(mImageWidth, mImageHeight);
				}
			}

			if(null != mCaptionView){
				if(!TextUtils.isEmpty(mCaption)){
					// キャプションを表示
					mCaptionView.setText(mCaption);
					mCaptionView.setVisibility(View.VISIBLE);
				}else{
					mCaptionView.setVisibility(View.GONE);
				}
			}

			if(null != mButtonView){
				// Image items hide the button when they have no link; video and map items always
				// show it, and its taps go to onClick.
				if((Type.image == mType) && (StringUtils.isEmpty(mLinkUrl))){
					// ボタンを非表示
					mButtonView.setVisibility(View.GONE);
				}else{
					// ボタンを表示
					mButtonView.setVisibility(View.VISIBLE);
					mButtonView.setOnClickListener(this);
				}
			}

			// Each refresh of a video item asks the loader for the file; progress and results come
			// back through the file callbacks.
			if(Type.video == mType){
				// Video を読込む
				try {
					Uri uri = Uri.parse(mLinkUrl);
					App.VideoLoader().loadFile(uri, this);
				} catch (IOException e) {
					// An IOException stays silent unless the user has already tapped play.
					if(mRequestedPlayVideo) {
						alert(R.string.failed_to_loading_video_2);
					}
				}
				if(null != mPlayMarkView){
					// 再生マークを表示
					mPlayMarkView.setVisibility(View.VISIBLE);
				}
			}else if(null != mPlayMarkView){
				// 再生マークを非表示
				mPlayMarkView.setVisibility(View.GONE);
			}
		}
	}

	private void updateViews(long delay){
		// Reruns updateViews on the fragment's handler after delay milliseconds.
		getHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				updateViews();
			}
		}, delay);
	}

	private void setImageViewSize(float imgWidth, float imgHeight){
		// Storing the size lets later updateViews calls size the view before the bitmap loads.
		mImageWidth = imgWidth;
		mImageHeight = imgHeight;

		ImageView iv = mImageView;
		if (null != iv) {
			synchronized(iv) {
				// The image spans the display width, so its height scales by the same factor, e.g.
				// 480x300 on a 1080-pixel-wide display gets round(300 × 1080 / 480) = 675.
				float viewWidth = UiUtils.getDefaultDisplay(getActivity().getApplicationContext()).getWidth();
				FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams)iv.getLayoutParams();
				imageParams.height = Math.round(imgHeight * (viewWidth / imgWidth));

				// 再生マークの下マージンをキャプションの高さに合わせて調節
				float captionHeight = mCaptionView.getMeasuredHeight();
				FrameLayout.LayoutParams playMarkParams = (FrameLayout.LayoutParams)mPlayMarkView.getLayoutParams();
				// The caption's measured height is 0 until layout has run, so the margin can be 0
				// on the first pass. Both are in pixels.
				playMarkParams.bottomMargin = Math.round(captionHeight);
			}
		}
	}
}
