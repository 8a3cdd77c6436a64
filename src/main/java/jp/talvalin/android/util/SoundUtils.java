package jp.talvalin.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;

public class SoundUtils {
	private Context mContext;
	/**
	 * Boxed Integer keys are used in place of SparseArray. preload with an existing id releases
	 * the previous player.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, MediaPlayer> mSounds = new HashMap<Integer, MediaPlayer>();

	public SoundUtils(Context context) {
		mContext = context;
	}

	public void preload(int... resourceIds) {
		for (int id : resourceIds) {
			preload(id, id);
		}
	}

	public void preload(int id, int resourceId) {
		MediaPlayer previous = mSounds.put(id, MediaPlayer.create(mContext, resourceId));
		if (previous != null) previous.release();
	}

	public void play(int id) {
		// An id that was never preloaded yields null here and start() throws.
		MediaPlayer sound = mSounds.get(id);
		sound.start();
	}

	public void play(int id, float volume) {
		MediaPlayer sound = mSounds.get(id);
		sound.setVolume(volume, volume);
		sound.start();
	}

	public void playAtOnce(int resId) {
		// Creates a new player on every call and releases it once played.
		MediaPlayer sound = MediaPlayer.create(mContext, resId);
		sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		sound.start();
	}
}
