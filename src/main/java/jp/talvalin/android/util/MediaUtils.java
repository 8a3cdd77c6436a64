/*
 * Drives capturing or picking an image or video through another app and reports the outcome
 * through a TakeMediaResultHandler. getMedia and the selection dialog route each MediaSourceType
 * to a capture intent or an ACTION_GET_CONTENT intent, and both kinds go through takeMedia. For a
 * capture with no given EXTRA_OUTPUT, takeMedia makes a timestamped file path under the public
 * pictures directory and passes its uri as the output. The result callback is stored in UiUtils
 * under REQUEST_CODE_TAKE_MEDIA and only fires when the host activity forwards onActivityResult to
 * handleTakePictureResult. tryGetCapturedMediaUri then prefers the prepared file and falls back to
 * the returned data uri, and deleteMedia removes leftovers on cancel or failure.
 */
package jp.talvalin.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.talvalin.androlib.R;

public final class MediaUtils {

	/**
	 * Request code for every launch made by takeMedia; it fits in 16 bits, the part
	 * UiUtils.handleOnActivityResult looks up. A second launch before the first result arrives
	 * replaces the first launch's stored handler.
	 */
	public static final int REQUEST_CODE_TAKE_MEDIA = 0xF7E0;

	/**
	 * Shared by all createMediaFile calls; the pattern yields a 15-character stamp of date digits,
	 * an underscore and time digits, giving names like IMG_<stamp>.jpg or VID_<stamp>.mp4.
	 */
	private static final DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);

	/**
	 * Bound to the main looper, so listener calls posted by openMediaSelectDialog run on the UI
	 * thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Create new media file in the public pictures directory.
	 */
	public static File createMediaFile(Context context, MediaType type) {
		final File file;
		final String dir;
		final String format;
		// Both types go into the same public pictures directory and differ only in name prefix and
		// extension.
		switch (type) {
		case Image:
			dir = Environment.DIRECTORY_PICTURES;
			format = "IMG_%s.jpg";
			break;
		case Video:
			dir = Environment.DIRECTORY_PICTURES;
			format = "VID_%s.mp4";
			break;
		default:
			return null;
		}
		// Files go in a subfolder named after the package, Pictures/<package>/, created on first
		// use; a failed mkdirs makes the method return null, which createMediaFileUri passes on as
		// a null uri.
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(dir),
				context.getPackageName());
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.e(context.getPackageName(), "Failed to create directory");
			file = null;
		}
		else {
			final String filename = String.format(format, mDateFormat.format(new Date()));
			// Only the path is made here and nothing is written to disk, so the file does not
			// exist until the capturing app writes to it; tryGetCapturedMediaUri relies on that
			// existence check.
			file = new File(mediaStorageDir.getPath() + File.separator + filename);
		}
		return file;
	}

	/**
	 * Create new media file uri in external storage.
	 */
	public static Uri createMediaFileUri(Context context, MediaType type) {
		// Null when createMediaFile could make no file.
		File file = createMediaFile(context, type);
		return (file != null) ? Uri.fromFile(file) : null;
	}

	/**
	 * Delete media. If uri starts with "file:", delete file, else delete reference with contentResolver.
	 */
	public static void deleteMedia(Context context, Uri uri) {
		// A null uri does nothing, which lets takeMedia's result paths call this for a gallery
		// pick, where the prepared uri is null.
		if (uri != null) {
			// A file: uri is removed from disk directly; any other scheme goes to the content
			// resolver, where an IllegalArgumentException is printed and ignored.
			if (uri.toString().startsWith("file:")) {
				File file = new File(uri.getPath());
				file.delete();
			}
			else {
				try {
					context.getContentResolver().delete(uri, null, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Get picture or video with camera or select from gallery.
	 */
	public static void getMedia(FragmentActivity activity, MediaSourceType type, TakeMediaResultHandler handler) {
		// A type without a case would do nothing; each of the four current values has one.
		switch (type) {
		case TakePicture:
			takeMedia(activity, MediaType.Image, handler);
			break;
		case TakeVideo:
			takeMedia(activity, MediaType.Video, handler);
			break;
		case SelectImage:
			selectMediaFromGallery(activity, MediaType.Image, handler);
			break;
		case SelectVideo:
			selectMediaFromGallery(activity, MediaType.Video, handler);
			break;
		}
	}

	/**
	 * Show confirm dialog for select image or video.
	 */
	public static void getMediaWithMediaSelect(final FragmentActivity activity, List<MediaSourceType> MediaSources, final TakeMediaResultHandler handler) {
		// The chosen source comes back later on the main thread and is routed through getMedia
		// with the same activity and handler.
		openMediaSelectDialog(activity, MediaSources, new MediaSourceTypeSelectedListener() {
			@Override
			public void OnMediaSourceTypeSelected(MediaSourceType type) {
				getMedia(activity, type, handler);
			}
		});
	}

	/**
	 * Show confirm dialog for select image or video.
	 */
	public static void getMediaWithMediaSelect(FragmentActivity activity, TakeMediaResultHandler handler) {
		// Offers every source in declaration order: the two gallery picks, then the two camera
		// captures.
		List<MediaSourceType> MediaSources = Arrays.asList(MediaSourceType.values());
		getMediaWithMediaSelect(activity, MediaSources, handler);
	}

	/**
	 * Handle the MediaStore.ACTION_IMAGE_CAPTURE or ACTION_VIDEO_CAPTURE result.
	 */
	public static boolean handleTakePictureResult(int requestCode, int resultCode, Intent data) {
		// Forwards to the shared UiUtils table, so it dispatches any request code registered
		// through UiUtils.startActivityForResult, not only REQUEST_CODE_TAKE_MEDIA, and returns
		// false when no handler is stored for the code.
		return UiUtils.handleOnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Open a confirm dialog for select image or video.
	 */
	public static void openMediaSelectDialog(
			final FragmentActivity activity,
			final List<MediaSourceType> types,
			final MediaSourceTypeSelectedListener listener) {
		DialogFragment dialog = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Labels are read each time the dialog is created, and a tapped position indexes
				// the same types list, so labels and types stay aligned.
				String[] mediaTypeLabels = new String[types.size()];
				for (int i = 0; i < types.size(); i++) {
					mediaTypeLabels[i] = types.get(i).getVerboseName();
				}
				AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.select_media)
				.setItems(mediaTypeLabels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int position) {
						if (listener != null) {
							final MediaSourceType type = types.get(position);
							// The listener runs 500 ms later on the main thread, after this click
							// callback has returned; with a null listener a tap only closes the
							// dialog.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									listener.OnMediaSourceTypeSelected(type);
								}
							}, 500);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
				return dialog;
			}
		};
		dialog.show(activity.getSupportFragmentManager(), "select_media_type");
	}

	public static void openMediaSelectDialog(
			final FragmentActivity activity,
			final MediaSourceTypeSelectedListener listener) {
		List<MediaSourceType> MediaSources = Arrays.asList(MediaSourceType.values());
		openMediaSelectDialog(activity, MediaSources, listener);
	}

	/**
	 * Register media to media store database to view gallery app.
	 */
	public static void registerMediaStore(Context context, File file) {
		// The extension comes from the path, so a .jpg file is scanned as image/jpeg; an unknown
		// extension gives a null MIME type, which is passed on as is. No completion callback is
		// given, so the scan reports nothing back.
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		String[] paths = { file.getAbsolutePath() };
		String[] mimes = { mime };
		MediaScannerConnection.scanFile(context, paths, mimes, null);
	}

	/**
	 * Register media to media store database to view gallery app.
	 */
	public static void registerMediaStore(Context context, Uri uri) {
		// Only the uri's path is used as a file path, which matches the file: uris made by
		// createMediaFileUri.
		File imageFile = new File(uri.getPath());
		registerMediaStore(context, imageFile);
	}

	/**
	 * Select image or video from gallery with Intent.ACTION_GET_CONTENT.
	 */
	public static void selectMediaFromGallery(
			FragmentActivity activity,
			MediaType type,
			TakeMediaResultHandler handler) {
		// takeMedia accepts ACTION_GET_CONTENT beside the capture actions; the picked item comes
		// back in the result's data.
		Intent intent = new Intent();
		// Only the MIME filter differs between image and video.
		switch (type) {
		case Image:
			intent.setType("image/*");
			break;
		case Video:
			intent.setType("video/*");
			break;
		}
		intent.setAction(Intent.ACTION_GET_CONTENT);
		takeMedia(activity, intent, handler);
	}

	/**
	 * Take a picture or video.
	 * If the MediaType = Image, Launch the MediaStore.ACTION_IMAGE_CAPTURE.
	 * If the MediaType = Video, Launch the MediaStore.ACTION_VIDEO_CAPTURE.
	 */
	public static void takeMedia(FragmentActivity activity,
			MediaType mediaType, TakeMediaResultHandler handler) {
		Intent intent = new Intent();
		mediaType.setActionTo(intent);
		takeMedia(activity, intent, handler);
	}

	/**
	 * Take a picture or video.
	 * If the MediaType = Image, Launch the MediaStore.ACTION_IMAGE_CAPTURE.
	 * If the MediaType = Video, Launch the MediaStore.ACTION_VIDEO_CAPTURE.
	 */
	public static void takeMedia(final FragmentActivity activity, Intent intent, TakeMediaResultHandler handler) {
		if ((MediaStore.ACTION_IMAGE_CAPTURE != intent.getAction())
				&& (MediaStore.ACTION_VIDEO_CAPTURE != intent.getAction())
				&& (Intent.ACTION_GET_CONTENT != intent.getAction())) {
			throw new RuntimeException("Illegal intent action. Expected MediaStore.ACTION_*****_CAPTURE. " + intent.getAction());
		}
		final Uri uri;
		// A caller-supplied EXTRA_OUTPUT wins, as from takePicture(activity, File, handler);
		// otherwise a capture action gets a fresh file uri, which is also written back into the
		// intent so the camera app saves there.
		if (null != intent.getExtras()
				&& intent.getExtras().containsKey(MediaStore.EXTRA_OUTPUT)) {
			uri = (Uri)intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
		}
		else if (MediaStore.ACTION_IMAGE_CAPTURE == intent.getAction()) {
			uri = createMediaFileUri(activity, MediaType.Image);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		else if (MediaStore.ACTION_VIDEO_CAPTURE == intent.getAction()) {
			uri = createMediaFileUri(activity, MediaType.Video);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		else {
			uri = null;
		}
		// uri is null for a gallery pick, for a null EXTRA_OUTPUT or when no file could be made;
		// the result's data is then used.
		Log.i(MediaUtils.class.getSimpleName(), "Begin take media. " + uri);
		final TakeMediaResultHandler callback = handler;
		// The callback lives in UiUtils' static table under REQUEST_CODE_TAKE_MEDIA and runs once,
		// when the host's onActivityResult reaches handleTakePictureResult.
		UiUtils.startActivityForResult(activity, intent, REQUEST_CODE_TAKE_MEDIA, new UiUtils.ActivityResultHandller() {
			@Override
			public void onResult(int requestCode, int resultCode, Intent data) {
				// On RESULT_OK the prepared file is used if it exists, else the data uri; with
				// neither, the prepared uri is deleted and OnTakeMediaFailed is called. Any code
				// other than OK or CANCELED is also treated as a failure.
				if (Activity.RESULT_OK == resultCode) {
					Uri resultUri = tryGetCapturedMediaUri(activity.getBaseContext(), uri, data);
					if (resultUri != null) {
						Log.i(MediaUtils.class.getSimpleName(), "Taked: " + uri);
						callback.OnTakeMediaSuccess(resultUri);
						return;
					}
					else {
						Log.e(MediaUtils.class.getSimpleName(), "Failed: Missing result file. " + uri);
						deleteMedia(activity, uri);
					}
					callback.OnTakeMediaFailed();
				}
				else if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(MediaUtils.class.getSimpleName(), "Canceled. " + uri);
					// Removes the prepared file so an unused path does not linger in the pictures
					// folder; for a gallery pick uri is null and nothing is deleted.
					deleteMedia(activity, uri);
					callback.OnTakeMediaCanceled();
				}
				else {
					Log.e(MediaUtils.class.getSimpleName(), "Failed. " + uri);
					deleteMedia(activity, uri);
					callback.OnTakeMediaFailed();
				}
			}
		});
	}

	/**
	 * Take a picture with MediaStore.ACTION_IMAGE_CAPTURE.
	 */
	public static void takePicture(FragmentActivity activity, File destination, TakeMediaResultHandler handler) {
		Intent intent = new Intent();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destination));
		takePicture(activity, intent, handler);
	}

	/**
	 * Take a picture with MediaStore.ACTION_IMAGE_CAPTURE.
	 */
	public static void takePicture(FragmentActivity activity, Intent intent, TakeMediaResultHandler handler) {
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		takeMedia(activity, intent, handler);
	}

	/**
	 * Take a picture with MediaStore.ACTION_IMAGE_CAPTURE.
	 */
	public static void takePicture(FragmentActivity activity, TakeMediaResultHandler handler) {
		Intent intent = new Intent();
		takePicture(activity, intent, handler);
	}

	/**
	 * Take a video with MediaStore.ACTION_VIDEO_CAPTURE.
	 */
	public static void takeVideo(FragmentActivity activity, File destination, TakeMediaResultHandler handler) {
		Intent intent = new Intent();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destination));
		takeVideo(activity, intent, handler);
	}

	/**
	 * Take a video with MediaStore.ACTION_VIDEO_CAPTURE.
	 */
	public static void takeVideo(FragmentActivity activity, Intent intent, TakeMediaResultHandler handler) {
		intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
		takeMedia(activity, intent, handler);
	}

	/**
	 * Take a video with MediaStore.ACTION_VIDEO_CAPTURE.
	 */
	public static void takeVideo(FragmentActivity activity, TakeMediaResultHandler handler) {
		takeVideo(activity, new Intent(), handler);
	}

	private static Uri tryGetCapturedMediaUri(Context context, Uri uri, Intent data) {
		final Uri result;
		// Worked cases: a capture that wrote the prepared file returns that uri; a gallery pick
		// has uri null and returns data.getData() if it exists; a capture app that ignored
		// EXTRA_OUTPUT leaves the prepared uri missing, so it is deleted and the data uri is
		// returned if that exists. A data uri that does not exist is deleted as well, and null is
		// returned.
		if ((uri == null) || !UriUtils.exists(context, uri)) {
			if (uri != null) {
				deleteMedia(context, uri);
			}
			if ((data != null) && (data.getData() != null)) {
				Uri dataUri = data.getData();
				if (!UriUtils.exists(context, dataUri)) {
					if (dataUri != null) {
						deleteMedia(context, dataUri);
					}
					result = null;
				}
				else {
					result = dataUri;
				}
			}
			else {
				result = null;
			}
		}
		else {
			result = uri;
		}
		return result;
	}

	@SuppressLint("UseSparseArrays")
	private MediaUtils() {
		// denied.
	}

	public interface MediaSourceTypeSelectedListener {
		public void OnMediaSourceTypeSelected(MediaSourceType type);
	}

	/**
	 * Enum constants are single shared instances, so setVervoseName changes the label every later
	 * selection dialog shows for that source.
	 */
	public enum MediaSourceType {
		SelectImage("Select image from gallery"),		//gallery -> image
		SelectVideo("Select video from gallery"),		//gallery -> video
		TakePicture("Take a picture"),		//camera -> picture
		TakeVideo("Take a video");	//camera -> video
		private String mName;
		private MediaSourceType(String name) {
			mName = name;
		}
		public String getVerboseName() {
			return mName;
		}
		public void setVervoseName(String name) {
			mName = name;
		}
	}

	/**
	 * Ties each media type to its capture action; setActionTo and fromAction map between type and
	 * action, and fromMimeType maps from a MIME prefix.
	 */
	public enum MediaType {

		Image(MediaStore.ACTION_IMAGE_CAPTURE),
		Video(MediaStore.ACTION_VIDEO_CAPTURE);

		public final String MEDIA_ACTION;

		MediaType(String mediaAction) {
			MEDIA_ACTION = mediaAction;
		}

		public static MediaType fromMimeType(String mimeType) {
			// Matches on the prefix only: image/png gives Image, video/mp4 gives Video, audio/mpeg
			// gives null, and a null mimeType throws.
			if (mimeType.startsWith("image")) {
				return Image;
			}
			else if (mimeType.startsWith("video")) {
				return Video;
			}
			return null;
		}

		public static MediaType fromAction(String action) {
			// Calling equals on the constant makes a null action return null instead of throwing.
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
				return Image;
			}
			else if(MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
				return Video;
			}
			return null;
		}

		public void setActionTo(Intent intent) {
			intent.setAction(MEDIA_ACTION);
		}
	}

	/**
	 * Each result dispatched by takeMedia calls exactly one of these; OnTakeMediaSuccess receives
	 * either the prepared file uri or the uri returned by the other app.
	 */
	public interface TakeMediaResultHandler {
		public void OnTakeMediaCanceled();
		public void OnTakeMediaFailed();
		public void OnTakeMediaSuccess(Uri imageUri);
	}
}
