/*
 * Plays sound files one at a time through Android's MediaPlayer, queueing any that are requested
 * while one plays and starting the next from the completion callback. Each file gets a newly built
 * player, and the previous one is released. When the queue is empty in string-test mode, the last
 * file replays on completion. Audio focus is asked of DeviceSound whenever playback starts and
 * given back when it ends outside string-test mode.
 */
package com.nordanix.android;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class GluSoundQueue implements MediaPlayer.OnCompletionListener {
	/**
	 * Files waiting to play, taken from the front.
	 */
	public Vector<File> m_actualSoundQueue = new Vector<File>();
		
	private boolean m_soundPlaying = false;
	private MediaPlayer m_mediaPlayer = null;

	/**
	 * Set by each doPlaySound; files played from the queue always turn it off.
	 */
	private boolean m_stringTest = false;
	private File m_lastFilePlayed = null;

	public GluSoundQueue() { }

	/**
	 * A file waits in the queue while one plays or others are waiting, so order is kept; otherwise
	 * it starts at once.
	 */
	public synchronized void playSound(File f, boolean stringTest) {
		if (m_actualSoundQueue.size() > 0 || m_soundPlaying) {
			m_actualSoundQueue.addElement(f);
			return; // will play automatically when current is complete.
		}
		doPlaySound(f, stringTest);
	}
	
	/**
	 * On failure the player is freed and the next queued file is tried in turn, so a run of
	 * unplayable files is skipped.
	 */
	public void doPlaySound(File f, boolean stringTest) {
			
		finishMediaPlayer();
		
		m_stringTest = stringTest;
		
		try {
			m_lastFilePlayed = f;
			FileInputStream fis = new FileInputStream(f);
			m_mediaPlayer = new MediaPlayer();
			try {
				// The stream can be closed once setDataSource has returned.
				m_mediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			m_mediaPlayer.setOnCompletionListener(this);
			m_mediaPlayer.prepare();
			m_mediaPlayer.setLooping(false);
			m_mediaPlayer.setVolume(1, 1);
		
			Debug.CONSOLE.logConsole("Duration=" + m_mediaPlayer.getDuration() + "  length=" + f.length() + "   file=" + f.getAbsolutePath());
			
			// Cleared on completion with an empty queue, on a failure, and by stopOne with an empty
			// queue or stopAll.
			m_soundPlaying = true;
			m_mediaPlayer.start();
			
			if(DeviceSound.instance != null) DeviceSound.instance.alternateSourceNeedsAudioFocus(true);
			
			Debug.CONSOLE.logConsole("started playing...");
		} catch(Exception e) {
			m_soundPlaying = false;
			if(m_mediaPlayer != null) {
				m_mediaPlayer.release();
				m_mediaPlayer = null;
			}
			Debug.CONSOLE.logConsole("playing failed... " + e + "  file=" + f.getAbsolutePath());
			e.printStackTrace();
			f = getNextInQueueAndConsume();
			if(f != null) doPlaySound(f, false);
		}
	}
	
	private synchronized void playNextSound() {
		File f = getNextInQueueAndConsume();
		if(f != null) {
			doPlaySound(f, false);
		}		
	}
	
	private File getNextInQueueAndConsume() {
		if(m_actualSoundQueue.size() == 0) {
			return null;
		} else {
			File f = m_actualSoundQueue.elementAt(0);
			m_actualSoundQueue.removeElementAt(0);
			return f;
		}
	}
	
	/**
	 * Does nothing when idle; otherwise the next queued file starts, or, with none, playback ends
	 * and focus is given back unless in string-test mode.
	 */
	public synchronized void stopOne() {
		if(m_soundPlaying && m_mediaPlayer != null) {
			m_mediaPlayer.stop();
			
			File f = getNextInQueueAndConsume();
			if(f != null) doPlaySound(f, false);
			else {
				m_soundPlaying = false;
				if(DeviceSound.instance != null && !m_stringTest) DeviceSound.instance.alternateSourceNeedsAudioFocus(false);
			}
		}
	}
	
	/**
	 * Also empties the queue; the stopped player stays until the next doPlaySound releases it.
	 */
	public synchronized void stopAll() {
		if(m_soundPlaying && m_mediaPlayer != null) {
			m_mediaPlayer.stop();
			m_soundPlaying = false;
		}
		m_actualSoundQueue.removeAllElements();
		
		if(DeviceSound.instance != null && !m_stringTest) DeviceSound.instance.alternateSourceNeedsAudioFocus(false);
	}
	
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Events from a player that has already been replaced are ignored.
		if(mp == m_mediaPlayer) {
			if(m_actualSoundQueue.size() > 0) {
				playNextSound();
			} else {
				synchronized(this) {
					// String-test mode loops the last file by building a new player for it.
					if(m_stringTest) {
						doPlaySound(m_lastFilePlayed, true);
					} else {
						m_soundPlaying = false;
						finishMediaPlayer(); // final cleanup.
						if(DeviceSound.instance != null && !m_stringTest) DeviceSound.instance.alternateSourceNeedsAudioFocus(false);
					}
				}
			}
		}
	}

	/**
	 * The reference is dropped so the next play builds a new player.
	 */
	private void finishMediaPlayer() {
		if(m_mediaPlayer != null) {
			m_mediaPlayer.stop();
			m_mediaPlayer.reset();
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}
}
