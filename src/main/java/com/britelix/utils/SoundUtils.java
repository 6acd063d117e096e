package com.britelix.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short platform tones for the shutter and for record start/stop.
 */
public class SoundUtils {

	private static SoundUtils sInstance;
	private final ToneGenerator mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);

	public static synchronized SoundUtils get() {
		if (sInstance == null) {
			sInstance = new SoundUtils();
		}
		return sInstance;
	}

	// Shutter
	public void play_pz() {
		mTone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
	}

	// Record start/stop
	public void play_d() {
		mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}
}
