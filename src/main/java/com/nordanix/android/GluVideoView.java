package com.nordanix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * In-game movies, played over the game view. GluJNICallback.movieEvent picks the movie
 * (setActiveMovie), pauses, resumes and polls it; GameLet shows it (initVideo) and takes it down
 * (destroyVideo). A finished, failed or skipped movie ends the movie view by itself.
 */
public class GluVideoView extends ModifiedVideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static GluVideoView instance = null;

	/** true while the video is shown */
	public boolean m_visible = false;
	/** set by native: a tap ends the movie */
	public boolean m_touchSkippable = false;

	private String m_activeMovie = null;
	/** true from setActiveMovie until the movie ends or is taken down */
	private volatile boolean m_pending = false;

	public GluVideoView(Context context) {
		super(context);
		instance = this;
		setOnCompletionListener(this);
		setOnErrorListener(this);
		// the video surface goes above the game's GL surface
		setZOrderMediaOverlay(true);
		setVisibility(View.GONE);
	}

	/**
	 * Finds the movie where DeviceMovieActivity does, beside the resource file.
	 * @return false when the file is missing
	 */
	public boolean setActiveMovie(String filename) {
		File file = DeviceMovieActivity.getMovieFile(filename);
		if (file == null || !file.exists()) {
			Debug.log("Movie not found: " + filename);
			return false;
		}
		m_activeMovie = file.getAbsolutePath();
		m_pending = true;
		return true;
	}

	public boolean videoPlaybackActiveOrPending() {
		return m_pending;
	}

	public void initVideo() {
		Debug.log("initVideo " + m_activeMovie);
		m_visible = true;
		setVisibility(View.VISIBLE);
		setVideoPath(m_activeMovie);
		start();
		// GluView shrinks while a video is visible on old platforms
		GluView.instance.requestLayout();
	}

	public void destroyVideo() {
		Debug.log("destroyVideo");
		stopPlayback();
		m_pending = false;
		m_visible = false;
		setVisibility(View.GONE);
		GluView.instance.requestLayout();
	}

	public void pauseVideo() {
		pause();
	}

	public void resumeVideo() {
		if (m_visible) {
			start();
		}
	}

	/** The movie is over: native sees it through videoPlaybackActiveOrPending, and the view goes. */
	private void endVideo() {
		if (m_pending) {
			m_pending = false;
			GameLet.instance.endMovieView();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		endVideo();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Debug.log("Movie error " + what + "/" + extra);
		endVideo();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_touchSkippable && event.getAction() == MotionEvent.ACTION_UP) {
			endVideo();
		}
		// while shown, the movie takes the touches
		return m_visible;
	}
}
