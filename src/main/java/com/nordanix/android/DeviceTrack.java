package com.nordanix.android;

import android.media.AudioTrack;

/**
 * The AudioTrack that DeviceSound streams native PCM through. DeviceSound calls play() only on
 * resume, so a new track starts playing here.
 */
public class DeviceTrack extends AudioTrack {

	public DeviceTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
			int bufferSizeInBytes, int mode) {
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		if (getState() == STATE_INITIALIZED) {
			play();
		}
	}

	/** On devices that need it (Device.overrideAudioTrackToMaximum) the track always plays at full volume. */
	@Override
	public int setStereoVolume(float leftVolume, float rightVolume) {
		if (Device.overrideAudioTrackToMaximum()) {
			leftVolume = rightVolume = getMaxVolume();
		}
		return super.setStereoVolume(leftVolume, rightVolume);
	}
}
