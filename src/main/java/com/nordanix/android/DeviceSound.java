/*
 * Drives game audio on Android: a streamed PCM track fed by native code, one MediaPlayer for music
 * files, and the vibrator. The constructor registers the static instance and notes whether other
 * music is already active. initAudioPlayback creates the track once, applies the stored volume,
 * re-enables music and starts a thread that keeps asking native code for data; native code then
 * pushes buffers through writeAudioData. pause, resume, stop and restart keep the track, the
 * thread and the music player in step. PCM volume uses a 0 to 10 scale and music volume 0.0 to
 * 1.0, and a priority flag cuts both to a low level.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

@SuppressWarnings("unchecked")
public class DeviceSound
{
    /**
     * Assigned in the constructor; the static isOEMAudioPlaying dereferences it without a null
     * check, so a DeviceSound must exist first.
     */
    static public DeviceSound instance = null;

    static public final int SOUND_EVENT_PAUSE                       = 1;
    static public final int SOUND_EVENT_RESUME                      = 2;
    static public final int SOUND_EVENT_DESTROY                     = 3;
    static public final int SOUND_EVENT_USER_TURNED_SOUND_ON        = 4;
    static public final int SOUND_EVENT_SET_VOLUME                  = 5;
    static public final int SOUND_EVENT_WRITE_AUDIO_DATA            = 6;
    static public final int SOUND_EVENT_IS_OEM_AUDIO_PLAYING        = 7;
    static public final int SOUND_EVENT_RESET_SOUND_AFTER_VIDEO     = 8;

    static public final int MP3_EVENT_PLAY              = 1;
    static public final int MP3_EVENT_PAUSE             = 2;
    static public final int MP3_EVENT_RESUME            = 3;
    static public final int MP3_EVENT_SEEK              = 4;
    static public final int MP3_EVENT_STOP              = 5;
    static public final int MP3_EVENT_SOUND_DISABLED    = 6;
    static public final int MP3_EVENT_SOUND_ENABLED     = 7;
    static public final int MP3_EVENT_VOLUME_UP         = 8;
    static public final int MP3_EVENT_VOLUME_DOWN       = 9;
    static public final int MP3_EVENT_VOLUME_MUTE       = 10;
    static public final int MP3_EVENT_VOLUME_MAX        = 11;
    static public final int MP3_EVENT_IS_MUSIC_PLAYING  = 16;
    static public final int MP3_EVENT_VOLUME_SET        = 15;

    static public final int MP3_SPEAKER_BOTH            = 0;
    static public final int MP3_SPEAKER_LEFT            = 0;
    static public final int MP3_SPEAKER_RIGHT           = 0;

    static public final int NOTIFICATION_PERIOD = 2048;

    private DeviceTrack m_audioTrack = null;
    public Vibrator vibrator = null;
    private int bytesWritten;
    /**
     * m_emptyData has the same length as m_audioData and is zero-filled, so it works as a silent
     * buffer in writeAudioData.
     */
    public byte m_audioData[] = null;
    public byte m_emptyData[] = null;
    public AudioManager m_audioManager = null;
    public boolean m_soundForcedByUser = false;
    public boolean m_oemAudioPlaying = false;
    public int m_oemAudioVolume = 0;
    /**
     * A value of -1 means initAudioPlayback has never run, and restart checks for that.
     */
    private int m_nativeBitRate = -1;
    private int m_nativeNumChannels = -1;
    private int m_nativeFrequency = -1;
    private int m_pcmVolumeZeroToTen = 5;

    private MediaPlayer m_ourMP3 = null;
    private String m_lastSoundPlayed = null;
    private boolean m_mp3IsPaused = false;
    private boolean m_mp3Enabled = true;
    /**
     * Music channel volumes range from 0.0 to 1.0; correctAndSetVolume clamps them after every
     * change.
     */
    private float m_leftVolume = 0.5f;
    private float m_rightVolume = 0.5f;
    /**
     * When true, any non-zero PCM or music volume is replaced by 0.1, and zero stays zero.
     */
    private boolean m_lowerGameAudioForPrioritySource = false;

    public DeviceSound()
    {
        instance = this;
        if (vibrator == null)
        {
            vibrator = (Vibrator)GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // Runs after instance is assigned, because determineIfAudioPlaying reads the manager
        // through instance.
        determineIfAudioPlaying();
    }

    /**
     * Allocates only on the first call, so the first size fixes the array length and later sizes
     * are ignored.
     */
    public byte[] getAudioDataArray(int size)
    {
        if (m_audioData == null)
        {
            Debug.log("audio array length=" + size);
            m_audioData = new byte[size];
            m_emptyData = new byte[size];
            GluUtil.zero(m_emptyData);
        }
        return (m_audioData);
    }

    private void determineIfAudioPlaying()
    {
        if (m_audioManager == null)
        {
            m_audioManager = (AudioManager)GameLet.instance.getSystemService(Context.AUDIO_SERVICE);
        }

        // A snapshot taken at construction and on restart; it stays set until
        // setOEMAudioNotPlaying or the next check.
        m_oemAudioPlaying = instance.m_audioManager.isMusicActive();

        if (m_oemAudioPlaying)
        {
            m_oemAudioVolume = instance.m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public void setOEMAudioNotPlaying()
    {
        m_oemAudioPlaying = false;
    }

    public void vibrationEvent(boolean start, int time)
    {
        if (start)
        {
            vibrator.vibrate(time);
        }
        else
        {
            vibrator.cancel();
        }
    }

    public int getPos()
    {
        return (0);
    }

    /**
     * Does nothing while a track exists; stop nulls the track so that restart can build it again.
     */
    public void initAudioPlayback(int bitRate, int numberOfChannels, int frequency)
    {
        if (m_audioTrack == null)
        {
            // the requested frequency is ignored; playback always runs at 22050 Hz
            frequency = 22050;
            m_nativeBitRate = bitRate;
            m_nativeNumChannels = numberOfChannels;
            m_nativeFrequency = frequency;
            // Any channel count other than 2 gives mono, and any bit rate other than 16 gives
            // 8-bit PCM.
            int channels = (numberOfChannels == 2)
                          ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                          : AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int bits = (bitRate == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

            int min_size = AudioTrack.getMinBufferSize(frequency, channels, bits);
            // Doubling the platform minimum gives headroom, e.g. a 4096-byte minimum becomes an
            // 8192-byte buffer.
            int buff_size = min_size * 2;

            m_audioTrack = new DeviceTrack(
                    AudioManager.STREAM_MUSIC,
                    frequency,
                    channels,
                    bits,
                    buff_size,
                    AudioTrack.MODE_STREAM);

            this.setVolume(m_pcmVolumeZeroToTen);

            // Undoes the disable done by stop, so music that was paused resumes when the track is
            // rebuilt.
            enableMP3();

            startManualNotifierThread();
        }
    }

    public void writeAudioData(byte in[], int size)
    {
        if (m_audioData == null)
        {
            // If no array exists yet, the caller's buffer is adopted as m_audioData.
            m_audioData = in;
        }

        if (m_audioTrack != null)
        {
            byte[] whichData = in;

            // write silence while other music is playing, unless the user forced sound on
            if (isOEMAudioPlaying() && !m_soundForcedByUser)
            {
                whichData = m_emptyData;
            }

            int written = m_audioTrack.write(whichData, 0x00, size);
            bytesWritten += written;
        }
    }

    public void pause()
    {
        if (m_audioTrack != null)
        {
            m_audioTrack.pause();
            // Stopping the notifier means native code is not asked for data while the track is
            // paused.
            stopManualNotifierThread();
            pauseMP3();
        }
    }

    public void resume()
    {
        if (m_audioTrack != null)
        {
            m_audioTrack.play();
            startManualNotifierThread();
            resumeMP3();
        }
    }

    public void stop()
    {
        // Disables music, so later resumeMP3 calls do nothing until enableMP3 runs, which
        // initAudioPlayback does on restart.
        pauseAndDisableMP3();
        if (m_audioTrack != null)
        {
            m_audioTrack.stop();
            stopManualNotifierThread();
            // With the track null, isAudioDisabled reports true until restart or initAudioPlayback
            // creates a new one.
            m_audioTrack = null;
        }
    }

    public void restart()
    {
        if (m_audioTrack == null)
        {
            if (m_nativeBitRate != -1)
            {
                // Checks again for other music, which may have started while audio was stopped;
                // the stored frequency is always 22050.
                determineIfAudioPlaying();
                initAudioPlayback(m_nativeBitRate, m_nativeNumChannels, m_nativeFrequency);
            }
        }
    }

    public void setVolume(int vol)
    {
        m_pcmVolumeZeroToTen = vol;
        // The video view gets the same 0 to 10 value even when no PCM track exists.
        ModifiedVideoView.setVolume(vol);
        if (m_audioTrack != null)
        {
        	// Scales 0 to 10 onto the track's range: with a maximum of 1.0, vol 5 gives 0.5, and
        	// vol 12 gives 1.2, which is clamped to 1.0.
        	float val = vol * m_audioTrack.getMaxVolume() / 10;
            if (val > m_audioTrack.getMaxVolume())
            {
                Debug.log("WARNING: Volume higher than max. Either a floating point error or game doesn't represent volume between 0 and 10.");
                Debug.log("val=" + val + "    max=" + m_audioTrack.getMaxVolume());
                val = m_audioTrack.getMaxVolume();
            }

            if (m_lowerGameAudioForPrioritySource)
            {
                // Zero stays zero so a mute is kept, and any audible level becomes 0.1 while a
                // priority source plays.
                float leftVolume = (val <= 0.0f) ? 0.0f : 0.1f;
                float rightVolume = (val <= 0.0f) ? 0.0f : 0.1f;

                m_audioTrack.setStereoVolume(leftVolume, rightVolume);
            }
            else
            {
                m_audioTrack.setStereoVolume(val, val);
            }
        }
    }

    static public boolean isOEMAudioPlaying()
    {
        return (instance.m_oemAudioPlaying);
    }

    /**
     * Reports disabled when there is no DeviceSound or no PCM track, e.g. before initAudioPlayback
     * or after stop.
     */
    static public boolean isAudioDisabled()
    {
        boolean disabled = false;
        if (instance == null)
        {
            Debug.log("Audio assumed disabled, DS is null");
            disabled = true;
        }
        else if (instance.m_audioTrack == null)
        {
            Debug.log("Audio assumed disabled, PCM track is null");
            disabled = true;
        }
        else
        {
            Debug.log("Audio is not disabled.");
            disabled = false;
        }
        return (disabled);
    }

    public boolean isMP3Enabled()
    {
        return (m_mp3Enabled);
    }

    public void playMP3(String filename, boolean looping)
    {
        // Music is refused while other music plays, unless the user forced sound on.
        if (isOEMAudioPlaying() && !m_soundForcedByUser)
        {
            Debug.log("Attempted to play an MP3 while OEM music playing.");
        }
        else
        {
            // check if the same song is being played again.
            if (GluUtil.safeString(m_lastSoundPlayed).equals(filename) && m_ourMP3 != null)
            {
                // if it is, check to see if it has stopped playing
                if (m_ourMP3.isPlaying())
                {                                         // if it hasn't, ignore and return.
                    Debug.log("Attempted to play an MP3 already playing.");
                    return;
                }
            }
            else if (!m_mp3Enabled)
            {
                // This check is reached only for a different file or when no player exists, so a
                // stopped repeat of the same file skips it.
                return;
            }

            // Releases any earlier player so only one MediaPlayer is held at a time.
            stopAndDestroyMP3();

            File soundFile = GluUtil.findMediaResourceFile(filename);
            if (soundFile == null)
            {
                Debug.log("Sound file not found on any of the potential paths. (local and SD)");
            }
            else
            {
                try
                {
                    FileInputStream fis = new FileInputStream(soundFile);
                    m_ourMP3 = new MediaPlayer();
                    try
                    {
                        m_ourMP3.setDataSource(fis.getFD());
                    }
                    finally
                    {
                        // MediaPlayer lets the caller close the descriptor once setDataSource
                        // returns, so closing the stream here does not stop playback.
                        fis.close();
                    }
                    m_ourMP3.prepare();
                    m_ourMP3.setLooping(looping);
                    m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
                    m_ourMP3.start();
                    // The name is recorded only after start succeeds; the catch clears it so a
                    // failed file is not treated as already playing.
                    m_lastSoundPlayed = filename;
                }
                catch (Exception ex)
                {
                    Debug.log("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?\n"
                        + "Exists: " + soundFile.exists() + " Filename: " + soundFile.getAbsolutePath(), ex);
                    if (m_ourMP3 != null)
                    {
                        // Releases a player that was created but failed to prepare or start.
                        m_ourMP3.release();
                    }
                    m_ourMP3 = null;
                    m_lastSoundPlayed = null;
                }
            }
        }
    }

    public void pauseMP3()
    {
        // The paused flag prevents pausing twice and lets resumeMP3 know there is something to
        // restart.
        if (m_ourMP3 != null && !m_mp3IsPaused)
        {
            m_ourMP3.pause();
            m_mp3IsPaused = true;
        }
    }

    public void resumeMP3()
    {
        if (m_ourMP3 == null)
        {
            m_mp3IsPaused = false;
        }
        else if (m_mp3Enabled && m_mp3IsPaused)
        {
            // Reached only while music is enabled, so a player paused by pauseAndDisableMP3 stays
            // paused until enableMP3.
            m_ourMP3.start();
            m_mp3IsPaused = false;
        }
    }

    public void seekToMP3(int ms)
    {
        if (m_ourMP3 != null)
        {
            m_ourMP3.seekTo(ms);
            // A seek also starts playback unless the player is paused, so seeking a finished track
            // plays it again from that point.
            if (!m_mp3IsPaused)
            {
                m_ourMP3.start();
            }
        }
    }

    /**
     * Keeps the player so enableMP3 can resume it, whereas disableMP3 destroys it.
     */
    public void pauseAndDisableMP3()
    {
        pauseMP3();
        m_mp3Enabled = false;
    }

    public void stopAndDestroyMP3()
    {
        if (m_ourMP3 == null)
        {
            m_mp3IsPaused = false;
        }
        else
        {
            m_ourMP3.stop();
            m_ourMP3.release();
            m_ourMP3 = null;
            m_mp3IsPaused = false;
        }
    }

    public void disableMP3()
    {
        m_mp3Enabled = false;
        stopAndDestroyMP3();
    }

    public void enableMP3()
    {
        m_mp3Enabled = true;
        resumeMP3();
    }

    public void volumeUpMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_LEFT)
        {
            // Steps by 0.1 and then clamps, e.g. 0.95 plus 0.1 gives 1.05, which is stored as 1.0.
            m_leftVolume += 0.1f;
        }
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_RIGHT)
        {
            m_rightVolume += 0.1f;
        }

        correctAndSetVolume();
    }

    public void volumeDownMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_LEFT)
        {
            m_leftVolume -= 0.1f;
        }
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_RIGHT)
        {
            m_rightVolume -= 0.1f;
        }

        correctAndSetVolume();
    }

    public void volumeMinMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_LEFT)
        {
            m_leftVolume = 0.0f;
        }
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_RIGHT)
        {
            m_rightVolume = 0.0f;
        }
        correctAndSetVolume();
    }

    public void volumeMaxMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_LEFT)
        {
            m_leftVolume = 1.0f;
        }
        if (speaker == MP3_SPEAKER_BOTH || speaker == MP3_SPEAKER_RIGHT)
        {
            m_rightVolume = 1.0f;
        }
        correctAndSetVolume();
    }

    public void volumeSetMP3(int zeroTo100)
    {
        // Maps a percentage onto both channels, e.g. 50 gives 0.5 and 150 gives 1.5, clamped to
        // 1.0.
        m_leftVolume = m_rightVolume = zeroTo100 / 100.0f;
        correctAndSetVolume();
    }

    public boolean isMP3Playing()
    {
        return (m_ourMP3 == null ? false : m_ourMP3.isPlaying());
    }

    /**
     * The stored levels are clamped but never reduced by the priority flag, so clearing the flag
     * brings back the earlier volumes.
     */
    private void correctAndSetVolume()
    {
        if (m_leftVolume < 0.0f)
        {
            m_leftVolume = 0.0f;
        }
        else if (m_leftVolume > 1.0f)
        {
            m_leftVolume = 1.0f;
        }

        if (m_rightVolume < 0.0f)
        {
            m_rightVolume = 0.0f;
        }
        else if (m_rightVolume > 1.0f)
        {
            m_rightVolume = 1.0f;
        }

        if (m_ourMP3 != null)
        {
            if (m_lowerGameAudioForPrioritySource)
            {
                float leftVolume = (m_leftVolume <= 0.0f) ? 0.0f : 0.1f;
                float rightVolume = (m_rightVolume <= 0.0f) ? 0.0f : 0.1f;
                m_ourMP3.setVolume(leftVolume, rightVolume);
            }
            else
            {
                m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
            }
        }
    }

    /**
     * Applies both the music and PCM volumes again so the new priority state takes effect at once,
     * using the stored PCM level.
     */
    public void alternateSourceNeedsAudioFocus(boolean lowGameAudio)
    {
        m_lowerGameAudioForPrioritySource = lowGameAudio;
        correctAndSetVolume();
        setVolume(m_pcmVolumeZeroToTen);
    }

    /**
     * At most one notifier is tracked; initAudioPlayback and resume start it, and pause and stop
     * end it.
     */
    public void startManualNotifierThread()
    {
        if (m_manualNotifierThread == null)
        {
            m_manualNotifierThread = new ManualAudioTrackNotifier();
            m_manualNotifierThread.start();
        }
    }

    public void stopManualNotifierThread()
    {
        if (m_manualNotifierThread != null)
        {
            // wrapUp only clears the flag and is not joined, so the old thread may make one more
            // request and sleep before it exits.
            m_manualNotifierThread.wrapUp();
            m_manualNotifierThread = null;
        }
    }

    public ManualAudioTrackNotifier m_manualNotifierThread = null;

    // periodically asks native code for more audio data
    public class ManualAudioTrackNotifier extends Thread
    {
        /**
         * At 40 ms per loop, native code is asked for audio about 25 times per second.
         */
        public final static int NOTIFICATION_TIME_MS = 40;

        /**
         * Volatile so a flag cleared by another thread is seen by the running loop.
         */
        public volatile boolean m_matnRunning = true;

        public void wrapUp()
        {
            m_matnRunning = false;
        }

        @Override
        public void run()
        {
            // The loop also ends when the game instance is gone or reports native code not ready.
            while (m_matnRunning && GameLet.instance != null
              && !GameLet.instance.nativeNotReady())
            {
                GluJNI.requestAudioData();

                GluUtil.sleep(NOTIFICATION_TIME_MS);
            }
        }
    }
}
