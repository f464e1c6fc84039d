/*
 * Plays a movie in its own activity and cleans up afterward. setActiveMovie first resolves a file
 * name through the download resource manager and stores the absolute path in a static field; a
 * file in private app storage is copied to the SD card first and the copy is remembered for
 * deletion. onCreate publishes the running activity as the static instance and builds its layout.
 * Completion and errors from MediaPlayer both end in finishApp, which clears the game's
 * pending-video flag and finishes the activity, and onDestroy clears the shared statics and
 * deletes the temporary copy.
 */
package com.nordanix.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.File;

@SuppressWarnings("unchecked")
public class DeviceMovieActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * These statics are shared between the static setup calls and the running activity, and
     * onDestroy resets instance and m_deleteMe.
     */
    static public DeviceMovieActivity instance = null;
    static public String m_activeMovie = null;
    static public File m_deleteMe = null;

    /**
     * Returns false when no file is found or the SD copy fails. A temporary SD copy is also
     * recorded for deletion in onDestroy.
     */
    static public boolean setActiveMovie(String filename)
    {
        File playme = getMovieFile(filename);
        boolean good = false;

        if (playme != null)
        {
            // files in private app storage are copied to the SD card first
            if (playme.getAbsolutePath().startsWith("/data/data/"))
            {
                if (GluUtil.copyVideoToSDCard(playme))
                {
                    playme = GluUtil.getSDVideoFile();
                    // Only the SD copy is recorded, so onDestroy never deletes the original file
                    // in private storage.
                    m_deleteMe = playme;
                }
                else
                {
                    // On a failed copy m_activeMovie keeps whatever value it had before.
                    return (false);
                }
            }

            m_activeMovie = playme.getAbsolutePath();
            good = true;
        }

        return (good);
    }

    /**
     * Returns null when no download resource manager exists, and setActiveMovie treats that the
     * same as a missing file.
     */
    static public File getMovieFile(String filename)
    {
        File file = null;
        if (GluDownloadResMgr.instance != null)
        {
            file = GluDownloadResMgr.instance.getSecondaryFile(filename);
        }
        return (file);
    }

    public DeviceMovieActivity()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Debug.log("~~ DeviceMovieActivity.onCreate");
        super.onCreate(savedInstanceState);

        // Lets static callers reach the running activity until onDestroy clears it.
        DeviceMovieActivity.instance = this;

        GluUtil.doStandardActivityConfiguration(this);

        GluFrameLayout gfl = new GluFrameLayout(this);
        gfl.initDMALayout();
    }

    @Override
    public void onStart()
    {
        Debug.log("~~ DeviceMovieActivity.onStart");
        super.onStart();
    }

    @Override
    public void onPause()
    {
        Debug.log("~~ DeviceMovieActivity.onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Debug.log("~~ DeviceMovieActivity.onResume");
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        Debug.log("~~ DeviceMovieActivity.onDestroy");
        // Clears the static video view and activity references so nothing holds the destroyed
        // activity.
        DMAVideoView.instance = null;
        instance = null;
        if (GameLet.instance != null)
        {
            GameLet.instance.m_dmaVideoPending = false;
        }
        // Resetting m_deleteMe after deleting means a later activity does not try to remove the
        // same file again.
        if (m_deleteMe != null && m_deleteMe.exists())
        {
            Debug.log("DMA: Deleting tmp video file");
            m_deleteMe.delete();
            m_deleteMe = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        Debug.log("~~ DeviceMovieActivity.onStop");
        super.onStop();
    }

    @Override
    public void onRestart()
    {
        Debug.log("~~ DeviceMovieActivity.onRestart");
        super.onRestart();
    }

    public void finishApp()
    {
        Debug.log("~~ DeviceMovieActivity.finishApp() called");
        if (GameLet.instance != null)
        {
            GameLet.instance.m_dmaVideoPending = false;
        }
        this.finish();
    }

    public void onCompletion(MediaPlayer mp)
    {
        finishApp();
    }

    /**
     * Returning true reports the error as handled, so MediaPlayer does not also call onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        finishApp();
        return (true);
    }
}
