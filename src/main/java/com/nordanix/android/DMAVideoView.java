package com.nordanix.android;

/**
 * The view of the full-screen DeviceMovieActivity. The activity hears when the video completes
 * or fails, so that it can finish.
 */
public class DMAVideoView extends ModifiedVideoView {
	public static DMAVideoView instance = null;

	public DMAVideoView(DeviceMovieActivity activity) {
		super(activity);
		instance = this;
		setOnCompletionListener(activity);
		setOnErrorListener(activity);
	}
}
