/*
 * Builds the full-screen navigation dialog as a vertical LinearLayout: a title bar on top, a main
 * content view in the middle and a tab strip at the bottom. Native code drives it through the
 * static gnsEvent dispatcher, which routes integer event codes either to the single GlobalNav held
 * in instance or to GNSWidgetCollection. The constructor loads images, scales G1-based sizes to
 * the screen and fills the per-page labels and icons, and init must then run before setTab,
 * because init creates m_mainView. Tabs are handled by position: setVisibleTabs packs the valid
 * page ids into m_tabIds, selection and touch work on indexes into that array, and
 * getCurrentTabURL and getCurrentTabString map the selected position back to a page id.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Vector;

public class GlobalNav extends LinearLayout
{

    /**
     * Event codes accepted by gnsEvent; arg, arrayByte and arrayChar mean different things for
     * each code.
     */
    public static final int GNS_EVENT_START = 1;
    public static final int GNS_EVENT_STOP = 2;
    public static final int GNS_EVENT_SET_VALID_TABS = 3;
    public static final int GNS_EVENT_SET_DEFAULT_TAB = 4;
	public static final int GNS_EVENT_SET_ABOUT_TEXT = 5;
    public static final int GNS_EVENT_SET_APP_ID = 6;
	public static final int GNS_EVENT_SET_LOCALE = 7;
	public static final int GNS_EVENT_IS_VISIBLE = 8;
	public static final int GNS_EVENT_ADD_SELECTOR = 9;
	public static final int GNS_EVENT_ADD_SLIDER = 10;
	public static final int GNS_EVENT_ADD_BUTTON = 11;
	public static final int GNS_EVENT_ADD_SWITCH = 12;
	public static final int GNS_EVENT_SELECTOR_ADD_OPTION = 13;
	public static final int GNS_EVENT_SELECTOR_SET_DEFAULT_OPTION = 14;
	public static final int GNS_EVENT_BUTTON_ADD_TEXT = 15;
    public static final int GNS_CALLBACK_ID_FINISHED = 256;

    public static final int GLU_COLOR = 0xFFF6AF22;
    public static final String URL_NEWS_REQUEST_FORMAT = "gnav/content/updates/%s/%s";
    public static final String ERROR_STRING_SCAN_MASK = "{\"blog\":%d, \"game\":%d}";
    public static final String NEWS_STRING_SCAN_MASK = "{\"blog\":%d, \"game\":%d}";
    public static final String REDIRECT_TO_APPSTORE_SCAN_MASK = "http://store.gamenet.example/gcs/android/android.jsp?t=%s&src=";
    public static final int GNS_DEFAULT_NEWS_INTERVAL = 62;
    
    public static final String URL_SERVER = "http://apps.gamenet.example/";
    public static final String URL_HIGHSCORE = "gnav/highscore/?uid=%s&sk=%s";
    public static final String URL_BLOG = "gnav/content/blog/";
    public static final String URL_GAMES = "gnav/content/game/";
    public static final String URL_FEEDBACK = "gnav/feedback/";
    
    /**
     * Filled in by getCurrentTabURL with the app id and then the device id, and appended after a
     * "?", so the query string starts with "?&src=".
     */
    public static final String REQUIRED_PARAMETER = "&src=%s&p=android&n=facebook&l=en_US&mobid=%s";
    
    /**
     * Page ids index GNS_TAB_IMAGES, GNS_TAB_STRINGS and the boolean array given to
     * setVisibleTabs; GNS_PAGE_ID_LAST is the page count (5), not a page.
     */
    public static final int GNS_PAGE_ID_SETTINGS = 0;
    public static final int GNS_PAGE_ID_HIGHSCORE = 1;
    public static final int GNS_PAGE_ID_BLOG = 2;
    public static final int GNS_PAGE_ID_GAMES = 3;
    public static final int GNS_PAGE_ID_FEEDBACK = 4;
    public static final int GNS_PAGE_ID_LAST = 5;

    /**
     * Slots of GNS_IMAGES, filled by createGNSImages; GNS_IMAGE_COUNT sizes that array.
     */
    public static final int GNS_IMAGE_ABOUT = 0;
    public static final int GNS_IMAGE_GAME_BUTTON = 1;
    public static final int GNS_IMAGE_BLOG = 2;
    public static final int GNS_IMAGE_BUTTON_BG = 3;
    public static final int GNS_IMAGE_FEEDBACK = 4;
    public static final int GNS_IMAGE_GAMES = 5;
    public static final int GNS_IMAGE_HIGHSCORE = 6;
    public static final int GNS_IMAGE_SETTINGS = 7;
    public static final int GNS_IMAGE_SETTINGS_BG = 8;
    public static final int GNS_IMAGE_COUNT = 9;
    
    public static final int VIEW_COLOR = 0xFFFFFFFF;
    public static final int PADDING = 4;
    
    // These sizes are based on G1 and get scaled to the device.
    private static final int g1_SETTINGS_SOUND_SWITCH_WIDTH = 60;
    private static final int g1_SETTINGS_SOUND_SWITCH_HEIGHT = 40;
    private static final int g1_SWITCH_CELL_HEIGHT = 25;
    private static final int g1_SWITCH_CELL_LEFT_OFFSET = 8;
    private static final int g1_SWITCH_CELL_TOP_OFFSET = 12;
    private static final int g1_SETTINGS_MUSIC_SLIDER_HEIGHT = 40;
    private static final int g1_SETTINGS_MUSIC_SLIDER_WIDTH = 150;
    private static final int g1_SETTINGS_CELL_HEIGHT = 50;
    private static final int g1_ABOUT_CELL_HEIGHT = 100;
    private static final int g1_BUTTON_CELL_LEFT_OFFSET = 30;
    private static final int g1_BUTTON_CELL_TOP_OFFSET = 5;
    private static final int g1_BUTTON_CELL_BUTTON_HEIGHT = 40;
    private static final int g1_TITLE_HEIGHT = 50;
    private static final int g1_TAB_HEIGHT = 55;

    /**
     * Public static working sizes start at the G1 values and are overwritten by
     * scaleLayoutConstants each time a GlobalNav is built, so every view that reads them sees the
     * scaled numbers.
     */
    public static int SETTINGS_SOUND_SWITCH_WIDTH = g1_SETTINGS_SOUND_SWITCH_WIDTH;
    public static int SETTINGS_SOUND_SWITCH_HEIGHT = g1_SETTINGS_SOUND_SWITCH_HEIGHT;
    public static int SWITCH_CELL_HEIGHT = g1_SWITCH_CELL_HEIGHT;
    public static int SWITCH_CELL_LEFT_OFFSET = g1_SWITCH_CELL_LEFT_OFFSET;
    public static int SWITCH_CELL_TOP_OFFSET = g1_SWITCH_CELL_TOP_OFFSET;
    public static int SETTINGS_MUSIC_SLIDER_HEIGHT = g1_SETTINGS_MUSIC_SLIDER_HEIGHT;
    public static int SETTINGS_MUSIC_SLIDER_WIDTH = g1_SETTINGS_MUSIC_SLIDER_WIDTH;
    public static int SETTINGS_CELL_HEIGHT = g1_SETTINGS_CELL_HEIGHT;
    public static int ABOUT_CELL_HEIGHT = g1_ABOUT_CELL_HEIGHT;
    public static int BUTTON_CELL_LEFT_OFFSET = g1_BUTTON_CELL_LEFT_OFFSET;
    public static int BUTTON_CELL_TOP_OFFSET = g1_BUTTON_CELL_TOP_OFFSET;
    public static int BUTTON_CELL_BUTTON_HEIGHT = g1_BUTTON_CELL_BUTTON_HEIGHT;
    public static int TITLE_HEIGHT = g1_TITLE_HEIGHT;
    public static int TAB_HEIGHT = g1_TAB_HEIGHT;
    /**
     * Defaults only; scaleLayoutConstants replaces both with the screen size, so the dialog fills
     * the screen.
     */
    public static int DIALOG_HEIGHT = 448;
    public static int DIALOG_WIDTH = 288;
    
    /**
     * Four-stop gradients handed to GluUtil.drawGradientRect; the active tab stops are lighter
     * than the normal ones so the selected tab stands out.
     */
    public static final int[] TITLE_GRADIENT_COLORS = new int[] {0xff404040, 0xff303030, 0xff282828, 0xff181818};
    public static final int[] TAB_GRADIENT_NORMAL = new int[] {0xff606060, 0xff505050, 0xff484848, 0xff383838};
    public static final int[] TAB_GRADIENT_ACTIVE = new int[] {0xff808080, 0xff707070, 0xff686868, 0xff585858};
    public static final int[] TAB_GRADIENT_PRESSED = new int[] {0xffffba40, 0xffefaa3c, 0xffe7a334, 0xffd79330};
    
    public LinearLayout.LayoutParams DIALOG_PARAMS = null;
    
    public LinearLayout m_layout = null;
    public GlobalNavTabView m_tabView = null;
    public GlobalNavMainView m_mainView = null;
    public GlobalNavTitleView m_titleView = null;
    
    /**
     * Set by the constructor, so the most recently built GlobalNav receives every gnsEvent call
     * and is what the inner views reach through instance.
     */
    public static GlobalNav instance = null;
    
    public int m_viewHeight = 1;
    
    public boolean m_isInit = false;
    
    /**
     * GNS_TAB_IMAGES and GNS_TAB_STRINGS are indexed by page id, not by tab position; reach them
     * through m_tabIds.
     */
    public Drawable[] GNS_IMAGES = new Drawable[GNS_IMAGE_COUNT];
    public Drawable[] GNS_TAB_IMAGES = new Drawable[GNS_PAGE_ID_LAST];
    public String[] GNS_TAB_STRINGS = new String[GNS_PAGE_ID_LAST];
    
    public String m_appID = null;
    
    public File m_aboutFile = null;
    /**
     * Set to true on every setTab call.
     */
    public boolean m_destroyHistory = false;
    
    /**
     * Upsell link from the native properties; when null the title bar draws no upsell button and a
     * tap on its left side does nothing.
     */
    public String m_pushLink = null;
    
    /**
     * Returns the widget handle from GNSWidgetCollection for the ADD_* events and 0 for every
     * other code. Every branch except START, STOP and the widget events dereferences instance, so
     * a GlobalNav must exist first, and SET_DEFAULT_TAB goes through setTab, which also needs init
     * to have created the main view.
     */
    public static int gnsEvent(int event, int arg, byte[] arrayByte, char[] arrayChar) {
    	if (event == GNS_EVENT_START) {
    		// When the nav is disabled in Settings, START opens the more-games flow instead of the
    		// dialog.
    		if (Settings.GLOBALNAV_DISABLED) {
    			GameLet.instance.moreGamesLaunch();
    		} else {
    			GameLet.instance.openGNSDialog();
    		}
    	} else if (event == GNS_EVENT_STOP) {
    		GameLet.instance.closeGNSDialog();
    	} else if (event == GNS_EVENT_SET_VALID_TABS) {
    		// The games tab is always hidden.
        	arrayByte[GNS_PAGE_ID_GAMES] = 0;
        	
    		// arrayByte is indexed by page id and needs at least GNS_PAGE_ID_GAMES + 1 entries;
    		// the games entry is cleared in the caller's own array before the conversion.
    		instance.setValidTabs(GluUtil.byteArrayToBooleanArray(arrayByte));
    	} else if (event == GNS_EVENT_SET_DEFAULT_TAB) {
    		// arg is a page id. Example: valid pages settings, blog and feedback give m_tabIds {0,
    		// 2, 4}, so arg 4 matches at i = 2 and setTab(2) runs. A request for the games page
    		// becomes settings first. If the id is not found, or m_tabIds is null, the page id is
    		// passed on unchanged and used as a position.
    		int tabID = arg;
    		if (tabID == GNS_PAGE_ID_GAMES) {
    			tabID =  GNS_PAGE_ID_SETTINGS;
    		}
    		// setTab takes the tab's position among the valid tabs, not its page id.
    		for (int i = 0; instance.m_tabView.m_tabIds != null && i < instance.m_tabView.m_tabIds.length; i++) {
    			if (instance.m_tabView.m_tabIds[i] == tabID) {
    				tabID = i;
    				break;
    			}
    		}
    		instance.setTab(tabID);
    	} else if (event == GNS_EVENT_SET_ABOUT_TEXT) {
    		// The whole char array becomes the text, so any trailing characters the caller leaves
    		// in it are kept.
    		instance.setAboutText(new String(arrayChar));
    	} else if (event == GNS_EVENT_SET_APP_ID) {
    		// new String(byte[]) decodes with the platform default charset.
    		instance.setAppID(new String(arrayByte));
    	} else if (event == GNS_EVENT_SET_LOCALE) {
    	} else if (event == GNS_EVENT_IS_VISIBLE) {
    	} else if (event == GNS_EVENT_ADD_SELECTOR) {
    		return GNSWidgetCollection.instance.createSelectorWidget(new String(arrayChar));
    	} else if (event == GNS_EVENT_ADD_SLIDER) {
    		return GNSWidgetCollection.instance.createSliderWidget(new String(arrayChar),arg);
    	} else if (event == GNS_EVENT_ADD_BUTTON) {
    		return GNSWidgetCollection.instance.createButtonWidget(new String(arrayChar));
    	} else if (event == GNS_EVENT_ADD_SWITCH) {
    		// An arg of 1 means the switch starts on; any other value means off.
    		return GNSWidgetCollection.instance.createSwitchWidget(new String(arrayChar),(arg == 1));
    	} else if (event == GNS_EVENT_SELECTOR_ADD_OPTION) {
    		GNSWidgetCollection.instance.addSelectorOption(arg,new String(arrayChar));
    	} else if (event == GNS_EVENT_SELECTOR_SET_DEFAULT_OPTION) {
    		GNSWidgetCollection.instance.setSelectorDefaultOption(arg);
    	} else if (event == GNS_EVENT_BUTTON_ADD_TEXT) {
    		GNSWidgetCollection.instance.doButtonAddText(arg, new String(arrayChar));
    	}
    	// SET_LOCALE, IS_VISIBLE and unknown codes fall through to here and do nothing.
    	return 0;
    }
    
    /**
     * Images must load before fillTabArrays, which copies GNS_IMAGES entries into the tab arrays.
     * The title and tab views made here let SET_VALID_TABS work before init; init later builds new
     * ones of each.
     */
    public GlobalNav() {
        super(GameLet.instance); 
        setId(GluUtil.GLU_VIEW_ID_GLOBALNAV_OVERALL_VIEW);
        instance = this;
        // A value that is only whitespace is cleared just below, so m_pushLink is either null or a
        // non-blank string.
        m_pushLink = GameLet.instance.m_nativeProperties.get("Glu-Upsell-URL");
        // Treat a blank upsell URL as absent.
        if (m_pushLink != null && m_pushLink.trim().equals("")) {
        	m_pushLink = null;
        }
        createGNSImages();
        scaleLayoutConstants();
        // The label and icon of the settings page depend on GNSWidgetCollection at construction
        // time, so the widget collection should exist by then.
        fillTabArrays();
        
        m_titleView = new GlobalNavTitleView();
        m_tabView = new GlobalNavTabView();
    }
    
    /**
     * The GAME_BUTTON slot holds the app icon, which the title view paints inside its right-hand
     * close button.
     */
    private void createGNSImages() {
        GNS_IMAGES[GNS_IMAGE_ABOUT] = GluUtil.getDrawable(R.drawable.gns_about);
        GNS_IMAGES[GNS_IMAGE_GAME_BUTTON] = GluUtil.getDrawable(R.drawable.icon);
        GNS_IMAGES[GNS_IMAGE_BLOG] = GluUtil.getDrawable(R.drawable.gns_blog);
        GNS_IMAGES[GNS_IMAGE_BUTTON_BG] = GluUtil.getDrawable(R.drawable.gns_button_bg);
        GNS_IMAGES[GNS_IMAGE_FEEDBACK] = GluUtil.getDrawable(R.drawable.gns_feedback);
        GNS_IMAGES[GNS_IMAGE_GAMES] = GluUtil.getDrawable(R.drawable.gns_games);
        GNS_IMAGES[GNS_IMAGE_HIGHSCORE] = GluUtil.getDrawable(R.drawable.gns_highscore);
        GNS_IMAGES[GNS_IMAGE_SETTINGS] = GluUtil.getDrawable(R.drawable.gns_settings);
        GNS_IMAGES[GNS_IMAGE_SETTINGS_BG] = GluUtil.getDrawable(R.drawable.gns_settings_bg_large);
    }
    
    /**
     * Each G1 size is converted with GluUtil.scaleRelativeToG1; the dialog size is taken straight
     * from the screen.
     */
    private void scaleLayoutConstants() {
    	
        SETTINGS_SOUND_SWITCH_WIDTH = GluUtil.scaleRelativeToG1(g1_SETTINGS_SOUND_SWITCH_WIDTH);
        SETTINGS_SOUND_SWITCH_HEIGHT = GluUtil.scaleRelativeToG1(g1_SETTINGS_SOUND_SWITCH_HEIGHT);
        SWITCH_CELL_HEIGHT = GluUtil.scaleRelativeToG1(g1_SWITCH_CELL_HEIGHT);
        SWITCH_CELL_LEFT_OFFSET  = GluUtil.scaleRelativeToG1(g1_SWITCH_CELL_LEFT_OFFSET);
        SWITCH_CELL_TOP_OFFSET  = GluUtil.scaleRelativeToG1(g1_SWITCH_CELL_TOP_OFFSET);
        SETTINGS_MUSIC_SLIDER_HEIGHT = GluUtil.scaleRelativeToG1(g1_SETTINGS_MUSIC_SLIDER_HEIGHT);
        SETTINGS_MUSIC_SLIDER_WIDTH = GluUtil.scaleRelativeToG1(g1_SETTINGS_MUSIC_SLIDER_WIDTH);
        SETTINGS_CELL_HEIGHT = GluUtil.scaleRelativeToG1(g1_SETTINGS_CELL_HEIGHT);
        ABOUT_CELL_HEIGHT = GluUtil.scaleRelativeToG1(g1_ABOUT_CELL_HEIGHT);
        BUTTON_CELL_LEFT_OFFSET  = GluUtil.scaleRelativeToG1(g1_BUTTON_CELL_LEFT_OFFSET);
        BUTTON_CELL_TOP_OFFSET  = GluUtil.scaleRelativeToG1(g1_BUTTON_CELL_TOP_OFFSET);
        BUTTON_CELL_BUTTON_HEIGHT = GluUtil.scaleRelativeToG1(g1_BUTTON_CELL_BUTTON_HEIGHT);
        TITLE_HEIGHT = GluUtil.scaleRelativeToG1(g1_TITLE_HEIGHT);
        TAB_HEIGHT = GluUtil.scaleRelativeToG1(g1_TAB_HEIGHT);
        DIALOG_WIDTH = GluUtil.getScreenWidth();
        DIALOG_HEIGHT = GluUtil.getScreenHeight();
        
    }
    
    /**
     * Page 0 doubles as an About page: with no widget collection, or one that reports nothing to
     * paint, it gets the About icon and label instead of the Settings ones.
     */
    private void fillTabArrays() {
        if (GNSWidgetCollection.instance == null || !GNSWidgetCollection.instance.shouldPaint()) {
            GNS_TAB_IMAGES[GNS_PAGE_ID_SETTINGS] = GNS_IMAGES[GNS_IMAGE_ABOUT];
        } else {
            GNS_TAB_IMAGES[GNS_PAGE_ID_SETTINGS] = GNS_IMAGES[GNS_IMAGE_SETTINGS];
        }
        GNS_TAB_IMAGES[GNS_PAGE_ID_HIGHSCORE] = GNS_IMAGES[GNS_IMAGE_HIGHSCORE];
        GNS_TAB_IMAGES[GNS_PAGE_ID_BLOG] = GNS_IMAGES[GNS_IMAGE_BLOG];
        GNS_TAB_IMAGES[GNS_PAGE_ID_GAMES] = GNS_IMAGES[GNS_IMAGE_GAMES];
        GNS_TAB_IMAGES[GNS_PAGE_ID_FEEDBACK] = GNS_IMAGES[GNS_IMAGE_FEEDBACK];
          
        
       if (GNSWidgetCollection.instance == null || !GNSWidgetCollection.instance.shouldPaint()) {
            GNS_TAB_STRINGS[GNS_PAGE_ID_SETTINGS] = GluUtil.getString(R.string.IDS_GNS_ABOUT);
        } else {
            GNS_TAB_STRINGS[GNS_PAGE_ID_SETTINGS] = GluUtil.getString(R.string.IDS_GNS_SETTINGS);
        }
        GNS_TAB_STRINGS[GNS_PAGE_ID_HIGHSCORE] = GluUtil.getString(R.string.IDS_GNS_HIGH_SCORES);
        GNS_TAB_STRINGS[GNS_PAGE_ID_BLOG] = GluUtil.getString(R.string.IDS_GNS_BLOG);
        GNS_TAB_STRINGS[GNS_PAGE_ID_GAMES] = GluUtil.getString(R.string.IDS_GNS_GLU_GAMES);
        GNS_TAB_STRINGS[GNS_PAGE_ID_FEEDBACK] = GluUtil.getString(R.string.IDS_GNS_FEEDBACK);
    }
    
    /**
     * Guarded by m_isInit, so later calls do nothing. Views are added top to bottom, and the main
     * view gets whatever height is left: on an 800-pixel screen where the title and tab heights
     * scale to 75 and 83, it gets 800 - 83 - 75 = 642.
     */
    public void init() { 
        if (!m_isInit) {
            m_isInit = true;
            Debug.log("~~ GlobalNav.init()");
            
            DIALOG_PARAMS = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(VIEW_COLOR);
            
            m_titleView = new GlobalNavTitleView();
            addView(m_titleView, DIALOG_WIDTH, TITLE_HEIGHT);
            
            m_mainView = new GlobalNavMainView();
            addView(m_mainView, DIALOG_WIDTH, DIALOG_HEIGHT - TAB_HEIGHT - TITLE_HEIGHT);

            m_tabView = new GlobalNavTabView();
            addView(m_tabView, DIALOG_WIDTH, TAB_HEIGHT);

            // Only the main view takes focus, so key input goes to the content rather than to the
            // title or tab bars.
            m_titleView.setFocusable(false);
            m_mainView.setFocusable(true);
            m_tabView.setFocusable(false);
            
            m_mainView.requestFocus();
        }
    }
    
    /**
     * tabID is a position in m_tabIds, not a page id. The selection must be stored first, because
     * isSettings and getCurrentTabURL read the selected tab. A non-settings page loads its URL;
     * the settings page blanks the web content.
     */
    public void setTab(int tabID) {
        // Change the tab selected here
        m_tabView.setSelectedTab(tabID);
        
        m_destroyHistory = true;
            
        // tabID is a position among the valid tabs; the main view maps it to its page.
        if (!m_mainView.isSettings()) {
        	m_mainView.loadUrl(getCurrentTabURL());
        } else {
        	// Clear the web page.
        	m_mainView.loadData("<html><body></body></html>", "text/html", "utf-8");
        }
        m_mainView.invalidate();
    }
    
    /**
     * Draws the visible tabs as equal-width cells and turns a press and release on the same cell
     * into setTab.
     */
    public class GlobalNavTabView extends View {
    	/**
    	 * m_visibleTabs is indexed by page id, and m_tabIds holds only the visible page ids in
    	 * order. m_pressedTab is -1 when nothing is held, and m_selectedTab is a position in
    	 * m_tabIds.
    	 */
    	public boolean[] m_visibleTabs = null;
    	public int[] m_tabIds = null;
        public int m_pressedTab = -1;
        public int m_selectedTab = 0;
        
    	private Paint m_linePaint = null;
        private Paint m_imagePaint = null;
        private Paint m_textPaint = null;
        private android.graphics.LightingColorFilter m_iconSelectedFilter = null;
        private android.graphics.LightingColorFilter m_iconPressedFilter = null;
        
        public GlobalNavTabView() {
            super(GameLet.instance);
            setId(GluUtil.GLU_VIEW_ID_GLOBALNAV_TABS);
            
            m_linePaint = new Paint();
            m_linePaint.setAntiAlias(true);
            m_linePaint.setStrokeWidth(GluUtil.scaleRelativeToG1(2));
            m_linePaint.setColor(0xffc0c0c0);
            
            m_imagePaint = new Paint();
            m_imagePaint.setFilterBitmap(true);
            m_imagePaint.setAntiAlias(true);
            m_imagePaint.setTextAlign(Align.CENTER);
            
            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(GluUtil.scaleRelativeToG1(10));
            m_textPaint.setColor(Color.WHITE);
            m_textPaint.setTextAlign(Align.CENTER);
            
            // LightingColorFilter multiplies each pixel by the first color and adds the second, so
            // the selected icon turns fully white and the pressed icon fully black.
            m_iconSelectedFilter = new android.graphics.LightingColorFilter(Color.BLACK, Color.WHITE);
            m_iconPressedFilter = new android.graphics.LightingColorFilter(Color.BLACK, Color.BLACK);
        }
        
        /**
         * Keeps the caller's array. Example: {true, false, true, false, true} gives m_tabIds {0,
         * 2, 4}. m_selectedTab is not reset, so the old position still applies to the new list.
         */
        public void setVisibleTabs(boolean[] visibleTabs) {
            m_visibleTabs = visibleTabs;
            m_tabIds  = new int[numVisibleTabs()];
            int curIdIndex = 0;
            for (int i = 0; i < m_visibleTabs.length; i++) {
                if (m_visibleTabs[i]) {
                    m_tabIds[curIdIndex] = i;
                    curIdIndex++;
                }
            }
        }
        
        public int getSelectedTab() {
            return m_selectedTab;
        }
        
        public void setSelectedTab(int tab) {
            m_selectedTab = tab;
        }
        
        private int numVisibleTabs() {
            if (m_visibleTabs == null) {
                return 0;
            }
            int num = 0;
            for (int i = 0; i < m_visibleTabs.length; i++) {
                if (m_visibleTabs[i]) {
                    num++;
                }
            }
            return num;
        }
        
        /**
         * Maps x to a tab position by integer division. With width 320 and 3 tabs each cell is
         * 106, so x = 250 gives 2, but x = 319 gives 3, which is past the end; callers check the
         * range before using the result.
         */
        private int getPressedTab(int x, int y) {
            if (m_tabIds != null && y >= 0 && y < getHeight()) {
                return x / (getWidth() / m_tabIds.length);
            } else {
                return -1;
            }
            
        }
        
        /**
         * Returns true for every event so the matching ACTION_UP is delivered. A tab is selected
         * only when the finger lifts on the same cell it went down on; moves are ignored and the
         * pressed state is cleared on each release.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) { 
            if (m_tabIds == null) {
                Debug.log("GlobalNavTabView warning: Attempted to determine touch before tabs determined.");
                return false;
            }
            int x = (int) event.getX();
            int y = (int) event.getY();
            int curPressedTab = getPressedTab(x, y);
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (curPressedTab >= 0 && curPressedTab < m_tabIds.length) {
                    m_pressedTab = curPressedTab;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_pressedTab == curPressedTab) {
                    instance.setTab(m_pressedTab);
                }
                m_pressedTab = -1;
                break;
            }
            return true;
        }
        
        /**
         * Draws in three passes: backgrounds, separator lines, then icons with labels, so icons
         * sit on top. Selected wins over pressed when picking colors and filters. Cell edges use
         * width * i / n so the rounding is spread out: for width 320 and 3 tabs the edges are 0,
         * 106, 213 and 320.
         */
        @Override
        public void onDraw(Canvas canvas) {

            if (m_tabIds == null) {
                Debug.log("GlobalNavTabView warning: Attempted to draw before tabs determined.");
                return;
            }
            
            
            // Paint the tab backgrounds.
            
            for (int i = 0; i < m_tabIds.length; i++) {
                int[] colors;
                if (i == m_selectedTab) {
                    colors = TAB_GRADIENT_ACTIVE;
                } else if (i == m_pressedTab) {
                    colors = TAB_GRADIENT_PRESSED;
                } else {
                    colors = TAB_GRADIENT_NORMAL;
                }
                GluUtil.drawGradientRect(canvas, colors, true, 
                		(getWidth() * i) / m_tabIds.length, 0, (getWidth() * (i + 1)) / m_tabIds.length, getHeight());
            }
            
            // Paint the lines between the tabs.
            for (int i = 1; i < m_tabIds.length; i++) {
                canvas.drawLine((i * getWidth()) / m_tabIds.length, 0, (i * getWidth()) / m_tabIds.length, TAB_HEIGHT, m_linePaint);
            }
            // Line along the top
            canvas.drawLine(0, 0, getWidth(), 0, m_linePaint);
            
            // Paint the tab images.
            for (int i = 0; i < m_tabIds.length; i++) {
                LightingColorFilter filter;
                if (i == m_selectedTab) {
                    filter = m_iconSelectedFilter;
                } else if (i == m_pressedTab) {
                    filter = m_iconPressedFilter;
                } else {
                    filter = null;
                }
                Drawable img = GNS_TAB_IMAGES[m_tabIds[i]];
                int imgHeight = GluUtil.scaleRelativeToG1(25);
                // Height is 25 G1 units and the width keeps the icon's aspect ratio: a 40x50
                // intrinsic image gives 40 * 25 / 50 = 20 before scaling.
                int imgWidth = GluUtil.scaleRelativeToG1((img.getIntrinsicWidth() * 25) / img.getIntrinsicHeight());
                // Centers the icon in its cell using half of the whole-cell width; the icon's
                // bottom sits at two thirds of the bar height and the label baseline at fifteen
                // sixteenths.
                int x = (getWidth() * i) / m_tabIds.length + ((getWidth() / m_tabIds.length) >> 1) - (imgWidth >> 1);
                int y = ((getHeight() * 2) / 3) - imgHeight;
                
                img.setBounds(x, y, x + imgWidth - 1, y + imgHeight - 1);
                img.setColorFilter(filter);
                img.draw(canvas);

                canvas.drawText(GNS_TAB_STRINGS[m_tabIds[i]], x + (imgWidth >> 1), (15 * getHeight()) / 16, m_textPaint);
            }
            
            // Requests another draw right away, so the bar redraws continuously and the pressed
            // highlight tracks touches without other invalidation.
            invalidate();
        }
    }
    
    /**
     * Title bar: gradient background, an optional animated upsell button in a square at the left,
     * a close button at the right, and the current tab's label in the middle.
     */
    public class GlobalNavTitleView extends View {
        
        private boolean m_buttonPressed;
        private boolean m_shinyButtonPressed;
        private int m_buttonAreaX;
        private Paint m_textPaint;
        private Rect m_titleButtonRect;
        private Rect m_shinyButtonRect;
        
        public GlobalNavTitleView() {
            super(GameLet.instance);
            setId(GluUtil.GLU_VIEW_ID_GLOBALNAV_TITLE);
            
            m_buttonAreaX = 0;
            m_buttonPressed = false;
            m_shinyButtonPressed = false;
            m_textPaint = null;
            m_titleButtonRect = new Rect();
            m_shinyButtonRect = new Rect();
            
            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(GluUtil.scaleRelativeToG1(24));
            m_textPaint.setColor(Color.WHITE);
            m_textPaint.setTextAlign(Align.CENTER);
            m_textPaint.setFakeBoldText(true);
            
            // Load the shiny button frames.
            GluUtil.getDrawable(R.drawable.gns_glu_button1);
            GluUtil.getDrawable(R.drawable.gns_glu_button2);
            GluUtil.getDrawable(R.drawable.gns_glu_button3);
            GluUtil.getDrawable(R.drawable.gns_glu_button4);
        }
        
        /**
         * The width is 0 until layout, so this is computed lazily from touch and draw; once it is
         * non-zero it stays fixed. A width of 320 gives 240, so the right quarter is the close
         * area.
         */
        private void setButtonAreaX() {
            if (m_buttonAreaX == 0) {
                m_buttonAreaX = (getWidth() * 3) / 4;
            }
        }
        
        /**
         * On down, a touch in the right quarter arms close, and a touch within the left square (x
         * below the bar height) marks the upsell button. On up, the dialog closes only if close
         * was armed and the finger is still in the right quarter and inside the bar. Otherwise the
         * upsell launches if the finger is inside m_shinyButtonRect, which is set only while
         * drawing with a link.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            setButtonAreaX();
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (x > m_buttonAreaX) {
                    m_buttonPressed = true;
                } else if (x < getHeight()) {
                	m_shinyButtonPressed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_buttonPressed && x > m_buttonAreaX && y >= 0 && y < getHeight()) {
                    GameLet.instance.closeGNSDialog();
                } else if (GluUtil.isInRect(m_shinyButtonRect, x, y)
                		&& instance.m_pushLink != null) {
                	GameLet.instance.moreGamesLaunch();
                }
                m_shinyButtonPressed = false;
                m_buttonPressed = false;
                break;
            }
            return true;
        }
        
        @Override
        public void onDraw(Canvas canvas) {    
            GlobalNav savedInstance = GlobalNav.instance;
            if (savedInstance != null) {
                setButtonAreaX();
                
                // Draw the title.
                GluUtil.drawGradientRect(canvas, TITLE_GRADIENT_COLORS, true, 0, 0, getWidth(), getHeight());
                
                // Draw the "Upsell" button, only if it has a URL.
                if (savedInstance.m_pushLink != null) {
                	// Frames follow a 3600 ms cycle: 0-2999 frame 1, 3000-3199 frame 2, 3200-3399
                	// frame 3, 3400-3599 frame 4. A clock of 7203250 ms gives 3250, so frame 3.
                	Drawable shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button1);
                	int shinyTimer = (int) (System.currentTimeMillis() % 3600);
                	if (shinyTimer >= 3400) {
                		shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button4);
                	} else if (shinyTimer >= 3200) {
                		shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button3);
                	} else if (shinyTimer >= 3000) {
                		shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button2);
                	}
                	// The hit area is a square as wide as the bar is high, and the image is 90% of
                	// it, centered: a height of 50 gives 45 with a 2-pixel offset.
                	m_shinyButtonRect.left = 0;
                	m_shinyButtonRect.right = getHeight();
                	m_shinyButtonRect.top = 0;
                	m_shinyButtonRect.bottom = getHeight();
                	int desiredButtonWH = (m_shinyButtonRect.bottom * 9) / 10;
                	int shinyX = m_shinyButtonRect.left + ((m_shinyButtonRect.right - m_shinyButtonRect.left - desiredButtonWH) >> 1); 
                	int shinyY = m_shinyButtonRect.top + ((m_shinyButtonRect.bottom - m_shinyButtonRect.top - desiredButtonWH) >> 1);
                	GluUtil.drawImage(canvas, shinyButton, shinyX, shinyY, shinyX + desiredButtonWH, shinyY + desiredButtonWH);
                }

                
                // Draw the x/close button on the right.
                
                int buttonH = (getHeight() * 6) / 8;
                // For height 50: buttonH = 37, top = 25 - 18 = 7, bottom = 43, left = width - 43,
                // right = width - 7, so the gap on the right matches the gap above.
                int buttonW = buttonH;
                int titleButtonCenterY = getHeight() >> 1;
                m_titleButtonRect.top = titleButtonCenterY - (buttonH >> 1);
                m_titleButtonRect.bottom = m_titleButtonRect.top + buttonH - 1;
                m_titleButtonRect.left = getWidth() - (getHeight() - m_titleButtonRect.top);
                m_titleButtonRect.right = m_titleButtonRect.left + buttonW - 1;
               	// The button uses the selected color filter while a press on it is armed, and the
               	// dark one otherwise.
               	GluUtil.paintButton(canvas, m_titleButtonRect, (m_buttonPressed ? GluUtil.CF_BUTTON_SELECTED: GluUtil.CF_BUTTON_DARK), 
						GNS_IMAGES[GNS_IMAGE_GAME_BUTTON]);
               	
               	
                
                // ascent is negative, so subtracting it and then half the text size centers the
                // glyphs. For height 50, text size 24 and an ascent of -22, the baseline is at 25
                // + 22 - 12 = 35.
                canvas.drawText(getCurrentTabString(), getWidth() >> 1,
                        (getHeight() >> 1) - (int) m_textPaint.ascent() - ((int) m_textPaint.getTextSize() >> 1), m_textPaint);
                
                // Continuous redraw keeps the upsell animation running, since frames are chosen
                // from the clock only at draw time.
                invalidate();
            }
        }
        
    }
    
    /**
     * The back key closes the dialog only on the settings page; on web pages it does nothing here.
     */
    public void handleBackKey() {
    	if (m_mainView.isSettings()) {
    		GameLet.instance.closeGNSDialog();
    	}
    }
    
    public void setAboutText(String text) {
    	Vector<String> contents = new Vector<String>();
    	contents.add("<html><head></head><body>");
    	contents.add(text);
    	contents.add("</body></html>");
    	
    	// The raw text goes to the main view as is.
    	m_mainView.setAboutText(text);
    }
    
    public void setAppID(String appID) {
    	m_appID = appID;
    }
    
    /**
     * Maps the selected position to a page id, so m_tabIds must be set and the selection must be
     * in range. The blog, games and feedback pages build the server address, the page path, "?"
     * and REQUIRED_PARAMETER. A null m_appID is formatted as the text "null". The high-score page
     * returns a fixed address, and any other page logs a warning and returns a fixed fallback.
     */
    public String getCurrentTabURL() {
        int curTabID = m_tabView.m_tabIds[m_tabView.getSelectedTab()];
        String userID = GameLet.instance.m_deviceID;
        
        String urlToReturn = new String(URL_SERVER);
        
    	if (curTabID == GNS_PAGE_ID_HIGHSCORE) {
    		return "http://highscore-test.example/yt_market_test.htm";
    	} else if (curTabID == GNS_PAGE_ID_BLOG) {
    		urlToReturn += URL_BLOG;
    	} else if (curTabID == GNS_PAGE_ID_GAMES) {
    		urlToReturn += URL_GAMES;
    	} else if (curTabID == GNS_PAGE_ID_FEEDBACK) {
    		urlToReturn += URL_FEEDBACK;
        } else {
            Debug.log("Warning: getCurrentTabURL() called in invalid tab.");
            return "http://www.gamenet.example";
        }
        
        urlToReturn += "?";
        urlToReturn += String.format(REQUIRED_PARAMETER, m_appID, userID);
        
        Debug.log("GNS URL: " + urlToReturn);
        return urlToReturn;
    }
    
    /**
     * Uses the same position-to-page mapping as getCurrentTabURL and has the same range
     * requirement; the title bar calls it on every draw.
     */
    public String getCurrentTabString() {
        return GNS_TAB_STRINGS[m_tabView.m_tabIds[m_tabView.getSelectedTab()]];
    }
    
    /**
     * validTabs is indexed by page id; gnsEvent clears the games entry before calling this.
     */
    public void setValidTabs(boolean[] validTabs) {
        m_tabView.setVisibleTabs(validTabs);
    }
    
}
