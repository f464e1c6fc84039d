/*
 * Runs the screen that checks, downloads, resumes, deletes and launches a game's resource file, as
 * a state machine drawn over a muted logo. onDraw drives it. Each frame it measures the elapsed
 * time and calls onTick. onTick ticks the widgets, reads the one-tick inputs gathered by
 * onTouchEvent and onKeyUp (clicked widget, back key, tap), and picks a next state. newState then
 * rebuilds the widget list for that state and starts its side effects: the checksum flags,
 * downloads through GluDownloadResMgr, and ad show or hide. Progress and results pass through
 * public fields shared with GluDownloadResMgr. The nested widgets read their parent and paints
 * from the static instance, so init must run before any widget is built.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Vector;

/**
 * One instance is expected: init stores it in the static instance field that every widget
 * constructor reads.
 */
public class ResFileDownloadView extends View
{
	/**
	 * Milliseconds the preparing screen stays up before the checksum; onTick counts it down only
	 * while the app is not paused.
	 */
	public final static int PREPARING_TIMER = 10000;
	
	/**
	 * State codes held in m_state and m_prevState; the code only compares them for equality, so
	 * their numeric order carries no meaning.
	 */
	public final static int ST_DELETE_MESSAGE		= 11;
	public final static int ST_DELETE_CONFIRM		= 10;
	public final static int ST_PLAY_DELETE_PROMPT	= 9;
	public final static int ST_DOWNLOAD_RESUME		= 7;
	public final static int ST_DOWNLOAD_RESTART_CONFIRM	= 8;
	public final static int ST_DOWNLOAD_ERROR		= 6;
	public final static int ST_PREPARING			= 5;
	public final static int ST_DOWNLOADING_SPECIAL	= 4;
	public final static int ST_DOWNLOADING			= 3;
	public final static int ST_DOWNLOAD_PROMPT		= 2;
	public final static int ST_CHECKSUM				= 1;
	public final static int ST_INIT					= 0;
	public final static int ST_INVALID				= -1;
	
	/**
	 * ST_SD_CARD_ERROR is entered when onTick's startup case has set m_sdErrorText; ST_PLAY starts
	 * the game once and ST_EXIT finishes the app.
	 */
	public final static int ST_SD_CARD_ERROR		= 100;
	public final static int ST_AIRMAIL				= 13;
	public final static int ST_READY_TO_PLAY		= 12;
	public final static int ST_PLAY					= 14;
	public final static int ST_EXIT					= 15;
	
	/**
	 * Ids compared against the clicked widget in onTick. WIDGET_ID_INVALID means nothing was
	 * clicked this tick, and WIDGET_ID_GENERIC matches no case, so such widgets never change
	 * state.
	 */
	public final static int WIDGET_ID_INVALID			= -2;
	public final static int WIDGET_ID_GENERIC			= -1;
	public final static int WIDGET_ID_DOWNLOAD_TO_DISK	= 0;
	public final static int WIDGET_ID_DOWNLOAD_TO_SDCARD= 1;
	public final static int WIDGET_ID_PLAY				= 2;
	public final static int WIDGET_ID_DELETE			= 3;
	public final static int WIDGET_ID_DELETE_YES		= 4;
	public final static int WIDGET_ID_DELETE_NO			= 5;
	public final static int WIDGET_ID_RETRY_YES			= 6;
	public final static int WIDGET_ID_RETRY_NO			= 7;
	public final static int WIDGET_ID_START_OVER_YES	= 8;
	public final static int WIDGET_ID_START_OVER_NO		= 9;
	public final static int WIDGET_ID_RESUME			= 10;
	public final static int WIDGET_ID_RESTART			= 11;
	/**
	 * WIDGET_ID_TOOLTIP is handled after the state switch in every state, by opening a dialog with
	 * the tooltip's title and text.
	 */
	public final static int WIDGET_ID_TOOLTIP			= 12;
	public final static int WIDGET_ID_READY_TO_PLAY_CUSTOM_POSITIVE	= 13;
	public final static int WIDGET_ID_READY_TO_PLAY_CUSTOM_NEGATIVE	= 14;
	public final static int WIDGET_ID_AIRMAIL_YES				= 15;
	public final static int WIDGET_ID_AIRMAIL_NO				= 16;
	public final static int WIDGET_ID_SD_PROMPT_OVERRIDE		= 17;
	public final static int WIDGET_ID_SD_PROMPT_RETRY			= 18;
	public final static int WIDGET_ID_SD_PROMPT_QUIT			= 19;
	
	/* singleton */
	public static ResFileDownloadView instance 			= null;
	
	/* widgets */
	public Vector<GluWidget> m_widgets					= new Vector<GluWidget>();
	/**
	 * Button or tooltip released over itself since the last tick. onWidgetClicked sets it and
	 * onTick clears it each time, so each click is acted on once.
	 */
	public GluWidget 		m_activeWidget				= null;
	
	/* business logic */
	public int				m_state						= ST_INVALID;
	/**
	 * State in force before the current one, copied by newState just before switching. ST_CHECKSUM
	 * and ST_DOWNLOAD_ERROR use it to tell a first launch (ST_INVALID) from a return after
	 * downloading.
	 */
	public int				m_prevState					= ST_INVALID;
	/**
	 * Set by onKeyUp for the back key and cleared at the end of each onTick, so it lasts one tick.
	 */
	public boolean			m_backPressed				= false;
	/**
	 * Set on any touch down and cleared each tick; only ST_DELETE_MESSAGE reads it, so any tap
	 * dismisses that screen.
	 */
	public boolean			m_pointerLatched			= false;
	
	/**
	 * Download outcome flags read by onTick's downloading case; newState clears all four before
	 * starting either kind of download.
	 */
	public boolean			m_downloadDone				= false;
	public boolean			m_downloadFailed			= false;
	/**
	 * True for phone memory and false for the SD card. init seeds it from where an existing file
	 * is found, so the resume prompt and resumed download use the same storage.
	 */
	public boolean			m_downloadToDisk			= false;
	public boolean			m_downloadCancelled			= false;
	/**
	 * Bytes shown as progress. newState seeds it with the existing file's size when resuming a
	 * main download, and with 0 otherwise.
	 */
	public int				m_bytesDownloaded			= 0;
	/**
	 * Final and temporary paths of the current download, chosen in newState from m_downloadToDisk.
	 */
	public String			m_downloadFilename			= null;
	public String			m_tempFilename				= null;
	
	/**
	 * checkResourceFile sets m_checksumInProgress while it runs and m_checksumDone at its end.
	 * onTick's ST_CHECKSUM case waits on m_checksumDone before branching on the two pass flags.
	 */
	public boolean			m_checksumInProgress		= false;
	public boolean			m_checksumPassed			= false;
	public boolean			m_specialCheckPassed		= false;
	public boolean			m_checksumDone				= false;
	/**
	 * Set true only when the main file passed its checksum at the SD card path.
	 */
	public boolean			m_usesAltSDCardPath			= false;
	
	/* graphics */
	public int				m_screenWidth;
	/**
	 * Both screen sizes come from init; every layout method sizes widgets from them.
	 */
	public int				m_screenHeight;
	/**
	 * Background drawn first every frame, scaled in onDraw to suit the orientation.
	 */
	public Drawable 		m_mutedLogoImg				= null;
	/**
	 * Paints shared by every widget of a kind; widgets keep references to these, so a change here
	 * affects all of them.
	 */
	public Paint			m_titlebarPaint				= null;
	public Paint			m_buttonPaint				= null;
	public Paint			m_textAreaPaint  			= null;
	public Paint			m_marqueePaint 				= null;
	/**
	 * m_checksumError is filled by checkResourceFile and may be prefixed to the download prompt or
	 * copied into m_downloadError, the text of the error screen.
	 */
	public String			m_checksumError				= null;
	public String			m_downloadError				= null;
	public String			m_deleteMessage				= null;
	/**
	 * Icon and tint filter for tooltips; GluTooltip.draw applies the filter for its own draw and
	 * removes it afterward.
	 */
	public Drawable			m_tooltipImg				= null;
	public LightingColorFilter	m_tooltipColorFilter	= null;
	
	/**
	 * Remaining preparing time in milliseconds; it can dip below zero by up to one tick before
	 * onTick leaves the state.
	 */
	public int				m_preparingTimer			= 0;
	
	public boolean	m_heightNeedsCorrection					= true;
	public int		m_annunciatorBarHeight					= 0;
	
	/**
	 * The droid_ constants are base sizes that calculateLayoutConstants rescales into the
	 * non-final fields; TOOLTIP_PADDING holds 20 until that runs.
	 */
	public final static int droid_FONT_SIZE 								= 24;
	public    static int FONT_SIZE 											= droid_FONT_SIZE;
	public final static int droid_MARGIN									= 6;
	public    static int MARGIN 											= droid_MARGIN;
	public final static int droid_TOOLTIP_PADDING 							= 39;
	public    static int TOOLTIP_PADDING 									= 20;
	
	/**
	 * Lets the ST_PLAY case call GameLet.startGame once, although onTick visits that state every
	 * frame.
	 */
	private boolean gameStarted = false;
	/**
	 * Message and button ids for the SD card prompt, chosen in onTick's startup case from the
	 * storage state and used when newState builds that prompt.
	 */
	private String m_sdErrorText = null;
	private int m_sdButtonPositive = WIDGET_ID_INVALID;
	private int m_sdButtonNegative = WIDGET_ID_INVALID;

	/**
	 * Time of the previous frame; onDraw passes the gap since then to onTick. Starting at
	 * construction makes the first gap count from view creation.
	 */
	public long m_lastTickTime						= System.currentTimeMillis();
		
	/**************************/
	/** constructor            */
	/**************************/
	public ResFileDownloadView(Context context)
	{
		// Construction only sets the view id; images, paints and sizes wait for init, which needs
		// the screen size.
		super(context);		
		
        /* view ID */
        setId(GluUtil.GLU_VIEW_ID_RES_DOWNLOAD_VIEW);
	}
	
	/**
	 * The sizes are static, so every init call overwrites them for all instances.
	 */
	private void calculateLayoutConstants()
	{
		FONT_SIZE		 	= GluUtil.scaleRelativeToDroid(droid_FONT_SIZE);
		MARGIN 				= GluUtil.scaleRelativeToDroid(droid_MARGIN);
		TOOLTIP_PADDING		= GluUtil.scaleRelativeToDroid(droid_TOOLTIP_PADDING);
	}
	
	/**
	 * init() - load images and set up
	 */
	public void init(int width, int height)
	{
		Debug.log("~~ init(" + width + ", " + height + ")");
		
		// Runs first so the paints below take the scaled font size.
		calculateLayoutConstants();
		
		// Published before any widget exists, because each widget constructor reads its parent and
		// paint through this static field.
		instance =  this;

		/** potential bug - if INTERRUPTED is set at this point, and the file is on the phone, we assume we want to keep going.  this is different than the case where we have no res file */ 
		if (GluDownloadResMgr.instance.m_mainResFileInterrupted);
		
		// Records where an existing file lives so a later resume targets the same storage. With no
		// file anywhere, a stale interrupted flag is cleared, so startup goes to the checksum
		// instead of offering a resume.
		if (resourceIsOnDisk())
		{
			m_downloadToDisk = true;
		}
		else if (resourceIsOnSDCard())
		{
			m_downloadToDisk = false;
		}
		else
		{
			GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
		}
    	m_screenWidth	= width;
    	m_screenHeight	= height;
    	
    	m_mutedLogoImg 	= GluUtil.getDrawable(R.drawable.glu_logo_muted);
    	m_tooltipImg	= GluUtil.getDrawable(R.drawable.gns_about);
    	m_tooltipColorFilter = new LightingColorFilter(0xFF000000, 0xFFFFF716);

    	m_titlebarPaint = new Paint();
    	// The titlebar text is left-aligned and fake-bold; the button and text-area paints center
    	// text, so their draw calls pass the horizontal middle as x.
    	m_titlebarPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
    	m_titlebarPaint.setColor(0xFFFFFFFF);
		m_titlebarPaint.setTextSize(FONT_SIZE);
		m_titlebarPaint.setTextAlign(Paint.Align.LEFT);
		m_titlebarPaint.setFilterBitmap(true);
		m_titlebarPaint.setAntiAlias(true);
		
    	m_buttonPaint = new Paint();
    	m_buttonPaint.setColor(0xFF000000);
		m_buttonPaint.setTextSize(FONT_SIZE);
		m_buttonPaint.setTextAlign(Paint.Align.CENTER);
		m_buttonPaint.setFilterBitmap(true);
		m_buttonPaint.setAntiAlias(true);

    	m_textAreaPaint = new Paint();
    	m_textAreaPaint.setColor(0xFFFFFFFF);
		m_textAreaPaint.setTextSize(FONT_SIZE);
		m_textAreaPaint.setTextAlign(Paint.Align.CENTER);
		m_textAreaPaint.setFilterBitmap(true);
		m_textAreaPaint.setAntiAlias(true);

    	// Left-aligned because the marquee draws from its left edge minus a scroll offset.
    	m_marqueePaint = new Paint();
    	m_marqueePaint.setColor(0xFFFFFFFF);
		m_marqueePaint.setTextSize(FONT_SIZE);
		m_marqueePaint.setTextAlign(Paint.Align.LEFT);
		m_marqueePaint.setFilterBitmap(true);
		m_marqueePaint.setAntiAlias(true);
		
		// Focus lets this view receive the key events that onKeyUp turns into m_backPressed.
		setFocusable(true);
	    setFocusableInTouchMode(true);		
	}
	
	/**
	 * create dlPrompt with the given cause prefix [Could be null]
	 * @param cause
	 */
	public void createDownloadPrompt(String cause)
	{
		String dlPromptMsg = (cause == null ? "" : (cause + "\n"));
		dlPromptMsg += GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT);
		
		throw new RuntimeException();
	}
	
	/**
	 * the file must exist and not be a directory.
	 * @return
	 */
	public boolean resourceIsOnDisk()
	{
		File f = new File(GluUtil.getDiskFilename());
		return ((f.exists()) && (!f.isDirectory()));
	}
	
	/**
	 * Same test as resourceIsOnDisk, for the primary SD card path: the path must exist and not be
	 * a directory.
	 */
	public boolean resourceIsOnSDCard()
	{
		File f = new File(GluUtil.getPrimaryResSDCardFilename());
		return ((f.exists()) && (!f.isDirectory()));
	}	
	
	/**
	 * deleteResFile() - delete the resource file, from disk or else from SD card
	 */
	public void deleteResFile()
	{
        // Removes one copy only: the SD card path is tried only when nothing exists at the disk
        // path. A failed delete is ignored.
        File f = new File(GluUtil.getDiskFilename());
        
        if (f.exists())
        {
        	f.delete();
        }
        else
        {
            f = new File(GluUtil.getPrimaryResSDCardFilename());
            
	        if (f.exists())
	        {
	        	f.delete();
	        }        
        }		
	}
	
	/**
	 * getResFileSize() - find the size of the resource file, whether on disk or SD card.  Returns 0 if no file exists
	 */
	public int getResFileSize()
	{
		// Same disk-then-SD order as deleteResFile, so a file in phone memory hides any SD card
		// copy.
		int fileLen = 0;
        File f = new File(GluUtil.getDiskFilename());
        
        if (f.exists())
        {
        	fileLen = (int)f.length();
        }
        else
        {
            f = new File(GluUtil.getPrimaryResSDCardFilename());
            
	        if (f.exists())
	        {
	        	fileLen = (int)f.length();
	        }        
        }
        
        return fileLen;
	}
	
	/**
	 * returns the number of bytes downloaded so far
	 * @param state
	 */
	private int getAllFilesBytesDownloaded(int state)
	{
		// Returns m_bytesDownloaded for every state.
		int retVal = m_bytesDownloaded;
		
		if (GluDownloadResMgr.instance.areThereSpecialFiles() && (state == ST_DOWNLOADING_SPECIAL))
		{
			/* special file bytes are not counted */
		}
		
		return retVal;
	}

	/**
	 * returns the total number of bytes of the special files
	 */
	private int getAllFilesBytesTotal()
	{
		// Only the special files' size is counted. Without special files the main resource file
		// is the download, and its size is counted.
		int retVal = 0;
		
		if (GluDownloadResMgr.instance.areThereSpecialFiles())
		{
			retVal += GluDownloadResMgr.instance.getSpecialFileSize();
		}
		else
		{
			retVal += (int)GameLet.RES_FILE_SIZE_TO_USE;
		}
		
		return retVal;
	}

	
	/**
	 * returns the name of the file being downloaded in the given state
	 * @param state
	 */
	private String getCurrentFilename(int state)
	{
		// ST_DOWNLOADING names the main resource file. Any other state names the manager's current
		// special file, or a placeholder string while none is set; newState clears it on entering
		// ST_DOWNLOADING_SPECIAL.
		return ((state == ST_DOWNLOADING) ? (GameLet.RESOURCE_FILENAME) : (GluDownloadResMgr.instance.m_specialCurrentFilename == null ? GluUtil.getString(R.string.IDS_SPECIAL_FILLER_FILENAME) : GluDownloadResMgr.instance.m_specialCurrentFilename));
	}

	/**
	 * Makes the WiFi warning once per view, so resumes and retries do not repeat it.
	 */
	private boolean m_showedWiFiPopup = false;

	private void showWiFiPopup()
	{
		// If this is the first time we're downloading, and we're not connected to WiFi, show a popup.
		if (!m_showedWiFiPopup && !GluUtil.isUserOnWiFi())
		{
			GluUtil.openModalDialog(GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_POPUP_TITLE),
					GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_WARNING),
					GluUtil.getString(R.string.IDS_OK));
			// Set only when the dialog was shown, so a user who starts on WiFi and later loses it
			// still gets one warning.
			m_showedWiFiPopup = true;
		}
	}
	
	/**
	 * main update function - 
	 */
	public void onTick(int elapseMS)
	{
		// Per-frame state machine called from onDraw. The clicked widget's id is read once, all
		// widgets tick, and the switch picks at most one next state from this tick's flags and
		// input; ST_INVALID means stay. Single-use inputs are cleared before newState runs, so a
		// click or back press never reaches the new screen.
		int newState = ST_INVALID, widgetID = WIDGET_ID_INVALID;

		// widgetID stays WIDGET_ID_INVALID when nothing was clicked, and that value matches no
		// case below.
		if (m_activeWidget != null)
		{
			widgetID = m_activeWidget.getID(); 
		}
		
		/* tick all widgets */
		if (m_widgets != null)
		{
			// Every widget ticks every frame, which drives the marquee scroll and the tooltip
			// pulse.
			for (int i = 0; i < m_widgets.size(); i++)
			{
				GluWidget ele = m_widgets.elementAt(i);
				
				if (ele != null)
				{
					ele.tick(elapseMS);
				}
			}
		}
		
		switch (m_state)
		{
			// Startup decision. The SD card test runs only when cleanupOldSDDir moved nothing, the
			// special files once passed, and no file is at the disk path. An SD message then wins,
			// then an interrupted download goes to resume, and otherwise the checksum runs.
			case ST_INVALID:
			case ST_INIT:
			{
				// If we can find files on the SD card, make sure they are in the new directory
				boolean sdFilesChanged = GluUtil.cleanupOldSDDir();

				// Cleared first so a retry from the SD card screen passes once the card is
				// readable again.
				m_sdErrorText = null;

				File f = new File(GluUtil.getDiskFilename());
				
				if (!sdFilesChanged)
				{
					if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce && !f.exists())
					{
						String mediaState = Environment.getExternalStorageState();
						
						Debug.log("SD storage state: "+ mediaState);
						// Shared and checking states can clear on their own, so they offer retry.
						// Removed, unmountable or unmounted cards offer override, which wipes the
						// files and starts over in ST_SD_CARD_ERROR.
						if (mediaState.equals(Environment.MEDIA_SHARED)) {
							m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_COMPUTER_ACCESSING), GluUtil.getString(R.string.app_name));
							m_sdButtonPositive = WIDGET_ID_SD_PROMPT_RETRY;
							m_sdButtonNegative = WIDGET_ID_SD_PROMPT_QUIT;
							
						} else if (mediaState.equals(Environment.MEDIA_CHECKING)) {
							m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_CHECKING), GluUtil.getString(R.string.app_name));
							m_sdButtonPositive = WIDGET_ID_SD_PROMPT_RETRY;
							m_sdButtonNegative = WIDGET_ID_SD_PROMPT_QUIT;
							
						} else if (mediaState.equals(Environment.MEDIA_REMOVED) || (mediaState.equals(Environment.MEDIA_BAD_REMOVAL))) {
							m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_NO_SD_CARD), GluUtil.getString(R.string.app_name));
							m_sdButtonPositive = WIDGET_ID_SD_PROMPT_OVERRIDE;
							m_sdButtonNegative = WIDGET_ID_SD_PROMPT_QUIT;
							
						} else if (mediaState.equals(Environment.MEDIA_NOFS) || (mediaState.equals(Environment.MEDIA_UNMOUNTABLE)) || (mediaState.equals(Environment.MEDIA_UNMOUNTED))) {
							m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_GENERIC_UNMOUNTED), GluUtil.getString(R.string.app_name));
							m_sdButtonPositive = WIDGET_ID_SD_PROMPT_OVERRIDE;
							m_sdButtonNegative = WIDGET_ID_SD_PROMPT_QUIT;							

						} else {
							// SD card is mounted but the resource file is not on it - warn the user
							File testFile = new File(GluUtil.getPrimaryResSDCardFilename());
							// With the file present on a mounted card no message is set, and
							// startup goes on to the checksum.
							if (!testFile.exists())
							{
								m_sdErrorText = String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_WRONG_SD_CARD), GluUtil.getString(R.string.app_name));
								m_sdButtonPositive = WIDGET_ID_SD_PROMPT_OVERRIDE;
								m_sdButtonNegative = WIDGET_ID_SD_PROMPT_QUIT;							
							}						
						}
					}
				}
				
				if (m_sdErrorText != null)
				{
					newState = ST_SD_CARD_ERROR;
				}
				else if (GluDownloadResMgr.instance.m_mainResFileInterrupted)
				{
					newState = ST_DOWNLOAD_RESUME;
				}
				else
				{
					newState = ST_CHECKSUM;
				}
				
				break;
			}
			// Acts once m_checksumDone is set. If both checks passed, a first launch with the file
			// in phone memory offers play or delete; every other case goes to ready to play. A
			// passed main file with failed special files resumes the special download. Otherwise a
			// first launch resumes or prompts depending on the special-file record, and a return
			// from downloading or preparing shows an error.
			case ST_CHECKSUM:
			{
				if (m_checksumDone)
				{
					if ((m_checksumPassed) && (m_specialCheckPassed))
					{
						if (m_prevState == ST_INVALID)
						{
							if (resourceIsOnDisk())
							{
								newState = ST_PLAY_DELETE_PROMPT;
							}
							else
							{
								newState = ST_READY_TO_PLAY;
							}
						}
						else
						{
							newState = ST_READY_TO_PLAY;
						}
					}
					else if ((m_checksumPassed) && (GluDownloadResMgr.instance.areThereSpecialFiles()))
					{
						newState = ST_DOWNLOAD_RESUME;
					}
					else
					{
						if (m_prevState == ST_INVALID)
						{
							// The manager fills the array; only the SPECIAL_STAT_BYTE_START slot
							// is read, and a value above 0 counts as a partial download on
							// storage.
							int[] offset = new int[GluDownloadResMgr.SPECIAL_STAT_ARRAY_SIZE];
							GluDownloadResMgr.instance.getSpecialStartPosition(offset);
							
							if (offset[GluDownloadResMgr.SPECIAL_STAT_BYTE_START] > 0)
							{
								newState = ST_DOWNLOAD_RESUME;
							}
							else
							{
								newState = ST_DOWNLOAD_PROMPT;
							}
							
							// Runs after the decision, so the record read above is the one from
							// before initialize.
							GluDownloadResMgr.instance.initialize();
						}
						else if ((m_prevState == ST_DOWNLOADING) || (m_prevState == ST_DOWNLOADING_SPECIAL) || (m_prevState == ST_PREPARING))
						{
							// With the main file passed, the error concerns the special files and
							// an existing download error is kept. Otherwise the checksum message,
							// or a could-not-save fallback, replaces it.
							if (m_checksumPassed)
							{	
								if (m_downloadError == null)
								{
									m_downloadError = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
								}
							}
							else
							{
								if (m_checksumError == null)
								{
									m_checksumError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
								}
								
								m_downloadError = m_checksumError;
							}
							
							newState = ST_DOWNLOAD_ERROR;
						}
					}
				}
				else
				{
					// The in-progress flag keeps a second check from starting while one runs.
					if (!m_checksumInProgress)
					{
						checkResourceFile();
					}
				}
				break;
			}
			// Back exits, and the two buttons pick storage. A passed main file means only the
			// special files are needed, so that download starts instead of the full one. The SD
			// option goes straight to the error screen when GluUtil.getResourceSDDir returns null.
			case ST_DOWNLOAD_PROMPT:
			{
				if (m_backPressed)
				{
					newState = ST_EXIT;
				}
				else if (widgetID == WIDGET_ID_DOWNLOAD_TO_DISK)
				{
					m_downloadToDisk = true;
					
					if (m_checksumPassed)
					{
						newState = ST_DOWNLOADING_SPECIAL;
					}
					else
					{
						newState = ST_DOWNLOADING;
					}
				}
				else if (widgetID == WIDGET_ID_DOWNLOAD_TO_SDCARD)
				{
					if (GluUtil.getResourceSDDir() == null)
					{
						m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
						newState = ST_DOWNLOAD_ERROR;
					}
					else 
					{
						if (m_checksumPassed)
						{
							newState = ST_DOWNLOADING_SPECIAL;
						}
						else
						{
							newState = ST_DOWNLOADING;
						}

						// Set before newState runs at the end of this tick, since newState picks
						// the download paths from it.
						m_downloadToDisk = false;
					}
				}
				break;
			}
			// Refreshes the progress text every tick, then acts on the download flags.
			case ST_DOWNLOADING:
			case ST_DOWNLOADING_SPECIAL:
			{				
				if (m_widgets.size() > 0)
				{
					// The text area is at index 0 once adjustTextLayoutForAd has removed the
					// titlebar, and at index 1 otherwise, so both slots are tried.
					GluWidget gta = m_widgets.elementAt(0);
					
					if (!(gta instanceof GluTextArea))
					{
						if (m_widgets.size() > 1)
						{
							gta = m_widgets.elementAt(1);
						}
					}
					
					if (gta instanceof GluTextArea)
					{
						String text = "";
						
						// After back, progress gives way to a please-wait message; the state holds
						// until done or failed is reported.
						if (m_downloadCancelled)
						{
							text = GluUtil.getString(R.string.IDS_PLEASE_WAIT);
						}
						else 
						{
							if ((m_state == ST_DOWNLOADING) && (!GluDownloadResMgr.instance.areThereSpecialFiles()))
							{
								// The total is the main resource file's size here. For example,
								// 512000 of 2048000 bytes shows 25%.
								text = GluUtil.getString(R.string.IDS_DOWNLOADING) + "\n" + ((int)((1.0f * getAllFilesBytesDownloaded(m_state)) / (1.0f * getAllFilesBytesTotal()) * 100.0f)) + "%"; 
							}
							else if ((m_state == ST_DOWNLOADING_SPECIAL) || (m_state == ST_DOWNLOADING))
							{
								text = GluUtil.getString(R.string.IDS_DOWNLOADING) + "\n" + ((int)((1.0f * getAllFilesBytesDownloaded(m_state)) / (1.0f * getAllFilesBytesTotal()) * 100.0f)) + "%"; 
							}
						}
						
						((GluTextArea)(gta)).setText(text);
					}
				}
				
				// Failure wins over completion. Completion of ST_DOWNLOADING is acted on only when
				// there are no special files.
				if (m_downloadFailed)
				{
					newState = ST_DOWNLOAD_ERROR;
				}
				else if ((m_downloadDone) && ((m_state != ST_DOWNLOADING) || (!GluDownloadResMgr.instance.areThereSpecialFiles())))
				{/* download finished: go on to preparing (with ads) or straight to the checksum */
					// With ads on, the preparing screen runs for PREPARING_TIMER first; both paths
					// end in ST_CHECKSUM, which decides what comes next.
					if (Settings.ADS_ENABLED)
					{
						newState = ST_PREPARING;
					}
					else
					{
						newState = ST_CHECKSUM;
					}
				}
				else if (m_backPressed)
				{
					// Back only raises the cancel flag; the state changes once a done or failed
					// flag arrives.
					m_downloadCancelled = true;
				}
				break;
			}
			case ST_PREPARING:
			{
				// The timer stands still while the app is paused. For example, 10000 ms at 16 ms
				// frames takes about 625 foreground ticks. Back here finishes the app at once
				// instead of going through ST_EXIT.
				if (m_preparingTimer <= 0)
				{
					newState = ST_CHECKSUM;
				}
				else if (!GluUtil.isAppPaused())
				{
					m_preparingTimer -= elapseMS;

					if (m_backPressed)
						GameLet.instance.finishApp();
				}
				
				break;
			}
			// Retry returns to where the failure began: the resume prompt for an interrupted main
			// download, the checksum after a special-file download, otherwise the download prompt.
			// m_prevState is the state left when the error screen opened.
			case ST_DOWNLOAD_ERROR:
			{
				if (m_backPressed)
				{
					newState = ST_EXIT;
				}
				else if (widgetID == WIDGET_ID_RETRY_YES)
				{
					if (GluDownloadResMgr.instance.m_mainResFileInterrupted)
					{
						newState = ST_DOWNLOAD_RESUME;
					}
     				else if (m_prevState == ST_DOWNLOADING_SPECIAL)
					{
						newState = ST_CHECKSUM;
					}
					else
					{
						newState = ST_DOWNLOAD_PROMPT;
					}
				}
				else if (widgetID == WIDGET_ID_RETRY_NO)
				{
					newState = ST_EXIT;
				}
				break;
			}
			// Resume checks the SD card again when the earlier download went there, and a missing
			// card becomes an error. The break skips the state choice below. A passed main file
			// resumes only the special files.
			case ST_DOWNLOAD_RESUME:
			{
				if (m_backPressed)
				{
					newState = ST_EXIT;
				}
				else if (widgetID == WIDGET_ID_RESUME)
				{
					if (!m_downloadToDisk)
					{
						if (GluUtil.getResourceSDDir() == null)
						{
							m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
							newState = ST_DOWNLOAD_ERROR;
							break;
						}
					}
				
					if (m_checksumPassed)
					{
						newState = ST_DOWNLOADING_SPECIAL;
					}
					else
					{
						newState = ST_DOWNLOADING;
					}
				}
				else if (widgetID == WIDGET_ID_RESTART)
				{
					newState = ST_DOWNLOAD_RESTART_CONFIRM;
				}
				break;
			}
			// Yes deletes the special files and the main file, clears the interrupted flag and
			// saves the manager's record before a fresh download prompt. Back or no returns to the
			// resume prompt.
			case ST_DOWNLOAD_RESTART_CONFIRM:
			{
				if (m_backPressed)
				{
					newState = ST_DOWNLOAD_RESUME;
				}
				else if (widgetID == WIDGET_ID_START_OVER_YES)
				{
					GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
					GluDownloadResMgr.instance.deleteSpecialFiles();
					deleteResFile();
					GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
					GluDownloadResMgr.instance.saveFile();
					newState = ST_DOWNLOAD_PROMPT;
				}
				else if (widgetID == WIDGET_ID_START_OVER_NO)
				{
					newState = ST_DOWNLOAD_RESUME;
				}
				break;
			}
			// Reached only on a first launch with the file in phone memory; delete goes through a
			// confirmation.
			case ST_PLAY_DELETE_PROMPT:
			{
				if (m_backPressed)
				{
					newState = ST_EXIT;
				}
				else if (widgetID == WIDGET_ID_PLAY)
				{
					newState = ST_READY_TO_PLAY;
				}
				else if (widgetID == WIDGET_ID_DELETE)
				{
					newState = ST_DELETE_CONFIRM;
				}
				break;
			}
			case ST_DELETE_CONFIRM:
			{
				if (m_backPressed)
				{
					newState = ST_PLAY_DELETE_PROMPT;
				}
				else if (widgetID == WIDGET_ID_DELETE_YES)
				{
					newState = ST_DELETE_MESSAGE;
				}
				else if (widgetID == WIDGET_ID_DELETE_NO)
				{
					newState = ST_PLAY_DELETE_PROMPT;
				}
				break;
			}
			// Any tap or back press leaves, and ST_EXIT finishes the app.
			case ST_DELETE_MESSAGE:
			{
				if (m_backPressed || m_pointerLatched)
				{
					newState = ST_EXIT;
				}
				break;
			}		
			case ST_READY_TO_PLAY:
			{
				if (m_backPressed)
				{
					newState = ST_EXIT;
				}
				else if (widgetID == WIDGET_ID_READY_TO_PLAY_CUSTOM_POSITIVE)
				{
					newState = ST_AIRMAIL;
				}
				else if (widgetID == WIDGET_ID_READY_TO_PLAY_CUSTOM_NEGATIVE)
				{
					newState = ST_EXIT;
				}
				break;
			}
			// Both answers and back lead to ST_PLAY; this switch does not record which one was
			// picked.
			case ST_AIRMAIL:
			{
				if (m_backPressed || widgetID == WIDGET_ID_AIRMAIL_NO)
				{
					newState = ST_PLAY;
				}
				else if (widgetID == WIDGET_ID_AIRMAIL_YES)
				{
					newState = ST_PLAY;
				}
				break;
			}
			// The game starts on the first tick in which this view's window has focus, and
			// gameStarted keeps it from starting twice.
			case ST_PLAY:
			{
				if (!gameStarted && hasWindowFocus())
				{
					gameStarted = true;
					GameLet.instance.startGame();
				}
				break;
			}
			// Override deletes every resource file and clears the interrupted flag; retry repeats
			// the startup test unchanged. Both return to ST_INIT.
			case ST_SD_CARD_ERROR:
			{
				if (widgetID == WIDGET_ID_SD_PROMPT_OVERRIDE)
				{
					GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
					GluDownloadResMgr.instance.deleteSpecialFiles();
					deleteResFile();
					GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
					GluDownloadResMgr.instance.saveFile();
					newState = ST_INIT;
				}
				else if (widgetID == WIDGET_ID_SD_PROMPT_RETRY)
				{
					newState = ST_INIT;
				}
				else if ((widgetID == WIDGET_ID_SD_PROMPT_QUIT) || m_backPressed)
				{
					newState = ST_EXIT;
				}
				break;
			}
			default:
			{
				Debug.log("onTick() unhandled state: " + newState);
				break;
			}
		}
		
		/* show tooltip popup */
		if (widgetID == WIDGET_ID_TOOLTIP)
		{
			GluUtil.openModalDialog(((GluTooltip)(m_activeWidget)).getTitle(), ((GluTooltip)(m_activeWidget)).getText(), GluUtil.getString(R.string.IDS_OK));
		}

		/** clear single use variables */
		m_pointerLatched = false;
		m_backPressed = false;
		m_activeWidget = null;

        // The view group's own tick runs every frame in every state.
        if (ResDownloadViewGroup.instance != null)
        {
            ResDownloadViewGroup.instance.tick(elapseMS);
        }
		
        // Called every tick; newState ignores ST_INVALID, so most ticks change nothing.
        newState(newState);
	}

	/**
	 * newState() - 
	 * @param state
	 */
	public void newState(int state)
	{
		// Builds the screen for a state and starts its side effects. Everything but a leading
		// titlebar is dropped, a titlebar is added when the list is empty, then the state's layout
		// and any tooltip are appended. m_state changes only at the end, so the switch still sees
		// the state being left. Cases that redirect call newState again and return, skipping the
		// outer call's bookkeeping.
		if (state != ST_INVALID)
		{
			Debug.log("newState=" + state);
			
			/* remove non-titlebar */
			if ((m_widgets.size() > 0) && (!(m_widgets.elementAt(0) instanceof GluTitlebar)))
			{
				m_widgets.removeAllElements();
			}
			
			/* init titlebar if necessary */
			if (m_widgets.size() == 0)
			{
				GluTitlebar gt = new GluTitlebar(GluUtil.getString(R.string.app_name));
				// The height argument is ignored; GluTitlebar.setBounds always uses its desired
				// height.
				gt.setBounds(0, 0, m_screenWidth, 0);
				m_widgets.addElement(gt);
			}
			else
			{
				// Keeps the titlebar and removes everything after it.
				while (m_widgets.size() > 1)
				{
					m_widgets.removeElementAt(1);
				}
			}
			
			switch(state)
			{
				// Marks the main file as passed and checked, so on the next tick onTick's
				// ST_CHECKSUM case branches on these flags without calling checkResourceFile. The
				// special files are then verified here.
				case ST_CHECKSUM:
				{
					m_checksumPassed = true;
					m_checksumDone = true;
					m_specialCheckPassed = false;
					
					if (!m_specialCheckPassed)
					{
						int[] offset = new int[GluDownloadResMgr.SPECIAL_STAT_ARRAY_SIZE];
						GluDownloadResMgr.instance.getSpecialStartPosition(offset);

						// A byte start above 0 is taken to mean a special-file record exists. Only
						// then is special-file integrity verified, and a failed check deletes the
						// files if they had once passed.
						if (offset[GluDownloadResMgr.SPECIAL_STAT_BYTE_START] > 0)
						{
							m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
							
							if (m_specialCheckPassed)
							{
								// Records the pass with the manager.
								GluDownloadResMgr.instance.setSecondaryFilesPassed(m_specialCheckPassed);
							}
							else if (!m_specialCheckPassed)
							{
								// A failed check deletes the special files only if they had passed
								// before; otherwise they are kept.
								if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce)
								{
									GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
									GluDownloadResMgr.instance.deleteSpecialFiles();
								}
							}	
						}
						else
						{
							// With no record, the prompt is shown at once. The nested call has
							// already set m_state to ST_DOWNLOAD_PROMPT, with m_prevState holding
							// the state before ST_CHECKSUM, so this call returns without its own
							// bookkeeping.
							newState(ST_DOWNLOAD_PROMPT);
							return;
						}
					}
					else
					{
					    int[] offset = new int[GluDownloadResMgr.SPECIAL_STAT_ARRAY_SIZE];
						GluDownloadResMgr.instance.getSpecialStartPosition(offset);
						
						if (offset[GluDownloadResMgr.SPECIAL_STAT_BYTE_START] <= 0) // no record
						{
							m_specialCheckPassed = false;
							
							if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce)
							{
								GluDownloadResMgr.instance.deleteSpecialFiles();
							}
							
							GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
						}						
					}
					
					break;
				}
				case ST_DOWNLOAD_PROMPT:
				{
					// m_state here still means the state being left (see the note at the
					// bookkeeping below). So the error is prepended when the checksum state is
					// left for the prompt.
					String dlPromptMsg = "";
					
					/* if a checksum error message exists and we come straight from the checksum state,
					   prepend the error message to the prompt message */
					if ((m_state == ST_CHECKSUM) && (m_checksumError != null))
					{
						dlPromptMsg = m_checksumError + "\n";
					}
					
					// The size shown is getAllFilesBytesTotal: the special files' size when any
					// exist, else the main file's. A passed main file always gets the wording that
					// mentions special files.
					if (m_checksumPassed)
					{
						dlPromptMsg += String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL), GluUtil.getKilobyteString(getAllFilesBytesTotal()));
					}
					else
					{
						dlPromptMsg += String.format(GluUtil.getString(GluDownloadResMgr.instance.areThereSpecialFiles() ? R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL : R.string.IDS_DOWNLOAD_PROMPT), GluUtil.getKilobyteString(getAllFilesBytesTotal()));
					}

					// The first button downloads to phone memory, the second to the SD card.
					createPromptLayout(dlPromptMsg, WIDGET_ID_DOWNLOAD_TO_DISK, GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY), WIDGET_ID_DOWNLOAD_TO_SDCARD, GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
					break;
				}
				case ST_DOWNLOADING:
				{
					/* show the wifi popup if we're not on wifi and if it's our first download */
					showWiFiPopup();
					
					// A resume starts the count from the file already on storage. For example,
					// 512000 of 2048000 bytes shows 25% at once.
					if (GluDownloadResMgr.instance.m_mainResFileInterrupted)
					{
						m_bytesDownloaded = getResFileSize();
					}
					else
					{
						m_bytesDownloaded = 0;
					}

					// The cast truncates, so 2046000 of 2048000 bytes (99.9%) shows 99% until
					// completion.
					String dlText = GluUtil.getString(R.string.IDS_DOWNLOADING) + "\n" + ((int)((1.0f * getAllFilesBytesDownloaded(m_state)) / (1.0f * getAllFilesBytesTotal()) * 100.0f)) + "%"; 

					if (GluDownloadResMgr.instance.areThereSpecialFiles())
					{
						dlText = GluUtil.getString(R.string.IDS_DOWNLOADING) + "\n" + ((int)((1.0f * getAllFilesBytesDownloaded(m_state)) / (1.0f * getAllFilesBytesTotal()) * 100.0f)) + "%"; 
					}
					
					createTextOnlyLayout(dlText);
					
					// Both the final and the temporary paths follow the storage chosen on the
					// prompt or kept from init.
					if (m_downloadToDisk)
					{
						m_downloadFilename = GluUtil.getDiskFilename();
						m_tempFilename = GluUtil.getTempDiskFilename();
					}
					else
					{
						m_downloadFilename = GluUtil.getPrimaryResSDCardFilename();
						m_tempFilename = GluUtil.getTempSDCardFilename();
					}
					
					// Results of an earlier attempt are cleared before the manager starts, so they
					// cannot end this one.
					m_downloadError = null;
					m_downloadDone = false;
					m_downloadFailed = false;
					m_downloadCancelled = false;
					
					// Hands off to the manager; onTick then checks m_downloadDone and
					// m_downloadFailed each frame.
					GluDownloadResMgr.instance.downloadResFile();
					
					break;
				}
				case ST_DOWNLOADING_SPECIAL:
				{
					/* show the wifi popup if we're not on wifi and if it's our first download */
					showWiFiPopup();
					
					// Cleared so the progress name shows the placeholder until the manager names a
					// file.
					GluDownloadResMgr.instance.m_specialCurrentFilename = null;
					
					String dlText = GluUtil.getString(R.string.IDS_DOWNLOADING) + "\n" + ((int)((1.0f * getAllFilesBytesDownloaded(m_state)) / (1.0f * getAllFilesBytesTotal()) * 100.0f)) + "%"; 
					
					createTextOnlyLayout(dlText);

					String toBeDeletedFilename = null;

					// The main file is kept in one place: the copy on the other storage is
					// deleted, then createDummyPrimaryResource is called for the chosen path.
					if (m_downloadToDisk)
					{
						m_downloadFilename = GluUtil.getDiskFilename();
						m_tempFilename = GluUtil.getTempDiskFilename();
						toBeDeletedFilename = GluUtil.getPrimaryResSDCardFilename();
					}
					else
					{
						m_downloadFilename = GluUtil.getPrimaryResSDCardFilename();
						m_tempFilename = GluUtil.getTempSDCardFilename();
						toBeDeletedFilename = GluUtil.getDiskFilename();
					}

					Debug.log("Download filename is: " + m_downloadFilename);
					
					File toBeDeletedFile = new File(toBeDeletedFilename);

					if (toBeDeletedFile.exists())
					{
						toBeDeletedFile.delete();
					}
					
					/* create a dummy primary resource file at the download location */
					GluDownloadResMgr.instance.createDummyPrimaryResource(m_downloadFilename);
					
					m_downloadError = null;
					m_downloadDone = false;
					m_downloadFailed = false;
					m_downloadCancelled = false;
					
					GluDownloadResMgr.instance.downloadSpecialResFile();
					break;
				}
				case ST_PREPARING:
				{
					// Restarts the full wait on each entry.
					m_preparingTimer = PREPARING_TIMER;
					createTextOnlyLayout(GluUtil.getString(R.string.IDS_PREPARING));
					break;
				}
				case ST_DOWNLOAD_ERROR:
				{
					// Shows m_downloadError as set on the way here, with retry and exit.
					createPromptLayout(m_downloadError, WIDGET_ID_RETRY_YES, GluUtil.getString(R.string.IDS_RETRY), WIDGET_ID_RETRY_NO, GluUtil.getString(R.string.IDS_EXIT));
					break;
				}
				case ST_DOWNLOAD_RESUME:
				{
					// Names the storage of the earlier download, kept in m_downloadToDisk.
					String downloadOption = m_downloadToDisk ? GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY) : GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
					
					createPromptLayout(String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_RESUME_PROMPT), downloadOption), WIDGET_ID_RESUME, GluUtil.getString(R.string.IDS_RESUME), WIDGET_ID_RESTART, GluUtil.getString(R.string.IDS_RESTART));
					break;
				}
				case ST_DOWNLOAD_RESTART_CONFIRM:
				{
					createPromptLayout(GluUtil.getString(R.string.IDS_RESTART_CONFIRM), WIDGET_ID_START_OVER_YES, GluUtil.getString(R.string.IDS_YES), WIDGET_ID_START_OVER_NO, GluUtil.getString(R.string.IDS_NO));
					break;
				}
				case ST_PLAY_DELETE_PROMPT:
				{
					createPromptLayout(GluUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT), WIDGET_ID_PLAY, GluUtil.getString(R.string.IDS_PLAY), WIDGET_ID_DELETE, GluUtil.getString(R.string.IDS_DELETE));
					break;
				}
				case ST_DELETE_CONFIRM:
				{
					createPromptLayout(String.format(GluUtil.getString(R.string.IDS_DELETE_CONFIRM), GluUtil.getKilobyteString(getAllFilesBytesTotal())), WIDGET_ID_DELETE_YES, GluUtil.getString(R.string.IDS_YES), WIDGET_ID_DELETE_NO, GluUtil.getString(R.string.IDS_NO));
					break;
				}
				case ST_DELETE_MESSAGE:
				{
					// Deletes the special files and only the phone-memory copy of the main file.
					// The message follows File.delete's result, so a missing file reports failure.
					GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
					GluDownloadResMgr.instance.deleteSpecialFiles();
					
					File f = new File(GluUtil.getDiskFilename());
					
					Debug.log("Deleting " + f.getAbsolutePath());
				
					if (f.delete())
					{
						m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_SUCCESS);
					}
					else
					{
						m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_FAILED);
					}

					createTextOnlyLayout(m_deleteMessage);

					break;
				}
				case ST_READY_TO_PLAY:
				{
					// Ready to play is passed through at once: the nested call builds ST_PLAY and
					// sets m_state, and returning skips this call's bookkeeping.
					newState(ST_PLAY);
					return;
				}
				case ST_AIRMAIL:
				{
					// The push prompt shows only when push is enabled and not yet set; otherwise
					// the screen goes straight to play the same way as ready to play.
					if(Settings.PUSH_ENABLED && !GluEmbeddedPush.hasPushBeenSet())
					{
						createPromptLayout(String.format(GluUtil.getString(R.string.IDS_AIRMAIL_PROMPT), 
								GluUtil.getString(R.string.app_name)), WIDGET_ID_AIRMAIL_YES, GluUtil.getString(R.string.IDS_YES),
								WIDGET_ID_AIRMAIL_NO, GluUtil.getString(R.string.IDS_NO));
					}
					else
					{
						newState(ST_PLAY);
						return;
					}
					break;
				}	
				case ST_PLAY:
				{
					// Only the titlebar is shown; onTick starts the game from this state.
					break;
				}
				case ST_EXIT:
				{
					// Finishes the app through GameLet, and the state is still recorded below.
					GameLet.instance.finishApp();
					break;
				}
				case ST_SD_CARD_ERROR:
				{
					// Labels come from getSDButtonText, so the ids chosen in onTick decide both
					// the text and the action.
					createPromptLayout(m_sdErrorText, m_sdButtonPositive, getSDButtonText(m_sdButtonPositive),
							m_sdButtonNegative, getSDButtonText(m_sdButtonNegative));
					break;
				}
				default:
				{
					Debug.log("newState() unhandled state: " + state);
				}
			}
			
			// Tooltips appear only on the download prompt and the downloading screens; platforms
			// below ANDROID_OS_2_0 get their own text.
			String toolTipStr = null;
			
			if (state == ST_DOWNLOAD_PROMPT)
			{
				if (GameLet.instance.m_platformVersionI < GluUtil.ANDROID_OS_2_0)
				{
					toolTipStr = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
				}
				else
				{
					toolTipStr = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
				}
			}
			else if (state == ST_DOWNLOADING || state == ST_DOWNLOADING_SPECIAL)
			{
				if (GameLet.instance.m_platformVersionI < GluUtil.ANDROID_OS_2_0)
				{
					toolTipStr = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
				}
				else
				{
					toolTipStr = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + GluUtil.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
				}
			}
			
			if (toolTipStr != null)
			{
				// On ad screens with ads on, the titlebar is removed, so the tooltip sits at the
				// top with half the vertical padding; elsewhere it sits below the titlebar. With
				// TOOLTIP_PADDING 20, y is 10 on an ad screen and titlebar height plus 20
				// otherwise.
				int tooltipY = isLargeAdState(state) && Settings.ADS_ENABLED ? 0 : GluTitlebar.getDesiredHeight();
				
				int xPaddingToUse = TOOLTIP_PADDING;
				int yPaddingToUse = tooltipY == 0 ? (TOOLTIP_PADDING >> 1) : TOOLTIP_PADDING;
				
				GluTooltip tooltip = new GluTooltip(toolTipStr);
				// Placed against the right edge by the icon's intrinsic size; the tooltip's
				// overreach factor widens the touch area around it.
				tooltip.setBounds(GluUtil.getScreenWidth() - m_tooltipImg.getIntrinsicWidth() - xPaddingToUse, tooltipY + yPaddingToUse, m_tooltipImg.getIntrinsicWidth(), m_tooltipImg.getIntrinsicHeight());
				m_widgets.addElement(tooltip);
			}
			
			// Recorded after the switch so each case could read the old state from m_state.
			m_prevState = m_state;
			m_state = state;
			
			// Ads show only while downloading or preparing, and the text layout is reworked after
			// showAd. ResDownloadViewGroup.instance must be set for both branches.
			if (isLargeAdState(m_state))
			{
				ResDownloadViewGroup.instance.showAd();
				adjustTextLayoutForAd();
			}
			else
			{
				ResDownloadViewGroup.instance.hideAd();
			}
		}
	}

	/**
	 * Maps an SD prompt id to its label; any other id gives the literal text "null".
	 */
	private String getSDButtonText(int id)
	{
		return id == WIDGET_ID_SD_PROMPT_OVERRIDE ? GluUtil.getString(R.string.IDS_SD_STARTUP_OVERRIDE) :
			(id == WIDGET_ID_SD_PROMPT_RETRY ? GluUtil.getString(R.string.IDS_SD_STARTUP_RETRY) :
				(id == WIDGET_ID_SD_PROMPT_QUIT ? GluUtil.getString(R.string.IDS_SD_STARTUP_QUIT) : 
					"null"));
	}

	/**
	 * Screens that show the large ad and lose the titlebar in adjustTextLayoutForAd.
	 */
	private boolean isLargeAdState(int state)
	{
		return  ((state == ST_DOWNLOADING) || (state == ST_PREPARING) || (state == ST_DOWNLOADING_SPECIAL));
	}
	
	/**
	 * Returns the first widget's m_dy, its last pixel row, or 0 when the list is empty.
	 */
	public int getUsableY()
	{
		/* leave room for titlebar */
		return (m_widgets.size() == 0 ? 0 : m_widgets.elementAt(0).m_dy);
	}
		
	/**
	 * createPromptLayout() - a text area above two buttons
	 * @param text
	 * @param buttonID1
	 * @param buttonName1
	 * @param buttonID2
	 * @param buttonName2
	 */
	public void createPromptLayout(String text, int buttonID1, String buttonName1, int buttonID2, String buttonName2)
	{
		// The text fills the top two thirds of the space below the titlebar, and two half-width
		// buttons share the bottom third. For example, height 800 and usableY 50 put the buttons
		// at 50 + 750*2/3 = 550.
		int usableY = getUsableY();
		int buttonStartY = usableY + (((m_screenHeight - usableY) * 2) / 3);
		int buttonWidth = m_screenWidth >> 1;

		GluTextArea gta = new GluTextArea(text);
		// MARGIN << 1 takes a margin off each side.
		gta.setBounds(MARGIN, usableY, m_screenWidth - (MARGIN << 1), buttonStartY - usableY);
		m_widgets.addElement(gta);
		
		GluButton gb = new GluButton(buttonName1, buttonID1);
		// The height of 0 is replaced by GluButton's desired height.
		gb.setBounds(MARGIN, buttonStartY, buttonWidth - (MARGIN << 1), 0);
		m_widgets.addElement(gb);
		
		gb = new GluButton(buttonName2, buttonID2);
		gb.setBounds(MARGIN + buttonWidth, buttonStartY, buttonWidth - (MARGIN << 1), 0);
		m_widgets.addElement(gb);
	}

	/**
	 * Same layout with three buttons in equal columns. With width 480 and MARGIN 6, the buttons
	 * start at x 6, 166 and 326, each 148 wide.
	 */
	public void createPromptLayout(String text, int buttonID1, String buttonName1, int buttonID2, String buttonName2, int buttonID3, String buttonName3)
	{
		int usableY = getUsableY();
		int buttonStartY = usableY + (((m_screenHeight - usableY) * 2) / 3);
		int buttonWidth = m_screenWidth / 3;

		GluTextArea gta = new GluTextArea(text);
		gta.setBounds(MARGIN, usableY, m_screenWidth - (MARGIN << 1), buttonStartY - usableY);
		m_widgets.addElement(gta);
		
		GluButton gb = new GluButton(buttonName1, buttonID1);
		gb.setBounds(MARGIN, buttonStartY, buttonWidth - (MARGIN << 1), 0);
		m_widgets.addElement(gb);
		
		gb = new GluButton(buttonName2, buttonID2);
		gb.setBounds(MARGIN + buttonWidth, buttonStartY, buttonWidth - (MARGIN << 1), 0);
		m_widgets.addElement(gb);
		
		gb = new GluButton(buttonName3, buttonID3);
		gb.setBounds((buttonWidth << 1) + MARGIN, buttonStartY, buttonWidth - (MARGIN << 1), 0);
		m_widgets.addElement(gb);
	}
	
	/**
	 * creates just a text area
	 * @param text
	 */
	public void createTextOnlyLayout(String text)
	{
		// The text area fills everything below the titlebar, and GluTextArea starts its text at
		// the vertical middle of that space.
		int usableY = getUsableY();
		GluTextArea gta = new GluTextArea(text);
		gta.setBounds(MARGIN, usableY, m_screenWidth - (MARGIN << 1), m_screenHeight - usableY);
		m_widgets.addElement(gta);
	}
	
	/**
	 * when the ad is shown, resize the text area, remove the titlebar and add a marquee above the ad
	 */
	public void adjustTextLayoutForAd()
	{
		// Acts only on a titlebar followed by a text area. After one run, index 1 holds the
		// marquee, so a second call changes nothing.
		if ((Settings.ADS_ENABLED) && (m_widgets.size() >= 2) && (m_widgets.elementAt(1) instanceof GluTextArea))
		{
			GluTextArea gta = (GluTextArea)m_widgets.elementAt(1);
			
			// In portrait the text fills everything above the ad; in landscape it is one font
			// height tall at the top.
			if (GluUtil.isPortraitMode())
			{
				gta.setBounds(0, 0, m_screenWidth, m_screenHeight - GluAds.getResDLAdViewHeight());
			}
			else
			{
				gta.setBounds(0, 0, m_screenWidth, FONT_SIZE);
			}
			
			int adHeight = GluAds.getResDLAdViewHeight();
			// Dropping index 0 removes the titlebar and moves the text area to index 0, which
			// onTick's downloading case allows for.
			m_widgets.removeElementAt(0);
			
			GluMarquee gm = new GluMarquee(GluUtil.getString(R.string.IDS_ADS_TAPPING_IS_SAFE));
			// The marquee sits one font height above the ad at the bottom of the screen.
			int y = GluUtil.getScreenHeight() - adHeight - FONT_SIZE;
			gm.setBounds(0, y, GluUtil.getScreenWidth(), y + FONT_SIZE);
			m_widgets.addElement(gm);
		}
	}
	
	/**
	 * only buttons and tooltips become the active widget
	 */
	public void onWidgetClicked(GluWidget widget)
	{
		// Other widget types are ignored, so only buttons and tooltips can drive a state change; a
		// later click in the same tick replaces an earlier one.
		if ((widget instanceof GluButton) || (widget instanceof GluTooltip))
		{
			m_activeWidget = widget;
		}
	}
	
	/** 
	 * base class of all widgets in this view
	 */
	public static abstract class GluWidget
	{
		public int			pointerX 					= 0;
		public int			pointerY 					= 0;
		/**
		 * Set on a press inside the widget and cleared on every release; a click counts only when
		 * the release is inside as well.
		 */
		public boolean		pointerActive 				= false;
		
		/** immediately set after setBounds() is called */
		public int			m_x 						= 0;
		public int			m_y							= 0;
		/**
		 * m_dx and m_dy are inclusive right and bottom pixel coordinates, not sizes: setBounds(10,
		 * 20, 100, 50) gives 109 and 69.
		 */
		public int			m_dx				 		= 0;
		public int			m_dy			 			= 0;
		
		/** useful for widgets that are tricky to hit correctly */
		public float		m_boundsOverreachFactor		= 1.0f;
		
		/** parent */
		public ResFileDownloadView 			m_parent	= null;
		
		/** widget ID */
		public int			m_widgetID 					= WIDGET_ID_GENERIC;
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluWidget(ResFileDownloadView parent, int widgetID)
		{
			m_parent = parent;
			m_widgetID = widgetID;
		}
		
		/**************************/
		/** draw                   */
		/**************************/
		public abstract void draw(Canvas g);

		/**************************/
		/** tick -                 */
		/**************************/
		public abstract void tick(int elapseMS);
		
		/**************************/
		/** pointerPressed         */
		/**************************/
		public void pointerPressed(int x, int y)
		{
			// A press only arms the widget; the click fires on release.
			pointerActive = true;
		}
		
		/**************************/
		/** pointerReleased        */
		/**************************/
		public void pointerReleased(int x, int y)
		{
			// A release over an armed widget reports the click to the parent view, and the widget
			// disarms either way.
			if (pointerActive)
				m_parent.onWidgetClicked(this);
			pointerActive = false;
		}		
		
		/****************************/
		/** pointerReleasedElsewhere */
		/****************************/
		public void pointerReleasedElsewhere()
		{
			// Disarms without a click, so sliding off a button before release cancels it.
			pointerActive = false;
		}
		
		/**************************/
		/** setBounds              */
		/**************************/
		public void setBounds(int x, int y, int w, int h)
		{
			m_x = x;
			m_y = y;
			m_dx = x + w - 1;
			m_dy = y + h - 1;
		}
		
		/* return true if x,y point is within bounds of this widget, widened by m_boundsOverreachFactor */
		public boolean containsCoords(int x, int y)
		{
			// The exact test is used for the default factor; the float path runs only when the
			// factor differs.
			if (m_boundsOverreachFactor == 1.0f)
			{
				return ((x >= m_x) && (x <= m_dx) && (y >= m_y) && (y <= m_dy));
			}
			else
			{
				// The span is scaled and halved, then the plain half span is subtracted to get the
				// extra reach on each side. A span of 25 at factor 2.0 gives (50>>1) - (25>>1) =
				// 13 pixels.
				int xOff = (((int)((float)(m_dx - m_x) * m_boundsOverreachFactor)) >> 1) - ((m_dx - m_x) >> 1);
				int yOff = (((int)((float)(m_dy - m_y) * m_boundsOverreachFactor)) >> 1) - ((m_dy - m_y) >> 1);
				
				return ((x >= (m_x - xOff)) && (x <= (m_dx + xOff)) && (y >= (m_y - yOff)) && (y <= (m_dy + yOff)));
			}
		}
		
		/** 
		 * 
		 * @return m_widgetID
		 */
		public int getID()
		{
			return m_widgetID;
		}
		
		/*******************/
		/** drawImage util */
		/*******************/
		public void drawImage(Canvas g, Drawable d, int x, int y)
		{
			drawImage(g, d, x, y, false);
		}
		
		public void drawImage(Canvas g, Drawable d, int x, int y, boolean right)
		{
			// With right set, x names the image's right edge and is moved left by the width minus
			// one.
			if (right) { x -= (d.getIntrinsicWidth() - 1); }
			// Bounds are inclusive of the last pixel, matching m_dx and m_dy.
			d.setBounds(x, y, x + d.getIntrinsicWidth() - 1, y + d.getIntrinsicHeight() - 1);
			d.draw(g);
		}
		
		public void drawImageScaled(Canvas g, Drawable d, int x, int y, float scaleFactor)
		{
			int imgW = d.getIntrinsicWidth();
			int imgH = d.getIntrinsicHeight();
			// Grows the image about its center by half the size gained. A 40-pixel image at 1.5
			// gives (60>>1) - (40>>1) = 10 pixels on each side.
			int xOff = (((int)((float)(imgW) * scaleFactor)) >> 1) - (imgW >> 1);
			int yOff = (((int)((float)(imgH) * scaleFactor)) >> 1) - (imgH >> 1);
					
			d.setBounds(x - xOff, y - yOff, x + imgW - 1 + xOff, y + imgH - 1 + yOff);
			d.draw(g);
		}
	}
	
	/**
	 * titlebar: tiled background image with a single line label, fixed height
	 */
	public static class GluTitlebar extends GluWidget
	{
		public Paint m_paint				 	= null;
		public String m_label 					= null;
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluTitlebar(String label)
		{
			// The titlebar takes its parent and paint from the view's static instance.
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			m_label = label;
			m_paint	= ResFileDownloadView.instance.m_titlebarPaint;
		}
		
		/**************************/
		/** setBounds              */
		/**************************/
		public void setBounds(int x, int y, int w, int h)
		{
			/* height is always the desired height */
			super.setBounds(x, y, w, getDesiredHeight());
		}
		
		/**************************/
		/** getDesiredWidth        */
		/**************************/
		public static int getDesiredWidth()
		{
			// Width of one titlebar tile; draw repeats it across the bar.
			return GluUtil.scaleRelativeToG1(32);
		}
		
		/**************************/
		/** getDesiredHeight       */
		/**************************/
		public static int getDesiredHeight()
		{
			// Fixed height that setBounds forces; tooltips below the titlebar are placed using it.
			return GluUtil.scaleRelativeToG1(38);
		}
				
		/**************************/
		/** tick                   */
		/**************************/
		public void tick(int elapseMS)
		{
		}
		
		/**************************/
		/** draw                   */
		/**************************/
		public void draw(Canvas g)
		{
			Drawable titlebarImg = GluUtil.getDrawable(R.drawable.titlebar); 
			
			int desiredHeight = getDesiredHeight();
			int desiredWidth = getDesiredWidth();
			
			/* tile titlebar image across the width */
			for (int x = m_x; x < m_dx; x += desiredWidth)
			{
				// Each tile is drawn at full width, so the last one can run past m_dx.
				titlebarImg.setBounds(x, m_y, x + desiredWidth, m_y + desiredHeight);
				titlebarImg.draw(g);
			}
			
			// The label starts 10 pixels in, with its baseline half a text size below the middle
			// row.
			g.drawText(m_label, m_x + 10, m_y + ((m_dy - m_y) / 2) + (m_paint.getTextSize() / 2), m_paint);
		}
	}

	/**************************************************************************/
	/***************************** GluButton  **********************************/
	/**************************************************************************/
	public static class GluButton extends GluWidget
	{
		/** must calculate in setBounds */
		public Vector<String> m_wrappedLabel 		= null;
		
		/**
		 * Mirrors the inclusive bounds for GluUtil.paintButton.
		 */
		public Rect m_rectBounds 		 		= new Rect();
		public String m_label 					= null;
		public Paint m_paint				 	= null;
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluButton(String label)
		{
			// Buttons from this constructor carry WIDGET_ID_GENERIC, which no state in onTick
			// reacts to.
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			m_label = label;
			m_paint	= ResFileDownloadView.instance.m_buttonPaint;
		}
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluButton(String label, int widgetID)
		{
			super(ResFileDownloadView.instance, widgetID);
			m_label = label;
			m_paint	= ResFileDownloadView.instance.m_buttonPaint;
		}
		
		/**************************/
		/** getDesiredHeight       */
		/**************************/
		public static int getDesiredHeight()
		{
			// Buttons always take this height; the prompt layouts pass 0 and rely on it.
			return GluUtil.scaleRelativeToG1(61);
		}
		
		/**************************/
		/** setBounds              */
		/**************************/
		public void setBounds(int x, int y, int w, int h)
		{
			/* height is always the desired height */
			super.setBounds(x, y, w, getDesiredHeight());
			
			m_rectBounds.left 		= m_x;
			m_rectBounds.top 		= m_y;
			m_rectBounds.right 		= m_dx;
			m_rectBounds.bottom 	= m_dy;			
			// The label is wrapped once, to the width given here; draw then picks the selected or
			// default filter from pointerActive.
			m_wrappedLabel = GluUtil.wrapText(m_label, w, m_paint);
		}
		
		/**************************/
		/** tick                   */
		/**************************/
		public void tick(int elapseMS)
		{
		}
		
		/**************************/
		/** draw                   */
		/**************************/
		public void draw(Canvas g)
		{
			/* draw background */
			GluUtil.paintButton(g, m_rectBounds, (pointerActive ? (GluUtil.CF_BUTTON_SELECTED) : GluUtil.CF_BUTTON_DEFAULT), m_wrappedLabel, m_paint);
		}		
	}
	
	/**************************************************************************/
	/***************************** GluTextArea  ********************************/
	/**************************************************************************/
	public static class GluTextArea extends GluWidget
	{
		/** must reflect the string variable however it may take up several lines */
		public Vector<String> m_wrappedText 		= null;
		
		/** variables to be set by user */
		public String m_text 					= null;
		public Paint m_paint				 	= null;
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluTextArea(String text)
		{
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			m_text = text;
			// Shares the view's text-area paint with every other text area.
			m_paint	= ResFileDownloadView.instance.m_textAreaPaint;
		}
		
		/**************************/
		/** setBounds              */
		/**************************/
		public void setBounds(int x, int y, int w, int h)
		{
			/* set outer bounds */
			super.setBounds(x, y, w, h);
			
			m_wrappedText = GluUtil.wrapText(m_text, w, m_paint);
		}
		
		/**************************/
		/** setText                */
		/**************************/
		public void setText(String text)
		{
			m_text = text;
			// Rewraps at m_dx - m_x, the width taken from the inclusive bounds.
			m_wrappedText = GluUtil.wrapText(m_text, m_dx - m_x, m_paint);
		}
		
		/**************************/
		/** tick                   */
		/**************************/
		public void tick(int elapseMS)
		{
		}
		
		/**************************/
		/** draw                   */
		/**************************/
		public void draw(Canvas g)
		{
			float h = m_paint.getTextSize();
			int numLines = m_wrappedText.size();
			// Lines start at the vertical middle and run downward. Three lines at size 24 with a
			// middle of 400 get baselines 412, 436 and 460.
			float startY = m_y + ((m_dy - m_y) / 2);
			
			for (int i = 0; i < numLines; i++)
			{
				// x is the horizontal middle because the paint is center-aligned.
				g.drawText(m_wrappedText.elementAt(i), m_x + ((m_dx - m_x) / 2), (i * h) + startY + (h / 2), m_paint);
			}
		}
	}
	
	/**************************************************************************/
	/***************************** GluMarquee  ********************************/
	/**************************************************************************/
	public static class GluMarquee extends GluWidget
	{
		/* defines */
		public static final int REPEAT_DELAY = 1000;
		
		/**
		 * Base speed and gap, scaled by the constructor into the non-final fields through
		 * GluUtil.scaleRelativeToG1.
		 */
		public final int g1_PIXELS_PER_SECOND 		= 30;
		public final int g1_PIXELS_BETWEEN_REPEAT	= 100;
		
		public int PIXELS_PER_SECOND 			= 0;
		public int PIXELS_BETWEEN_REPEAT 		= 0;
		
		/** internals */
		public String m_text 					= null;
		public int m_textWidth					= 0;
		/**
		 * Time left before scrolling starts; reset to REPEAT_DELAY after each full cycle.
		 */
		public int m_delayTimer 				= REPEAT_DELAY;
		public int m_offset 					= 0;
		public int m_cycleTimeElapsed 			= 0;
		
		public Paint m_paint				 	= null;
		/**
		 * Used when the text fits and does not scroll.
		 */
		public Paint m_paintNonMarquee			= null;
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluMarquee(String text)
		{
			super(ResFileDownloadView.instance, WIDGET_ID_GENERIC);
			
			setPixelsPerSecond(g1_PIXELS_PER_SECOND);
			setPixelsBetweenRepeat(g1_PIXELS_BETWEEN_REPEAT);
			
			m_paint					= ResFileDownloadView.instance.m_marqueePaint;
			m_paintNonMarquee		= ResFileDownloadView.instance.m_textAreaPaint;
			
			// The width is measured with the marquee paint, and draw uses it to decide whether to
			// scroll.
			setText(text);
		}
		
		/**************************/
		/** setText                */
		/**************************/
		public void setText(String text)
		{
			m_text 				= text;
			m_textWidth 		= (int)GluUtil.getStringWidth(text, m_paint);
		}

		/**************************/
		/** setPixelsPerSecond     */
		/**************************/
		public void setPixelsPerSecond(int g1_pps)
		{
			PIXELS_PER_SECOND		= GluUtil.scaleRelativeToG1(g1_pps);
		}
		
		/**************************/
		/** setPixelsBetweenRepeat */
		/**************************/
		public void setPixelsBetweenRepeat(int g1_pbr)
		{
			PIXELS_BETWEEN_REPEAT	= GluUtil.scaleRelativeToG1(g1_pbr);
		}
				
		/**************************/
		/** tick                   */
		/**************************/
		public void tick(int elapseMS)
		{
			// After the delay, the offset grows with scrolling time; it is computed before the
			// elapsed time is added, so it trails by one tick. At 30 pixels per second, 2000 ms of
			// scrolling gives offset 60. Once text plus gap has passed, the cycle resets and waits
			// again.
			m_delayTimer -= elapseMS;
			
			if (m_delayTimer <= 0)
			{
				m_offset = (m_cycleTimeElapsed * PIXELS_PER_SECOND) / 1000;
				
				m_cycleTimeElapsed += elapseMS;
				
				if (m_offset >= (m_textWidth + PIXELS_BETWEEN_REPEAT))
				{
					m_offset = 0;
					m_delayTimer = REPEAT_DELAY;
					m_cycleTimeElapsed = 0;
				}
			}
		}
		
		/**************************/
		/** draw                   */
		/**************************/
		public void draw(Canvas g)
		{
			// Scrolls only when the text is wider than the widget.
			boolean isMarquee = (m_textWidth > (m_dx - m_x));
			
			if (isMarquee)
			{
				float h = m_paint.getTextSize();
			
				g.save();
				// Clips to the widget's columns and draws two copies one text width plus gap
				// apart, so the second has reached the start when the offset resets.
				g.clipRect(m_x, 0, m_dx, GluUtil.getScreenHeight());
				g.drawText(m_text, m_x - m_offset, (float)m_y + (h / 2), m_paint);
				g.drawText(m_text, (m_x - m_offset) + m_textWidth + PIXELS_BETWEEN_REPEAT, (float)m_y + (h / 2), m_paint);
				g.restore();
			}
			else
			{
				float h = m_paintNonMarquee.getTextSize();
				// Non-scrolling text uses the centered text-area paint at half the widget's width.
				g.drawText(m_text, (m_dx - m_x) / 2, (float)m_y + (h / 2), m_paintNonMarquee);
			}
		}				
	}
	
	/**************************************************************************/
	/******************************** GluTooltip ******************************/
	/**************************************************************************/
	public static class GluTooltip extends GluWidget
	{
		/* handy define */
		private static final int FULL_TOOLTIP_PULSATE_TIME = 1000;
		
		/* internals */
		public String m_popupTitle 				= null;
		public String m_popupText 				= null;
		public int 	  m_elapsedTime 			= 0;
		/**
		 * Current pulse scale, written by tick and read by draw; hit testing uses
		 * m_boundsOverreachFactor instead.
		 */
		public float  m_scaleFactor 			= 1.0f;
		
		/**************************/
		/** constructor            */
		/**************************/
		public GluTooltip(String text)
		{
			super(ResFileDownloadView.instance, WIDGET_ID_TOOLTIP);
					
			m_popupTitle = GluUtil.getString(R.string.IDS_TOOLTIP_TITLE);
			m_popupText  = text;
			
			// Doubles the touch area around the small icon.
			m_boundsOverreachFactor = 2.0f;
		}
		
		/**************************/
		/** getTitle	           */
		/**************************/
		public String getTitle()
		{
			return m_popupTitle;
		}
		
		/**************************/
		/** getText   	           */
		/**************************/
		public String getText()
		{
			return m_popupText;
		}
		
		/**************************/
		/** tick   				  */
		/**************************/
		public void tick(int elapseMS)
		{
			// The pulse repeats every 1000 ms. The first half scales above 1 and the second below,
			// each peaking at its quarter point: 1 + 250/2000 = 1.125, then 0.875. At 100 ms the
			// scale is 1.05.
			m_elapsedTime += elapseMS;
			m_elapsedTime %= FULL_TOOLTIP_PULSATE_TIME;
			
			int elapsedTmp = m_elapsedTime;
			
			if (elapsedTmp < (FULL_TOOLTIP_PULSATE_TIME >> 1))
			{/* first half: grow */
				int duration = (FULL_TOOLTIP_PULSATE_TIME >> 1);
				
				if (elapsedTmp > (duration >> 1))
					elapsedTmp = duration - elapsedTmp;
					
				m_scaleFactor = (1.0f + ((float)elapsedTmp) / (float)(duration << 2));
			}
			else
			{/* second half: shrink */
				int duration = (FULL_TOOLTIP_PULSATE_TIME >> 1);
				elapsedTmp -= duration;
				
				if (elapsedTmp > (duration >> 1))
					elapsedTmp = duration - elapsedTmp;
				
				m_scaleFactor = (1.0f - ((float)elapsedTmp / (float)(duration << 2)));
			}
		}
		
		public static int getDesiredWH()
		{
			// Drawn size from a base of 26, apart from the intrinsic size used for the bounds.
			return GluUtil.scaleRelativeToG1(26);
		}
		
		/**************************/
		/** draw                   */
		/**************************/
		public void draw(Canvas g)
		{
			Drawable img = ResFileDownloadView.instance.m_tooltipImg;
			LightingColorFilter cf = ResFileDownloadView.instance.m_tooltipColorFilter;
			
			// The filter is set for this draw only and removed after, since the drawable is shared
			// through the view's instance.
			img.setColorFilter(cf);
			int imgW = getDesiredWH();
			int imgH = imgW;
			// Grows about the icon's center. 26 at 1.125 gives (29>>1) - 13 = 1 pixel on each
			// side.
			int xOff = (((int)((float)(imgW) * m_scaleFactor)) >> 1) - (imgW >> 1);
			int yOff = (((int)((float)(imgH) * m_scaleFactor)) >> 1) - (imgH >> 1);
					
			img.setBounds(m_x - xOff, m_y - yOff, m_x + imgW - 1 + xOff, m_y + imgH - 1 + yOff);
			img.draw(g);
			img.setColorFilter(null);
		}
	}

	/****************************************************************
	 * checkResourceFile() - check the integrity of the resource file
	 * 						 stored on the disk or SD card.  if no error
	 * 						 occurs set m_checksumPassed
	 *
	 ****************************************************************/
	public void checkResourceFile()
	{
		// Checks the phone-memory file, and the SD card file only when nothing is at the disk
		// path. A null result from GluUtil.performChecksum counts as a pass, and any other result
		// is kept as the error text.
		boolean checksumPassed = false;
		m_checksumError = null;
		File f;
		/* m_checksumInProgress set to false whenever this function exits */
		m_checksumInProgress = true;
		
		String path = GluUtil.getDiskFilename();
        f = new File(path);
        Debug.log("testing: " + path + "   exists=" + f.exists());
        
		if (f.exists())
		{
			m_checksumError = GluUtil.performChecksum(f);
			checksumPassed = (m_checksumError == null);
		}
		else
		{
			path = GluUtil.getPrimaryResSDCardFilename();
            f = new File(path);
            Debug.log("testing: " + path + "   exists=" + f.exists());
            
	        if (f.exists())
	        {
	        	m_checksumError = GluUtil.performChecksum(f);
	        	checksumPassed = (m_checksumError == null);
	        	
	        	if (checksumPassed)
	        	{
	        		m_usesAltSDCardPath = true;
	        	}
	        }
	        else
	        {
	        	checksumPassed = false;
	        }
		}
		
		/* if checksumming failed and the download was not interrupted, delete all resource files */
		if (m_checksumError != null)
		{
			// A failed checksum deletes all resource files unless a download was interrupted, in
			// which case they are kept for a resume. With no file at all, no error is set and
			// nothing is deleted.
			if (!GluDownloadResMgr.instance.m_mainResFileInterrupted)
			{
				GluDownloadResMgr.instance.deleteSpecialFiles();
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				deleteResFile();			
			}
		}
		
		m_checksumPassed = checksumPassed;
		// Special files are verified on every run, whatever the main result.
		m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
		
		// Set after both results so onTick's checksum case sees them complete.
		m_checksumDone = true;
		m_checksumInProgress = false;
	}

	/**************************/
	/** onTouchEvent           */
	/**************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{        
		// Every widget under the point gets the event, so overlapping widgets all react.
		int x = (int) event.getX();
        int y = (int) event.getY();
        
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Latches a tap for the delete message screen, whether or not a widget was hit.
                m_pointerLatched = true;
            	
                for (int i = 0; i < m_widgets.size(); i++)
                {
                	if (m_widgets.elementAt(i).containsCoords(x, y))
                	{
                		m_widgets.elementAt(i).pointerPressed(x, y);
                	}
                }
                break;
            case MotionEvent.ACTION_UP:
                // Widgets under the release point get the release, and all others are disarmed.
                for (int i = 0; i < m_widgets.size(); i++)
                {
                	if (m_widgets.elementAt(i).containsCoords(x, y))
                	{
                		m_widgets.elementAt(i).pointerReleased(x, y);
                	}
                	else
                	{
                		m_widgets.elementAt(i).pointerReleasedElsewhere();
                	}
                }
            	break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_MOVE:
            	break;
        }
        // Consumes every touch event; move and cancel are taken without any action.
        return true;
	}
	
	/****************/
	/** onKeyDown   */
	/****************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	Debug.log("ResFileDownloadView.onKeyDown(" + keyCode + ")");
		// Key down is consumed with no action; the back key is handled on key up.
		return true;
	}	

	
	/**************/
	/** onKeyUp   */
	/**************/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Debug.log("ResFileDownloadView.onKeyUp(" + keyCode + ")");
		
		// Only back is used, and it takes effect on the next tick. Every key is consumed, so the
		// system's own back action does not run from this view.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_backPressed = true;
		}
		return true;
	}	
	
	/**************************/
	/** onDraw                 */
	/**************************/
	@Override
	public void onDraw(Canvas g) 
	{
		long curTime = System.currentTimeMillis();
		// Logic ticks before drawing, so a state change shows its new widgets in this same frame.
		onTick((int)(curTime - m_lastTickTime));
		m_lastTickTime = curTime;
		
		// In portrait the logo spans the width at its aspect ratio, centered vertically. In
		// landscape its height is the screen height minus 60, with the width following: a 400x200
		// image on a 480-high screen becomes 840x420, centered.
		if (m_screenHeight > m_screenWidth)
		{
			int imgW = m_screenWidth;
			int imgH = (m_screenWidth * m_mutedLogoImg.getIntrinsicHeight()) / m_mutedLogoImg.getIntrinsicWidth();
	
			int imgY = (m_screenHeight - imgH) >> 1;
			m_mutedLogoImg.setBounds(0, imgY, imgW, imgY + imgH);
		}
		else
		{
			int imgH = m_screenHeight - 60;
			int imgW = (imgH * m_mutedLogoImg.getIntrinsicWidth()) / m_mutedLogoImg.getIntrinsicHeight();
			
			int imgX = (m_screenWidth - imgW) >> 1;
			int imgY = (m_screenHeight - imgH) >> 1;
			m_mutedLogoImg.setBounds(imgX, imgY, imgX + imgW, imgY + imgH);
		}
		
		/* draw background */
		m_mutedLogoImg.draw(g);
		
		/* draw widgets */
		for (int i = 0; i < m_widgets.size(); i++)
		{
	   		// Drawn in list order, so later widgets such as the tooltip and the marquee sit on
	   		// top.
	   		m_widgets.elementAt(i).draw(g);
		}
		
		// Always schedules the next frame, at 100 ms while GluDownloadResMgr has a download thread
		// and 10 ms otherwise, which keeps onTick running continuously.
		if (GluDownloadResMgr.instance.m_downloadThread != null)
		{
			postInvalidateDelayed(100);
		}
		else
		{
			postInvalidateDelayed(10);
		}
	}
}
