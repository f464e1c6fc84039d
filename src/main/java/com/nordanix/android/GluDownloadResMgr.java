/*
 * Downloads a main resource file and an optional set of "special" files that come as one HTTP
 * stream, and keeps a small status file between launches. downloadResFile and
 * downloadSpecialResFile each start a background thread that calls downloadFile and reports the
 * result through fields on ResFileDownloadView.instance. After a main download, that view is moved
 * on to the special download or to a checksum state. For a special download,
 * getSpecialStartPosition finds the resume point from the files already on disk, and downloadFile
 * splits the incoming bytes across the files using the sizes in
 * GameLet.SPECIAL_RES_FILESIZE_ARRAY. The flags in dlstatus.dat are read at construction and
 * rewritten by saveFile whenever the interrupted or passed flags change.
 */
package com.nordanix.android;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.UnknownHostException;

public class GluDownloadResMgr
{
    /**
     * Status codes; none of the methods below read or write them.
     */
    public static final byte DOWNLOAD_STATUS_MISSING = 0;
    public static final byte DOWNLOAD_STATUS_REFUSED = 1;
    public static final byte DOWNLOAD_STATUS_PARTIAL = 2;
    public static final byte DOWNLOAD_STATUS_COMPLETE = 3;

    /**
     * Indexes into the three-int array that getSpecialStartPosition fills: total special bytes
     * already on disk, index of the special file to write next, and byte offset inside that file.
     * downloadFile keeps advancing the same array as data arrives.
     */
    public static final int SPECIAL_STAT_BYTE_START = 0;
    public static final int SPECIAL_STAT_NTH_FILE_START = 1;
    public static final int SPECIAL_STAT_SINGLE_FILE_BYTE_START = 2;
    public static final int SPECIAL_STAT_ARRAY_SIZE = 3;

    /**
     * Chooses the branch in downloadFile. A DLC type falls into the default branch and uses the
     * main resource URL and filename, and reaching success with it throws a RuntimeException.
     */
    public static final byte FILE_TYPE_MAIN_RESOURCE    = 0;
    public static final byte FILE_TYPE_SPECIAL_RESOURCE = 1;
    public static final byte FILE_TYPE_DLC_RESOURCE     = 2;

    /**
     * Set by the constructor before loading, so the download threads can reach the manager through
     * the static field.
     */
    public static GluDownloadResMgr instance = null;

    /**
     * Persisted as byte 0 of dlstatus.dat. Once a failed main download leaves a partial file, it
     * stays set until a main download succeeds.
     */
    public boolean m_mainResFileInterrupted = false;
    public boolean m_secondaryFilesPassedOnce = false;

    /**
     * Written verbatim after the two flag bytes, so the status file is 257 bytes long. loadFile
     * reads it back only when the file is not in the one-byte format.
     */
    public byte[] m_reserved = new byte[255];

    /**
     * Holds the current worker. The thread clears it itself, but only on the path where a view
     * exists.
     */
    public Thread m_downloadThread = null;

    /**
     * Name of the special file now being written. It is updated each time downloadFile moves to a
     * different special file.
     */
    public String m_specialCurrentFilename = null;

    public GluDownloadResMgr()
    {
        // Assigned first so that instance is already set while the status file is loaded or
        // created.
        instance = this;

        if( dataFileExists() )
        {
            loadFile();
        }
        else
        {
            // No status file yet, so one is written with the default flags and zeroed reserved
            // bytes.
            initialize();
        }
    }

    public boolean dataFileExists()
    {
        return getDataFile().exists();
    }

    public void initialize()
    {
        initialize(true);
    }
    /**
     * Only zeroes the reserved bytes. The two flags keep whatever values they have when the file
     * is saved.
     */
    public void initialize(boolean saveFile)
    {
        for( int i = 0; i < m_reserved.length; i++ )
        {
            m_reserved[i] = 0;
        }

        if( saveFile )
        {
            saveFile();
        }
    }

    public void loadFile()
    {
        FileInputStream fis = null;
        try
        {
            // check for 1 byte file. this is the old format in the old download resource manager
            boolean oldTemplateFormat = false;
            // A one-byte file holds only the interrupted flag. The second read then returns -1,
            // which makes the passed flag false, and the reserved bytes are skipped.
            File file = getDataFile();
            if( file.exists() && file.length() == 1 )
            {
                // the file is rewritten in the new format after reading
                oldTemplateFormat = true;
            }

            // Zeroes the reserved bytes without saving, so a short read leaves zeros rather than
            // stale data.
            initialize(false);

            fis = new FileInputStream(getDataFile());
            m_mainResFileInterrupted = (fis.read() == 1);
            m_secondaryFilesPassedOnce = (fis.read() == 1);
            if( ! oldTemplateFormat )
            {
                fis.read(m_reserved);
            }
            fis.close();

            Debug.log("Read resource download data file.");

            if( oldTemplateFormat )
            {
                Debug.log("Updating old template dlstatus.dat");
                // Rewrites the one-byte file in the full 257-byte layout, so the old format is
                // converted only once.
                saveFile();
            }
        }
        catch(Exception e)
        {
            Debug.log("Error reading resource download data file. Will initialize.", e);
            if( fis != null ) { try { fis.close(); } catch( Exception ignore ) {} }

            // Any read failure writes a fresh file, using the flag values as they were left by the
            // reads that succeeded.
            initialize();
        }
    }
    public void saveFile()
    {
        FileOutputStream fos = null;
        try
        {
            // Opened with append false, so every save replaces the whole file.
            fos = new FileOutputStream(getDataFile(),false);
            fos.write(m_mainResFileInterrupted?1:0);
            fos.write(m_secondaryFilesPassedOnce?1:0);
            fos.write(m_reserved);
            fos.close();

            Debug.log("Wrote resource download data file.");
        }
        catch(Exception e)
        {
            Debug.log("Error writing resource download data file.", e);
            if( fos != null ) { try { fos.close(); } catch( Exception ignore ) {} }
        }
    }

    /**
     * Every change is written to disk straight away.
     */
    public void setSecondaryFilesPassed( boolean secondaryFilesPassed )
    {
        m_secondaryFilesPassedOnce = secondaryFilesPassed;

        saveFile();
    }

    public File getDataFile()
    {
        return  new File(GluUtil.getLocalSaveDirectory() + "dlstatus.dat");
    }

    /**
     * Resolves filename in the directory of the main resource file. For example, "/a/b/main" with
     * filename "x" gives "/a/b/x". Returns null when there is no main resource file or its path
     * has no '/'.
     */
    public File getSecondaryFile( String filename )
    {
        File result = null;

        File resourceFile = GluUtil.findResourceFile();
        if( resourceFile != null )
        {
            String absPath = resourceFile.getAbsolutePath();
            if( absPath.lastIndexOf("/") != -1 )
            {
                // same directory as the main resource file
                result = new File(absPath.substring(0, absPath.lastIndexOf("/") + 1) + filename);
            }
        }

        return result;
    }

    public boolean areThereSpecialFiles()
    {
        // Special files exist only when the filename array is set; the size array is read in
        // parallel with it.
        return GameLet.SPECIAL_RES_FILENAME_ARRAY != null;
    }

    public int getSpecialFileSize()
    {
        // Returns 0 when there are no special files; otherwise the sum of the expected sizes,
        // which is the total length of the special stream.
        return !areThereSpecialFiles() ? 0 : GluUtil.sumIntArray(GameLet.SPECIAL_RES_FILESIZE_ARRAY);
    }

    /**
     * Walks the special files in order and stops at the first one that is missing or has the wrong
     * length. Example with expected sizes [100, 200, 50], where the first file has 100 bytes and
     * the second has 80: the output is [180, 1, 80]. If the second file were missing instead, the
     * output would be [100, 1, 0]. The filename array must not be null here.
     */
    public void getSpecialStartPosition( int[] out_stats )
    {
        // step 1: count up the size of all special fiels that are present
        int sizeSpecialFiles = 0;

        // step 2 fill out start point

        // nth file that you're downloading (to start)
        int nthFileToStart = 0;

        // start byte for individual file
        // will be zero unless the file exists but is currently truncated
        int startByteIndividual = 0;

        // With no main resource file the loop is skipped, so the output is all zeros and the
        // download starts with the first special file.
        File mainResFile = GluUtil.findResourceFile();
        if( mainResFile != null )
        {
            String absPath = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());

            for( int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++ )
            {
                File file = new File(absPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
                if( ! file.exists() )
                {
                    // this is the first missing file.  that means all files after are not downloaded at all.
                    // and you will start with this file, from byte 0
                    break;
                }
                else
                {
                    int fileLen = (int) file.length();

                    // A length mismatch cancels the increment below, so nthFileToStart stays on
                    // this file and the resume goes into it at byte fileLen.
                    if( fileLen != GameLet.SPECIAL_RES_FILESIZE_ARRAY[i] )
                    {
                        startByteIndividual = fileLen;
                        nthFileToStart--;
                    }

                    nthFileToStart++;
                    sizeSpecialFiles += fileLen;

                    if( startByteIndividual != 0 )
                    {
                        // resume inside this file
                        break;
                    }
                }
            }
        }

        // assignments
        out_stats[SPECIAL_STAT_BYTE_START] = sizeSpecialFiles;
        // The out array must have at least SPECIAL_STAT_ARRAY_SIZE slots.
        out_stats[SPECIAL_STAT_NTH_FILE_START] = nthFileToStart;
        out_stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = startByteIndividual;

        Debug.log("stats[SPECIAL_STAT_BYTE_START] = " + sizeSpecialFiles);
        Debug.log("stats[SPECIAL_STAT_NTH_FILE_START] = " + nthFileToStart);
        Debug.log("stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = " + startByteIndividual);
    }

    /**
     * Does nothing when there is no special filename array or no main resource file, because the
     * special files are located next to the main one.
     */
    public void deleteSpecialFiles()
    {
        if( GameLet.SPECIAL_RES_FILENAME_ARRAY != null )
        {
            File mainResFile = GluUtil.findResourceFile();
            if( mainResFile != null )
            {
                Debug.log("Deleting special resource files.");

                String absPath = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());

                for( int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++ )
                {
                    File file = new File(absPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
                    if( file.exists() )
                    {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns true when there are no special files, and false when the main resource file is
     * absent. Otherwise it checks each file's length against the expected size.
     */
    public boolean verifySpecialFileIntegrity()
    {
        if( GameLet.SPECIAL_RES_FILENAME_ARRAY == null )
        {
            return true;
        }

        File mainResFile = GluUtil.findResourceFile();
        if( mainResFile == null )
        {
            Debug.log("Special files integrity assumed failed. Not even the resource is file downloaded yet.");
            return false;
        }

        boolean result = true;

        String absPath = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());

        for( int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++ )
        {
            File file = new File(absPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
            if( ! file.exists() || file.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[i] )
            {
                Debug.log("File " + GameLet.SPECIAL_RES_FILENAME_ARRAY[i] + " failed. f.exists()=" + file.exists());

                result = false;

                // A missing file ends the check at once. Later files are not examined, since the
                // resume point cannot lie past a missing file.
                if( ! file.exists() )
                {
                    // if there is something that is missing, then we definitely have not more to do
                    return false;
                }
                else
                {
                    Debug.log("length=" + file.length() + "  expected=" + GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]);
                    // A file larger than expected is deleted, so getSpecialStartPosition will find
                    // it missing and download it again. A shorter file is kept for resuming.
                    if( file.length() > GameLet.SPECIAL_RES_FILESIZE_ARRAY[i] )
                    {
                        file.delete();
                    }
                }

                // we don't return yet.  we will delete all erroneous files before determining what needs to be downloaded.
            }
        }

        return result;
    }

    /**
     * Runs the special download on a new thread. The outcome is passed back through the view's
     * error, failed and done fields, in that order.
     */
    public void downloadSpecialResFile()
    {
        m_downloadThread = new Thread()
        {
            public void run()
            {
                ResFileDownloadView view = ResFileDownloadView.instance;
                if( view != null )
                {
                    try
                    {
                        // A null return from downloadFile means success. Any exception it throws
                        // is turned into the generic failure message below.
                        view.m_downloadError = downloadFile(FILE_TYPE_SPECIAL_RESOURCE, null, null);
                    }
                    catch( Exception e )
                    {
                        view.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
                    }

                    view.m_downloadFailed = view.m_downloadError != null;
                    view.m_downloadDone = true;

                    // A system notification is posted only while the app is paused; otherwise the
                    // view sees the done flag itself.
                    if( GluUtil.isAppPaused() )
                    {
                        if( view.m_downloadFailed )
                        {
                            Debug.log(
                                "===============================================================\n" +
                                "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n" +
                                "===============================================================");

                            GluUtil.sendNotification(
                                GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
                                GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER),
                                    GluUtil.NOTIFICATION_DOWNLOAD_DONE);
                        }
                        else
                        {
                            Debug.log(
                                    "***************************************************************\n" +
                                    "********************** DOWNLOAD IS DONE ***********************\n" +
                                    "***************************************************************");

                            GluUtil.sendNotification(
                                    GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
                                    GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER),
                                    GluUtil.NOTIFICATION_DOWNLOAD_DONE);
                        }
                    }

                    m_downloadThread = null;
                }

            }
        };

        m_downloadThread.start();
    }

    /**
     * Maps a byte offset in the special stream to the file that contains it. With sizes [100, 200,
     * 50], offset 180 gives the second file, because the running sums 100 and 300 are the first
     * pair to bracket it. Offsets at or past the total give the last file.
     */
    public String getCurrentFileByBytesDownloaded( int bytesDownloaded )
    {
        int curByte = 0;
        for( int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++ )
        {
            curByte += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
            if( curByte > bytesDownloaded )
            {
                // we are currently downloading file >i<
                return GameLet.SPECIAL_RES_FILENAME_ARRAY[i];
            }
        }

        return GameLet.SPECIAL_RES_FILENAME_ARRAY[GameLet.SPECIAL_RES_FILENAME_ARRAY.length-1];
    }

    /**
     * Writes a single zero byte to filename, replacing any existing content. Failures are only
     * logged.
     */
    public void createDummyPrimaryResource(String filename)
    {
        try
        {
            File file = new File(filename);
            FileOutputStream fos = new FileOutputStream(file,false);
            fos.write(0);
            fos.close();
        }
        catch(Exception e)
        {
            Debug.log("Cannot create a 1 byte file. That's not good. Filename=" + filename, e);
        }
    }

    /**
     * Downloads the main resource file on a new thread. Before that download starts, it checks
     * whether the special files still need fetching.
     */
    public void downloadResFile()
    {
        m_downloadThread = new Thread()
        {
            public void run()
            {
                boolean downloadSpecialFilesToo = false;

                // This check runs before the main download and deletes oversized special files as
                // a side effect.
                if( areThereSpecialFiles() && ! verifySpecialFileIntegrity() )
                {
                    downloadSpecialFilesToo = true;
                }

                ResFileDownloadView view = ResFileDownloadView.instance;
                if( view != null )
                {
                    try
                    {
                        view.m_downloadError = downloadFile(FILE_TYPE_MAIN_RESOURCE, null, null);
                    }
                    catch( Exception e )
                    {
                        view.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
                    }

                    view.m_downloadFailed = view.m_downloadError != null;
                    view.m_downloadDone = true;

                    if( GluUtil.isAppPaused() )
                    {
                        // When special files are still to come, a successful main download posts
                        // no notification, because the job is not finished. A failure is still
                        // reported.
                        if( ! downloadSpecialFilesToo || view.m_downloadFailed )
                        {
                            if( view.m_downloadFailed )
                            {
                                Debug.log(
                                        "===============================================================\n" +
                                                "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n" +
                                                "===============================================================");

                                GluUtil.sendNotification(
                                        GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
                                        GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER),
                                        GluUtil.NOTIFICATION_DOWNLOAD_DONE);
                            }
                            else
                            {
                                Debug.log(
                                        "***************************************************************\n" +
                                                "********************** DOWNLOAD IS DONE ***********************\n" +
                                                "***************************************************************");

                                GluUtil.sendNotification(
                                        GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
                                        GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER),
                                        GluUtil.NOTIFICATION_DOWNLOAD_DONE);
                            }
                        }
                    }

                    m_downloadThread = null;

                    // After a successful main download, the view moves to ST_DOWNLOADING_SPECIAL
                    // when special files still need fetching, or to ST_CHECKSUM when they exist
                    // and passed the check.
                    if( ! view.m_downloadFailed )
                    {
                        if( downloadSpecialFilesToo )
                        {
                            view.newState(ResFileDownloadView.ST_DOWNLOADING_SPECIAL);
                            return;
                        }
                        else if( instance.areThereSpecialFiles() )
                        {
                            view.newState(ResFileDownloadView.ST_CHECKSUM);
                            return;
                        }
                    }
                }
            }
        };

        m_downloadThread.start();
    }

    private String getFileTypeAsString( byte fileType )
    {
        return fileType == FILE_TYPE_MAIN_RESOURCE ? "main" : fileType == FILE_TYPE_SPECIAL_RESOURCE ? "special" : fileType == FILE_TYPE_DLC_RESOURCE ? "DLC" : "unknown";
    }

    /**
     * Downloads one file and returns null on success or a user-facing error string on failure. The
     * steps run in order: choose the URL and target, check free space, connect and validate the
     * size, stream to disk, then settle the file state and status flags. For special files the
     * stream is split across several files.
     */
    private String downloadFile(byte fileType, String dlcUrl, String dlcFilename)
    {
        final boolean isMainResFile = fileType == FILE_TYPE_MAIN_RESOURCE;
        String result = null;

        // easy access variables
        String url = null;
        File file = null;
        String filename = null;

        // special files - stats
        int[] specialStartPos = null;

        // ====================================================
        // 1. Set up for this type of file
        // ====================================================
        ResFileDownloadView view = ResFileDownloadView.instance;
        // With no view there is nothing to report to, so the method returns a fixed string and
        // does no work.
        if( view == null )
        {
            result = "app done";
        }
        else
        {
            switch( fileType )
            {
                case FILE_TYPE_SPECIAL_RESOURCE:
                    specialStartPos = new int[SPECIAL_STAT_ARRAY_SIZE];
                    // The resume point comes from the special files already on disk, not from the
                    // view. The view's progress counter is then reset to match it.
                    getSpecialStartPosition(specialStartPos);

                    view.m_bytesDownloaded = specialStartPos[SPECIAL_STAT_BYTE_START];
                    url = GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);

                    // Picks the file that holds the resume offset; with the example [180, 1, 80]
                    // this is the second file.
                    filename = getCurrentFileByBytesDownloaded(view.m_bytesDownloaded);
                    m_specialCurrentFilename = filename;
                    file = getSecondaryFile(filename);

                    break;

                default:
                    // every other type uses the main resource file settings
                    url = GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE);
                    filename = view.m_downloadFilename;
                    file = new File(filename);
                    break;
            }

            Debug.log("Downloading " + getFileTypeAsString(fileType) + " file from URL: " + url);

            // file objects
            File tempFile = new File(view.m_tempFilename);

            // file integrity
            boolean mainResFileInterrupted = false;

            // error
            String error = null;

            // connection objects
            HttpURLConnection huc = null;
            // Kept at -1 until a response arrives, so the ProtocolException log shows -1 when the
            // connection itself failed.
            int responseCode = -1;
            InputStream is = null;
            FileOutputStream fos = null;

            // resuming
            boolean append = view.m_bytesDownloaded != 0;

            // load the stuff we need
            int startPos = view.m_bytesDownloaded;

            // The main file resumes in append mode whenever progress is non-zero. A special file
            // appends only when the current target already has bytes, which matches a non-zero
            // offset inside it from getSpecialStartPosition.
            if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
            {
                append = file.exists() && file.length() > 0;
            }

            // ====================================================
            // 2. Download file
            // ====================================================
            try
            {
                // ====================================================
                // 2.1. See if there's enough space
                // ====================================================
                Debug.log(file.getAbsolutePath());
                // The free-space check uses the "/sdcard/" filesystem when the target path
                // contains it, and the data directory otherwise.
                StatFs statFs = new StatFs(file.getAbsolutePath().indexOf("/sdcard/") == -1 ? Environment.getDataDirectory().getAbsolutePath() : "/sdcard/");
                Debug.printStatFs("root FS", new StatFs(Environment.getDataDirectory().getAbsolutePath()));
                Debug.printStatFs("sdcard FS", new StatFs("/sdcard/"));
                Debug.printStatFs("target FS", statFs);
                int readSize = 4092;
                byte[] buffer = new byte[readSize];
                int bytes = 0;
                // A block count of zero is treated as unknown (-1). The cast makes the
                // multiplication 64-bit, so large volumes do not overflow int.
                long spaceAvailable = statFs.getBlockCount() == 0 ? -1 : (long) statFs.getBlockSize() * statFs.getAvailableBlocks();

                // Space is needed only for what is still missing. For example, a 350-byte special
                // total with 180 bytes on disk needs 170 bytes.
                long spaceNeeded = GameLet.RES_FILE_SIZE_TO_USE - startPos;
                if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
                {
                    spaceNeeded = getSpecialFileSize() - startPos;
                }

                if( spaceAvailable != -1 )
                {
                    Debug.log("Space available: " + spaceAvailable);

                    if( spaceNeeded > spaceAvailable )
                    {
                        Debug.log("Insufficient storage. bailing...");

                        error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE_DETAILED), GluUtil.getBytesStringNice(spaceNeeded), GluUtil.getBytesStringNice(spaceAvailable));

                        // The error is set before the throw, and the generic Exception handler
                        // keeps a non-null error, so this message is the one returned.
                        throw new Exception();
                    }
                }

                // ====================================================
                // 2.2. Make sure we can create a file
                // ====================================================
                else
                {
                    // Free space is probed by writing filler to the temp file in buffer-sized
                    // chunks until at least spaceNeeded bytes are written. For example, 10000
                    // needed takes three chunks of 4092, which is 12276 bytes.
                    Debug.log("Could not determine space available. Doing it the old fashioned way.");

                    fos = new FileOutputStream(tempFile, false);

                    tempFile.delete();
                    tempFile.createNewFile();

                    boolean enoughSpace = true;
                    // Cancelling from the view also ends the probe early.
                    while( bytes < spaceNeeded && ! view.m_downloadCancelled )
                    {
                        try
                        {
                            fos.write(buffer,0,readSize);
                            bytes += readSize;
                        }
                        catch( IOException e2)
                        {
                            Debug.log("Could not create temp file. Insufficient storage. bailing...");

                            error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GluUtil.getBytesStringNice(spaceNeeded));

                            enoughSpace = false;
                            break;
                        }
                    }

                    try
                    {
                        fos.close();
                        fos = null;
                    }
                    catch( Exception ignore ) {}

                    // The probe file is always removed, whether or not it filled up, before any
                    // real data is written.
                    try
                    {
                        if( tempFile.exists() )
                        {
                            tempFile.delete();
                        }
                    }
                    catch( Exception ignore ) {}

                    if( ! enoughSpace )
                    {
                        // bail
                        throw new Exception();
                    }
                }

                // ====================================================
                // 2.3. Connect
                // ====================================================

                try
                {
                    // The current start offset is passed in so the request can resume. The size
                    // checks below treat a 206 response as starting at that offset.
                    huc = GluUtil.createURLConnection(url, startPos);
                    responseCode = huc.getResponseCode();

                    String responseMessage = huc.getResponseMessage();
                    String responseMethod = huc.getRequestMethod();

                    Debug.log("Response message: " + responseMessage);
                    Debug.log("Response method: " + responseMethod);

                    int contentLength = GluUtil.getContentLength(huc);

                    if( contentLength == 0 )
                    {
                        Debug.log("Will not do file size check.");
                    }
                    else
                    {
                        Debug.log("Will do file size check, content-length=" + contentLength);
                    }

                    boolean fileSizeSuccess = true;
                    // A content length of zero skips the check. Otherwise, for a 206 response the
                    // offset is added to the length, and the sum must equal the expected total.
                    // For example, 206 with offset 180 and length 170 matches a special total of
                    // 350; a 200 response must carry the full 350 on its own.
                    if( contentLength != 0 && fileType == FILE_TYPE_SPECIAL_RESOURCE )
                    {
                        int totalWillEnd = contentLength + (responseCode == 206 ? startPos : 0);
                        fileSizeSuccess = totalWillEnd == getSpecialFileSize();
                    }
                    else if( contentLength != 0 && fileType == FILE_TYPE_MAIN_RESOURCE )
                    {
                        int totalWillEnd = contentLength + (responseCode == 206 ? startPos : 0);
                        fileSizeSuccess = totalWillEnd == GameLet.RES_FILE_SIZE_TO_USE;
                    }

                    if( ! fileSizeSuccess )
                    {
                        error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_BAD_SIZE), GluUtil.getString(R.string.app_name), GameLet.instance.m_fullVersion);

                        Debug.log("attempt to download " + url + " on fileType " + (fileType == FILE_TYPE_SPECIAL_RESOURCE ? "FILE_TYPE_SPECIAL_RESOURCE" : "FILE_TYPE_MAIN_RESOURCE") + " failed.");

                        // bail
                        throw new Exception();
                    }

                    // resume successful
                    else if( responseCode == 206 )
                    {
                        Debug.log("Resume successful.");
                    }

                    // normal start download
                    else if( responseCode == 200 )
                    {
                        // the server ignored the requested range
                        if( startPos != 0 )
                        {
                            Debug.log("Resume not supported.");

                            // A full body arrived for a resume request, so the main file restarts
                            // from zero in overwrite mode.
                            if( isMainResFile )
                            {
                                ResFileDownloadView.instance.m_bytesDownloaded = 0;
                                append = false;
                            }
                            else if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
                            {
                                // The whole pack comes again, so the special files are rewritten
                                // from the first one.
                                specialStartPos = new int[SPECIAL_STAT_ARRAY_SIZE];
                                // A fresh all-zero stats array points at the first special file
                                // with no offset. fos below is opened with append false, so that
                                // file is overwritten.
                                view.m_bytesDownloaded = 0;
                                filename = GameLet.SPECIAL_RES_FILENAME_ARRAY[0];
                                m_specialCurrentFilename = filename;
                                file = getSecondaryFile(filename);
                                append = false;
                            }
                        }
                    }

                    // optional resource file is fine - even though it says requested range not satisfiable
                    else if( responseCode == 416 )
                    {
                        Debug.log("416: Requested range not satisfiable. The optional resource file is probably fine.");

                        // ProtocolException is an IOException, so the handler below logs it and
                        // rethrows it. The outer ProtocolException handler then returns the
                        // connection-failed message for a 416 as well.
                        throw new ProtocolException("Everything's fine.");
                    }

                    // any other response code is a failure
                    else
                    {
                        throw new IOException("Response code: " + responseCode);
                    }

                    is = huc.getInputStream();
                }
                catch( UnknownHostException e )
                {
                    Debug.log(e.getMessage(), e);
                    // Every connection-stage failure leaves this block as a ProtocolException, so
                    // the caller sees the connection-failed message rather than the
                    // connection-dropped one.
                    throw new ProtocolException(e.getMessage());
                }
                catch( IOException e )
                {
                    Debug.log(e.getMessage(), e);
                    throw new ProtocolException(e.getMessage());
                }

                // The stream is opened only after the response was accepted, so a refused request
                // leaves the target file untouched.
                fos = new FileOutputStream(file, append);

                // ====================================================
                // 2.4. Read the data
                // ====================================================
                boolean writeFailed = false;
                while(true)
                {
                    bytes = is.read(buffer);
                    // Cancellation is checked once per buffer. The partial data stays on disk and
                    // counts as interrupted in step 3.
                    if( bytes == -1 || ResFileDownloadView.instance.m_downloadCancelled )
                    {
                        fos.close();
                        fos = null;

                        if( ResFileDownloadView.instance.m_downloadCancelled )
                        {
                            error = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
                        }

                        break;
                    }

                    try
                    {
                        // the read data may span more than one special file
                        int remainingFileSize = 0;
                        // Each buffer is spread over the remaining special files. Example: at file
                        // index 1 with offset 80 and size 200, a 200-byte read writes 120 bytes
                        // there, moves to index 2, and the next 50 bytes fill that file. The last
                        // 30 bytes then index past the size array, which raises
                        // ArrayIndexOutOfBoundsException.
                        if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
                        {
                            int buffStartPos = 0;
                            while( bytes > 0 )
                            {
                                remainingFileSize = GameLet.SPECIAL_RES_FILESIZE_ARRAY[specialStartPos[SPECIAL_STAT_NTH_FILE_START]] - specialStartPos[SPECIAL_STAT_SINGLE_FILE_BYTE_START];

                                if( remainingFileSize == bytes )
                                {
                                    // bytes fit exactly
                                    fos.write(buffer, buffStartPos, bytes);

                                    // increment to next file
                                    specialStartPos[SPECIAL_STAT_NTH_FILE_START]++;

                                    // reset
                                    specialStartPos[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;

                                    // increment global byte pos
                                    specialStartPos[SPECIAL_STAT_BYTE_START] += bytes;

                                    // done
                                    bytes = 0;
                                }
                                // bytes fit with room to spare in this file
                                else if( remainingFileSize > bytes )
                                {
                                    // all the bytes to the file
                                    fos.write(buffer, buffStartPos, bytes);

                                    // increment our start
                                    specialStartPos[SPECIAL_STAT_SINGLE_FILE_BYTE_START] += bytes;

                                    // increment global byte pos
                                    specialStartPos[SPECIAL_STAT_BYTE_START] += bytes;

                                    // done
                                    bytes = 0;
                                }
                                // the bytes don't fit -- so write what does fit
                                else
                                {
                                    fos.write(buffer, buffStartPos, remainingFileSize);

                                    // increment to next file
                                    specialStartPos[SPECIAL_STAT_NTH_FILE_START]++;

                                    // reset
                                    specialStartPos[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;

                                    // increment global byte pos
                                    specialStartPos[SPECIAL_STAT_BYTE_START] += remainingFileSize;

                                    // subtract what we wrote
                                    bytes -= remainingFileSize;

                                    // increment buffer pos
                                    buffStartPos += remainingFileSize;
                                }

                                // maybe next secondary resource file
                                if( specialStartPos[SPECIAL_STAT_SINGLE_FILE_BYTE_START] == 0 && specialStartPos[SPECIAL_STAT_NTH_FILE_START] < GameLet.SPECIAL_RES_FILESIZE_ARRAY.length )
                                {
                                    fos.close();

                                    filename = GameLet.SPECIAL_RES_FILENAME_ARRAY[specialStartPos[SPECIAL_STAT_NTH_FILE_START]];
                                    m_specialCurrentFilename = filename;
                                    file = getSecondaryFile(filename);

                                    fos = new FileOutputStream(file, false);
                                }
                            }

                            // save to view in case of failure
                            view.m_bytesDownloaded = specialStartPos[SPECIAL_STAT_BYTE_START];
                        }
                        else
                        {
                            fos.write(buffer, 0, bytes);

                            // if we are downloading the main resource file then save its position every time we write
                            if( isMainResFile )
                            {
                                // The view's count grows with each write, so a later call resumes
                                // the main file from that offset.
                                ResFileDownloadView.instance.m_bytesDownloaded += bytes;
                            }
                        }
                    }
                    catch( IOException e )
                    {
                        // Only IOException from a write is caught here.
                        // ArrayIndexOutOfBoundsException from the split passes through to the
                        // outer handler.
                        writeFailed = true;
                        break;
                    }
                }

                // ====================================================
                // 2.5. Writing failed
                // ====================================================
                if( writeFailed )
                {
                    error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GluUtil.getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));

                    try
                    {
                        fos.close();
                        fos = null;

                        // keep what has been written so far
                        if( file.exists() && isMainResFile )
                        {
                            // The resume point for the main file is taken from the bytes actually
                            // on disk, not from the running counter.
                            ResFileDownloadView.instance.m_bytesDownloaded = (int) file.length();
                        }
                    }
                    catch( Exception ignore ) {}

                    // bail
                    throw new Exception();
                }
            }
            catch( ProtocolException e )
            {
                Debug.log("Connection failed, error: " + responseCode + "  " + e, e);
                error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
            }
            catch( IOException e )
            {
                Debug.log("Filename: " + file.getAbsolutePath(), e);
                error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
            }
            catch( ArrayIndexOutOfBoundsException e )
            {
                Debug.log("Logic error: " + e, e);

                if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
                {
                    throw new RuntimeException("Your special *.gpk resource pack is the wrong URL. (filesize larger than expected) Fix it in the properties file.");
                }
            }
            catch( Exception e )
            {
                // An error set before a bare throw is kept; only an unexplained exception gets the
                // unknown-reason text.
                if( error == null )
                {
                    Debug.log("Unknown download error.", e);
                    error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + e.toString() + ")";
                }
            }
            finally
            {
                if( fos != null )
                {
                    try
                    {
                        fos.close();
                    }
                    catch( Exception ignore ) {}
                }

                if( is != null )
                {
                    try
                    {
                        is.close();
                    }
                    catch( Exception ignore ) {}
                }

                if( huc != null )
                {
                    try
                    {
                        huc.disconnect();
                    }
                    catch( Exception ignore ) {}
                }
            }

            // ====================================================
            // 3. Mark status
            // ====================================================
            if( file.exists() )
            {
                // An empty target is removed; a non-empty one counts as a partial file for the
                // interrupted flag.
                if( file.length() == 0 )
                {
                    file.delete();
                }
                else
                {
                    // a partial file is left over
                    mainResFileInterrupted = true;
                }
            }

            // nothing has been downloaded: remove whatever is there
            if( view.m_bytesDownloaded == 0 && ( fileType == FILE_TYPE_MAIN_RESOURCE || fileType == FILE_TYPE_SPECIAL_RESOURCE ) )
            {
                // With no progress recorded, any target file is removed and the result does not
                // count as interrupted.
                mainResFileInterrupted = false;
                if( file.exists() )
                {
                    file.delete();
                }
            }

            // Success also requires the target to exist after cleanup. For special files this is
            // the file that was being written last.
            if( ! file.exists() && error == null )
            {
                error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
            }

            // ====================================================
            // 4. Save file state
            // ====================================================
            if( error != null )
            {
                // download failed
                if( fileType == FILE_TYPE_MAIN_RESOURCE )
                {
                    // if interrupted once, always interrupted
                    m_mainResFileInterrupted |= mainResFileInterrupted;
                    // The flag is OR'd in, so one interrupted attempt keeps it set until a later
                    // main download succeeds.
                    saveFile();
                }
                else if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
                {
                    // do nothing. special files will be validated on the next try.
                }

                result = error;
            }
            else
            {
                if( fileType == FILE_TYPE_MAIN_RESOURCE )
                {
                    // A completed main download clears the interrupted flag on disk.
                    m_mainResFileInterrupted = false;
                    saveFile();
                }
                else if( fileType == FILE_TYPE_SPECIAL_RESOURCE )
                {
                    // do nothing
                }
                else if( fileType == FILE_TYPE_DLC_RESOURCE )
                {
                    throw new RuntimeException("implement me!!!");
                }
            }
        }

        return result;
    }
}
