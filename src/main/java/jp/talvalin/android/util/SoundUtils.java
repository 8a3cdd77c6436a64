package jp.talvalin.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;

public class SoundUtils {
	private Context mContext;
	/**
	 * Boxed Integer keys are used in place of SparseArray. preload with an existing id replaces
	 * the entry without releasing the previous player.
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
		mSounds.put(id, MediaPlayer.create(mContext, resourceId));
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
		// Creates a new player on every call and never releases it.
		MediaPlayer sound = MediaPlayer.create(mContext, resId);
		sound.start();
	}
}
