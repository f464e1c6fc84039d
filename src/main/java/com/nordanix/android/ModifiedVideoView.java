package com.nordanix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * A VideoView whose sound follows the game's volume: setVolume (0..10) is applied to the video
 * playing now and remembered for the next one.
 */
public class ModifiedVideoView extends VideoView implements MediaPlayer.OnPreparedListener {
	private static int sm_volumeZeroToTen = 10;
	/** the player of the video that is prepared now, null while there is none */
	private static MediaPlayer sm_player = null;

	public ModifiedVideoView(Context context) {
		super(context);
		setOnPreparedListener(this);
	}

	public void onPrepared(MediaPlayer mp) {
		sm_player = mp;
		setVolume(sm_volumeZeroToTen);
	}

	@Override
	public void stopPlayback() {
		sm_player = null;
		super.stopPlayback();
	}

	public static void setVolume(int vol) {
		sm_volumeZeroToTen = vol;
		MediaPlayer mp = sm_player;
		if (mp != null) {
			try {
				mp.setVolume(vol / 10.0f, vol / 10.0f);
			} catch (IllegalStateException e) {
				// VideoView released the player on its own (surface gone)
				sm_player = null;
			}
		}
	}
}
