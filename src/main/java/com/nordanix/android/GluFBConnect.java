/*
 * Connects the native game layer to the Facebook Android SDK: native calls enter through the
 * static facebookEvent dispatcher, which either acts on the single instance or hands the request
 * to GameLet's handler, and results go back through GluJNI. Login, logout and wall posts run as
 * SDK dialogs whose callbacks move the shared m_facebookState from a pending state to its outcome,
 * and a completed login chains into the "/me" request. Posts are staged field by field with the
 * queue methods, then submitted through a looper-bound handler that builds the stream.publish
 * dialog and clears the staged fields. The friend list request fills a flat uid/name array and a
 * uid-to-name table, and friend pictures are fetched by one background thread that drains a locked
 * queue, caches images on disk and tells native once the queue is empty. setAppID must run before
 * any call that touches m_facebook, and the constructor must run before facebookEvent because it
 * publishes the static instance.
 */
package com.nordanix.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GluFBConnect implements Facebook.DialogListener
{
  /**
   * Event codes native passes as eventType to facebookEvent; each value selects one branch of that
   * dispatcher.
   */
  public static final int FACEBOOK_EVENT_LOGIN                     =  1;
  public static final int FACEBOOK_EVENT_LOGOUT                    =  2;
  public static final int FACEBOOK_EVENT_REQUEST_USER_INFO         =  3;
  public static final int FACEBOOK_EVENT_SEND_FEED                 =  4; // begin to appear on users wall
  public static final int FACEBOOK_EVENT_SEND_INVITE               =  5;
  public static final int FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS      =  6;
  public static final int FACEBOOK_EVENT_SET_APP_ID                =  7;
  public static final int FACEBOOK_EVENT_REQUEST_FRIEND_PICS       =  8;
  public static final int FACEBOOK_EVENT_FREE_ALL_FRIEND_PICS      =  9;
  public static final int FACEBOOK_EVENT_QUEUE_FEED_PROMPT         = 10;
  public static final int FACEBOOK_EVENT_QUEUE_FEED_HEADER         = 11;
  public static final int FACEBOOK_EVENT_QUEUE_FEED_BODY           = 12;
  public static final int FACEBOOK_EVENT_SUBMIT_QUEUED_FEED        = 13;
  public static final int FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE      = 14;
  public static final int FACEBOOK_EVENT_QUEUE_FRIEND_UID          = 15;
  public static final int FACEBOOK_EVENT_QUEUE_FRIEND_LINK         = 16;
  public static final int FACEBOOK_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK= 17;
  public static final int FACEBOOK_EVENT_QUEUE_FRIEND_IMAGE_URL    = 18;  
  public static final int FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED = 19;
  public static final int FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID = 20;
  public static final int FACEBOOK_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE = 21;
  public static final int FACEBOOK_EVENT_SET_SECRET_ID             = 22;
  public static final int FACEBOOK_EVENT_SESSION_VALID             = 23;
  
  /**
   * Values of m_facebookState, also sent to native as the login status; the dialog callbacks
   * branch on the three pending ones (LOGGING_IN, LOGGING_OUT, POSTING_TO_WALL) to decide which
   * outcome to report.
   */
  public static final int FACEBOOK_LOGIN_LOGGED_IN         = 1;
  public static final int FACEBOOK_LOGIN_LOGGING_IN        = 2;
  public static final int FACEBOOK_LOGIN_LOGGING_OUT       = 3;
  public static final int FACEBOOK_LOGIN_LOGGED_OUT        = 4;
  public static final int FACEBOOK_LOGIN_LOGIN_FAILED      = 5;
  public static final int FACEBOOK_LOGIN_LOGOUT_FAILED     = 6;
  public static final int FACEBOOK_LOGIN_POSTING_TO_WALL   = 7;
 
  
  /**
   * Event codes sent from Java back to native through GluJNI.javaToNativeFacebook and
   * javaToNativeFacebookSafe.
   */
  public static final int NATIVE_FACEBOOK_EVENT_ERROR_CODE        = 1;
  public static final int NATIVE_FACEBOOK_EVENT_ERROR_DESCRIPTION = 2;
  public static final int NATIVE_FACEBOOK_EVENT_ERROR_REASON      = 3;
  public static final int NATIVE_FACEBOOK_EVENT_LOGIN_STATUS      = 4;
  public static final int NATIVE_FACEBOOK_EVENT_DIALOG_STATUS     = 5;
  public static final int NATIVE_FACEBOOK_EVENT_REPORT_UID        = 6;
  public static final int NATIVE_FACEBOOK_EVENT_REPORT_SID        = 7;
  public static final int NATIVE_FACEBOOK_EVENT_REPORT_USERNAME   = 8;
  public static final int NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS      = 9;
  public static final int NATIVE_FACEBOOK_EVENT_REPORT_FRIEND_NAME= 10;
  public static final int NATIVE_FACEBOOK_EVENT_LOADPIC_DONE      = 11;
  public static final int NATIVE_FACEBOOK_EVENT_LOGOUT_STATUS     = 12;
  
  /**
   * Dialog outcomes reported to native with NATIVE_FACEBOOK_EVENT_DIALOG_STATUS after a wall post
   * finishes.
   */
  public static final int FACEBOOK_DIALOG_SUCCESS  = 1;
  public static final int FACEBOOK_DIALOG_CANCELLED = 2;
  public static final int FACEBOOK_DIALOG_FAILURE  = 3;
  
  /**
   * Layout of the flat friend arrays: friend i keeps its uid at i*2 and its name at i*2+1, so
   * friend 3 sits at slots 6 and 7.
   */
  public static final int FACEBOOK_NUM_FL_INDEXES = 2;
  public static final int FACEBOOK_FL_UID_INDEX   = 0;
  public static final int FACEBOOK_FL_NAME_INDEX  = 1;
  
  public static final String FB_CHECK_FILE = "fbcheck";
  
  /**
   * Connection phase set by login, logout and the dialog callbacks; it moves independently of
   * m_facebookState.
   */
  public static int m_connectionState;
  
  public static final int CNGS_CONNECTION_IDLE = 0;
  public static final int CNGS_CONNECTION_CONNECTING = 1;
  public static final int CNGS_CONNECTION_COMPLETE = 2;
  public static final int CNGS_CONNECTION_FAIL = 3;
  public static final int CNSG_CONNECTION_CANCEL = 4;
  
  /**
   * Current login state, shared by the static dispatcher, the handler and every callback; most
   * requests check it is FACEBOOK_LOGIN_LOGGED_IN before running.
   */
  public static int m_facebookState;
  
  /**
   * Dispatches one native request by eventType and returns 1 or 0 only for
   * FACEBOOK_EVENT_SESSION_VALID; every other event returns 0. Text arrives in param3; most
   * branches pass null through as null, but REQUEST_USER_INFO, SEND_FEED, SEND_INVITE, SET_APP_ID
   * and REQUEST_FRIEND_PICS build a String from it directly, so callers must supply text for
   * those.
   */
  public static int facebookEvent(int eventType, int param1, byte[] param2, char[] param3)
  {
    // Login, user info, feed and invite requests are not run here; they are posted to GameLet's
    // handler, with any text parked in m_facebookParam for that handler to read.
    if (eventType == FACEBOOK_EVENT_LOGIN)
    {
      GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGIN);
    }
    else if (eventType == FACEBOOK_EVENT_LOGOUT)
    {
      instance.logout();
    }
    else if (eventType == FACEBOOK_EVENT_SESSION_VALID)
    {
      // Needs m_facebook, which exists only after FACEBOOK_EVENT_SET_APP_ID has been handled.
      return (instance.isSessionValid() ? 1 : 0);
    }
    else if (eventType == FACEBOOK_EVENT_REQUEST_USER_INFO)
    {
      // The text is stored before the message is sent so the handler finds it when it runs on its
      // own thread.
      GameLet.instance.m_facebookParam = new String(param3);
      GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_REQUEST_USER_INFO);
    }
    else if (eventType == FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS)
    {
      instance.loadFriends();
    }
    else if (eventType == FACEBOOK_EVENT_SEND_FEED)
    {
      GameLet.instance.m_facebookParam = new String(param3);
      GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_SEND_FEED);
    }
    else if (eventType == FACEBOOK_EVENT_SEND_INVITE)
    {
      GameLet.instance.m_facebookParam = new String(param3);
      GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_SEND_INVITE);
    }
    else if (eventType == FACEBOOK_EVENT_SET_APP_ID)
    {
      instance.setAppID(new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_REQUEST_FRIEND_PICS)
    {
      instance.requestFriendPicsStartingWith(new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_FREE_ALL_FRIEND_PICS)
    {
      instance.freeAllFriendPics();
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FEED_PROMPT)
    {
      // The queue events below only store a staged field; nothing is sent until the matching
      // SUBMIT event arrives.
      instance.queueFeedPrompt(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FEED_HEADER)
    {
      instance.queueFeedHeader(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FEED_BODY)
    {
      instance.queueFeedBody(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_SUBMIT_QUEUED_FEED)
    {
      instance.submitQueuedFeed();
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE)
    {
      instance.queueFriendMessage(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_UID)
    {
      instance.queueFriendUID(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_LINK)
    {
      instance.queueFriendLink(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK)
    {
      instance.queueFriendLinkText(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_IMAGE_URL)
    {
      instance.queueFriendImageURL(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED)
    {
      instance.submitQueuedFriendFeed();
    }
    else if (eventType == FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID)
    {
      instance.requestFriendNameFromUID(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE)
    {
      instance.setNextFriendRequestSize(param3 == null ? null : new String(param3));
    }
    else if (eventType == FACEBOOK_EVENT_SET_SECRET_ID)
    {
      instance.setSecretID(param3 == null ? null : new String(param3));
    }
    return 0;
  }
  
  /**
   * When true, the constructor calls Debug.relDie and loadFriends replaces the real list with 5000
   * generated friends.
   */
  public static boolean FIVE_THOUSAND_FRIENDS_TEST = false;
  
  /**
   * Published by the constructor; the static dispatcher and the SDK dialog calls use it, so a
   * second construction replaces the target of every later event.
   */
  public static GluFBConnect instance = null;
  
  /**
   * Bound to the looper of the constructing thread; the picture worker posts its completion notice
   * here so native hears about it on that thread rather than the worker.
   */
  private final Handler msgQueue;
  
  public GluFBConnect()
  {
    // Guard that stops construction with the debug friend list still enabled.
    if (FIVE_THOUSAND_FRIENDS_TEST)
    {
      /************************************************************************************
       ************************************************************************************
       ****************************** WARNING WARNING WARNING *****************************
       ************************************************************************************
       ******** WARNING WARNING WARNING    This setting is for debug only   WARNING *******
       ************************************************************************************
       ************************************************************************************
      ////////////////////////////////////////////////////////////////////////*/
      Debug.relDie("Set FIVE_THOUSAND_FRIENDS_TEST to false.");
      /*////////////////////////////////////////////////////////////////////////////
       ************************************************************************************
       ******** WARNING WARNING WARNING    This setting is for debug only   WARNING *******
       ************************************************************************************
       ****************************** WARNING WARNING WARNING *****************************
       ************************************************************************************
       ************************************************************************************
      ////////////////////////////////////////////////////////////////////////////////////*/
    }
    
    // Each construction resets both state machines to idle and logged out.
    instance = this;
    m_connectionState = CNGS_CONNECTION_IDLE;
    m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;

    msgQueue = new Handler(Looper.myLooper());
  }

  /**
   * Staged feed fields, set by the queueFeed methods and cleared after the feed dialog is built.
   */
  public String m_prompt;
  public String m_header;
  public String m_body;
  
  /**
   * Staged friend-post fields, set by the queueFriend methods; the friend-post branch clears all
   * five after use.
   */
  public String m_friendUID;
  public String m_friendMessage;
  public String m_friendLink;
  public String m_friendLinkText;
  public String m_friendLinkImageURL;
  
  /**
   * Message codes understood by m_viewManipulationHandler below.
   */
  private static final int MESSAGE_SUBMIT_QUEUED_FEED = 1;
  private static final int MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE = 2;
  /**
   * Created while the object is constructed, so this Handler runs on the same thread's looper as
   * msgQueue; the submit methods post here so the SDK dialog is built there rather than on the
   * caller's thread.
   */
  private Handler m_viewManipulationHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == MESSAGE_SUBMIT_QUEUED_FEED)
      {
        // Marks the post as pending so the dialog callbacks report a DIALOG_STATUS to native and
        // restore LOGGED_IN.
        m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
        
        // A missing header falls back to the app name string resource.
        m_header = m_header == null ? GluUtil.getString(R.string.app_name) : m_header;

        Bundle parameters = new Bundle();
        // This branch takes the target, link and picture from the friend fields. From the feed
        // queue it takes the prompt, the header and the body.
        parameters.putString("target_id", m_friendUID);
        parameters.putString("link", m_friendLink);
        parameters.putString("picture", m_friendLinkImageURL);
        parameters.putString("user_message_prompt", m_prompt); // prompt
        parameters.putString("caption", m_header); // header
        parameters.putString("description", m_body); // body
       
        // Only the prompt, header and body are cleared here; the friend fields read above keep
        // their values for later posts.
        m_prompt = null;
        m_header = null;
        m_body = null;
        // GluFBConnect.instance receives the dialog callbacks, which end the POSTING_TO_WALL
        // state.
        m_facebook.dialog(GameLet.instance, "stream.publish", parameters, GluFBConnect.instance);
      }
      else if (msg.what == MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE)
      {
        // Friend posts use the same pending state as feed posts, so both share one result path in
        // the callbacks.
        m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
        
        // The attachment becomes JSON of the form
        // {"media":[{"type":"image","src":...,"href":...}]}, with one media entry.
        MixedHash attachment = new MixedHash();
        
        // Store link built from the package id; used for every href the caller left unset.
        String MARKET_URL = "https://market.android.com/details?id=" + GameLet.instance.m_packageID;
        Debug.log("MARKET_URL=" + MARKET_URL);
        
        // When no image URL or link was staged, fixed defaults fill the media entry; empty strings
        // were turned into null by submitQueuedFriendFeed so they also get defaults.
        MixedHash imageShare = new MixedHash();
        imageShare.putString("type", "image");
        imageShare.putString("src", m_friendLinkImageURL == null ? "http://images.example/icon_114x114.png" : m_friendLinkImageURL);
        imageShare.putString("href", m_friendLink == null ? MARKET_URL : m_friendLink);
        Vector<MixedHash> v = new Vector<MixedHash>();
        v.addElement(imageShare);
        attachment.putMixedHashVector("media", v);
        
        
        // The action link text falls back to the app name, the href to the store link, like the
        // media entry.
        MixedHash actionLinks = new MixedHash();
        actionLinks.putString("text", m_friendLinkText == null ? GluUtil.getString(R.string.app_name) : m_friendLinkText);
        actionLinks.putString("href", m_friendLink == null ? MARKET_URL : m_friendLink);
        
        // The message and target uid are guaranteed non-null by submitQueuedFriendFeed before this
        // message is sent.
        Bundle params = new Bundle();
        params.putString("message", m_friendMessage);
        params.putString("target_id", m_friendUID);
        params.putString("action_links", GluUtil.parseMixedHashAsJSON(actionLinks));
        params.putString("attachment", GluUtil.parseMixedHashAsJSON(attachment));
        // All staged friend fields are cleared so a later post cannot inherit a link or image from
        // this one.
        m_friendMessage = null;
        m_friendUID = null;
        m_friendLink = null;
        m_friendLinkText = null;
        m_friendLinkImageURL = null;
        m_facebook.dialog(GameLet.instance, "stream.publish", params, GluFBConnect.instance);
        
      }
    }
  };
  
  /**
   * Clears the app id so login logs and aborts until setAppID is called again; m_facebook itself
   * is kept.
   */
  public void init()
  {
    m_appID = null;
  }
  
  /**
   * Created by setAppID; isSessionValid, login, logout, the dialogs and the async runners all
   * dereference it.
   */
  public Facebook m_facebook = null;
  private String m_appID = null;
  private String m_secretID = null;
  
  /**
   * Flat uid/name pairs from the last friend load, laid out by FACEBOOK_NUM_FL_INDEXES; null until
   * a load succeeds, which blocks picture requests.
   */
  public String[] m_friendInfo = null;
  /**
   * Uid-to-name table filled alongside m_friendInfo in the normal load path, used by
   * requestFriendNameFromUID.
   */
  public Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable<String, String>();
  
  /**
   * Replaces the SDK object each time, so any session held by the previous one is no longer used.
   */
  public void setAppID(String id)
  {
    m_appID = id;
    m_facebook = new Facebook(m_appID);
  }
  
  public void setSecretID(String id)
  {
    m_secretID = id;
  }
  
  /**
   * Asks the SDK object directly; needs setAppID to have run first.
   */
  public boolean isSessionValid()
  {
    return m_facebook.isSessionValid();
  }
  
  /**
   * Removes both cached variants for a uid; deleting a missing file just returns false, so either
   * may be absent.
   */
  private void deleteSingleUserFile(String d, String uid)
  {
    File f = new File(d + uid + ".png");
    f.delete();
    
    f = new File(d + uid + ".jpg");
    f.delete();
  }
  
  /**
   * True when no picture exists for the uid or either existing one was modified at or before the
   * cutoff time.
   */
  private boolean shouldFileBeReplaced(String d, String uid, long fileTooOldDate)
  {
    File testPNG = new File(d + uid + ".png");
    File testJPG = new File(d + uid + ".jpg");
    return (
        (!testPNG.exists() && !testJPG.exists()) ||
        (testPNG.exists() && testPNG.lastModified() <= fileTooOldDate) ||
        (testJPG.exists() && testJPG.lastModified() <= fileTooOldDate)
    );
  }
  
  /**
   * Deletes the whole picture cache directory, every uid and size at once.
   */
  public void freeAllFriendPics()
  {
    GluUtil.rmrf(new File(GluUtil.getFacebookSaveDirectory()));
  }
  
  /**
   * Starts the SDK authorization dialog; its callbacks then finish the login, and onComplete
   * chains into getUserInfo.
   */
  public void login() {
    // With online play disabled native gets a login failure at once and the state is not touched.
    if (Settings.ONLINE_PLAY_DISABLED) {
      Debug.log("FB connect login attempt when online play disabled. (not necessarily a bug)");
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED);
    }
    else{
      Debug.log("FACEBOOK Login start");
      // Both states are set before the app id check, so they stay pending if the app id is
      // missing.
      m_connectionState=CNGS_CONNECTION_CONNECTING;
      m_facebookState = FACEBOOK_LOGIN_LOGGING_IN;
      
      // m_appID is set together with m_facebook in setAppID, so this check also covers a missing
      // SDK object.
      if (m_appID == null) {
        Debug.log("FB cannot login: APP ID not set. Aborting.");
      }
      else{
        m_facebook.authorize(GameLet.instance, this);
        Debug.log("FACEBOOK Login called");
      }
    }
    
  }
  
  /**
   * Logs out through the SDK synchronously and then always reports LOGOUT_STATUS 1 to native, even
   * if the SDK call threw.
   */
  public void logout()
  {
    
    m_connectionState=CNGS_CONNECTION_CONNECTING;
    m_facebookState = FACEBOOK_LOGIN_LOGGING_OUT;
    try
    {      
      // Any exception is logged and swallowed so native still gets the logout report below.
      String s = m_facebook.logout(GameLet.instance);
      Debug.log("Logged out with response: " + s);
    }
    catch (Exception e)
    {
      Debug.log("FB logout exception (probably harmless): " + e);
    }
    GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGOUT_STATUS, 1, null);
  }
  
  /**
   * Non-null while a request is running; each acts as a one-at-a-time guard and is reset to null
   * in its wrapUp.
   */
  private AsyncFacebookRunner m_loadFriendsRunner = null;
  private AsyncFacebookRunner m_getUserInfoRunner = null;
  
  public static final String[] NGS_TEMP_FILES = {
    "Credentials.dat",
    "ActiveCred.dat",
    "Session.dat"
  };
  
  /**
   * Base uids for the debug friend list; each of the 200 generated rounds adds the round number to
   * every entry.
   */
  public static final long[] FIVE_THOUSAND_UIDS = {
    1520127098L,
    1541113634L,
    1564604708L,
    1625827744L,
    1720142423L,
    1720742598L,
    1723022388L,
    1734572441L,
    1759472461L,
    1779332415L,
    100000480510456L,
    100000496050451L,
    100000556844939L,
    100000675844419L,
    100001476931041L,
    100001622937929L,
    100001733488574L,
    100001749721546L,
    100001751577431L,
    100001766876036L,
    100001793274756L,
    100001817067960L,
    100002008093439L,
    100002240411329L,
    100002245451705L
  };
  
  /**
   * Display names paired index by index with FIVE_THOUSAND_UIDS; both arrays hold 25 entries.
   */
  public static final String[] FIVE_THOUSAND_NAMES = {
    "Sample Friend 01", "Sample Friend 02", "Sample Friend 03", "Sample Friend 04", "Sample Friend 05", "Sample Friend 06", "Sample Friend 07", "Sample Friend 08",
    "Sample Friend 09", "Sample Friend 10", "Sample Friend 11", "Sample Friend 12", "Sample Friend 13", "Sample Friend 14", "Sample Friend 15", "Sample Friend 16",
    "Sample Friend 17", "Sample Friend 18", "Sample Friend 19", "Sample Friend 20", "Sample Friend 21", "Sample Friend 22", "Sample Friend 23", "Sample Friend 24", "Sample Friend 25"
  };
  
  // this func gets the friends's names and uids
  public void loadFriends()
  {
    // Requests "me/friends" asynchronously; the result replaces m_friendInfo and
    // m_quickAccessFriendInfo and is sent to native on the GL thread.
    Debug.log("Getting friends");

    // Only a logged-in session loads friends; otherwise the call does nothing and native gets no
    // event.
    if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
    {
      // not logged in: nothing to load
    }
    else if (m_loadFriendsRunner != null)
    {
      // A second call while a load is running is dropped, not queued.
      Debug.log("Tried to run more than one load friends at a time.");
    }
    else
    {
      m_loadFriendsRunner = new AsyncFacebookRunner(m_facebook);
      m_loadFriendsRunner.request("me/friends", new AsyncRequestListener() {
        // Clears the runner guard so another load may start; only a failure sends native a
        // LOAD_FRIENDS event with count 0.
        public void wrapUp(boolean success)
        {
          if (!success)
          {
            // tell native the load failed
            GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS, 0);
          }
          
          m_loadFriendsRunner = null;
        }
        // Runs on the SDK's worker thread; any exception while parsing, including a missing
        // "data", "id" or "name" key, goes to wrapUp(false).
        public void onComplete(JSONObject obj)
        {
          try 
          {
            JSONArray data = obj.getJSONArray("data");
            int length = data.length();
            char[][] nativeFriendInfo = null;
            
            /************************************************************************************
             ************************************************************************************
             ****************************** WARNING WARNING WARNING *****************************
             ************************************************************************************
             ******** WARNING WARNING WARNING    This setting is for debug only   WARNING *******
             ************************************************************************************
             ************************************************************************************
            ////////////////////////////////////////////////////////////////////////*/
            if (FIVE_THOUSAND_FRIENDS_TEST)
            {
              /*////////////////////////////////////////////////////////////////////////////
               ************************************************************************************
               ******** WARNING WARNING WARNING    This setting is for debug only   WARNING *******
               ************************************************************************************
               ****************************** WARNING WARNING WARNING *****************************
               ************************************************************************************
               ************************************************************************************
              ///////////////////////////////////////////////////////////////////////////////////*/
              
              length = 5000;
              // Debug path: 5000 / 25 gives 200 rounds, and friend j*25+i gets uid
              // FIVE_THOUSAND_UIDS[i] + j, so round 0 uses the base uids unchanged.
              nativeFriendInfo = new char[length * FACEBOOK_NUM_FL_INDEXES][];
              m_friendInfo = new String[length * FACEBOOK_NUM_FL_INDEXES];
              
              for (int j = 0; j < length / FIVE_THOUSAND_UIDS.length; j++)
              {
                for (int i = 0; i < FIVE_THOUSAND_UIDS.length; i++)
                {
                  String uid = "" + (FIVE_THOUSAND_UIDS[i] + j);
                  String name = "" + FIVE_THOUSAND_NAMES[i] + (j == 0 ? "" : (Character.valueOf((char)(j + 289))));
                  Debug.log("uid[" + (j * FIVE_THOUSAND_UIDS.length + i) + "] = " + uid + ", name[" + (j * FIVE_THOUSAND_UIDS.length + i) + "] = " + name);
                  m_friendInfo[(j * FIVE_THOUSAND_UIDS.length + i) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = uid;
                  m_friendInfo[(j * FIVE_THOUSAND_UIDS.length + i) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = name;
                  nativeFriendInfo[(j * FIVE_THOUSAND_UIDS.length + i) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = GluUtil.stringToNativeCharArray(uid);
                  nativeFriendInfo[(j * FIVE_THOUSAND_UIDS.length + i) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = GluUtil.stringToNativeCharArray(name);
                }
              }
            }
            else
            {
              // With no friends the native array stays null while m_friendInfo becomes an empty
              // array.
              if (length > 0)
              {
                nativeFriendInfo = new char[length * FACEBOOK_NUM_FL_INDEXES][];
              }
              m_friendInfo = new String[length * FACEBOOK_NUM_FL_INDEXES];
              // The table is rebuilt from scratch, so uids missing from the new list no longer
              // resolve to a name.
              m_quickAccessFriendInfo.clear();
              for (int i = 0; i < length; i++)
              {
                JSONObject element = data.getJSONObject(i);
                String uid = element.getString("id");
                String name = element.getString("name");
                Debug.log("uid[" + i + "] = " + uid + ", name[" + i + "] = " + name);
                m_friendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = uid;
                m_friendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = name;
                nativeFriendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = GluUtil.stringToNativeCharArray(uid);
                nativeFriendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = GluUtil.stringToNativeCharArray(name);
                m_quickAccessFriendInfo.put(uid, name);
              }
            }
            
            // The guard is released before native is notified, so a new load may start while this
            // result is still queued.
            wrapUp(true);
            
            if (GluView.instance != null)
            {
              // The array is copied into a final local so the queued runnable can capture it.
              final char[][] nativeFriendInfo_ = nativeFriendInfo.clone();
              final int length_ = length;
              GluView.instance.queueEvent(new Runnable() {
                @Override
                public void run()
                {
                  // Native gets the friend count plus the flat array of 2*count entries laid out
                  // uid, name, uid, name.
                  GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS, length_, null, nativeFriendInfo_);
                }
              });
            }
          }
          catch (Exception e)
          {
            Debug.log("(JSON?)Exception while parsing friends's names", e);
            wrapUp(false); // we failed
          }
        }
      });
    }
  }
  
  public void requestFriendNameFromUID(String uid)
  {
    // Looks up the table filled by the last friend load; an unknown uid sends native a null name.
    String ret = m_quickAccessFriendInfo.get(uid);
    GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_FRIEND_NAME, 0, ret == null ? null : GluUtil.utf16ToUtf8(ret, true));
  }
  
  public void getUserInfo()
  {
    Debug.log("Getting user info");
    
    // User info is only fetched after login, which onComplete ensures by setting LOGGED_IN first.
    if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
    {
      Debug.log("Cannot get FB user info if not logged in.");
    }
    else if (m_getUserInfoRunner != null)
    {
      Debug.log("Tried to run two FB get info runners at once.");
    }
    else
    {
      // One request at a time; the runner is cleared in wrapUp once native has the result.
      m_getUserInfoRunner = new AsyncFacebookRunner(m_facebook);

      // A failure here is reported to native as a failed login, because this request is the last
      // step of logging in.
      m_getUserInfoRunner.request("/me", new AsyncRequestListener() {
        public void wrapUp(boolean success)
        {
          if (!success)
          {
            GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED); // failed to log in
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
          }
          
          m_getUserInfoRunner = null;
        }
        // Native is only told about the user when GluView.instance exists; the work is queued to
        // the GL thread.
        public void onComplete(JSONObject obj)
        {
          
          if (GluView.instance != null)
          {
              // optString gives an empty string for a missing key, so the id and name are never
              // null.
              final String uid = obj.optString("id");
              final String name = obj.optString("name");
              
              GluView.instance.queueEvent(new Runnable() {
                @Override
                public void run()
                {
                  try
                  {            
                    // The name goes as a one-element array, while the uid goes as a byte array in
                    // the third parameter.
                    char[][] nativeUserInfo = new char[1][];
                    nativeUserInfo[0] = GluUtil.stringToNativeCharArray(name);
                    
                    Debug.log("uid = " + uid + ", name = " + name);
                    // Order matters: native receives the uid and name before the LOGGED_IN status
                    // that completes the login.
                    GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_UID, 0, GluUtil.stringToNativeByteArray(uid));
                    GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_USERNAME, 0, null, nativeUserInfo);
                    GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGGED_IN, null);
                    // Runs inside the queued runnable, so the runner guard stays set until the GL
                    // thread has delivered everything.
                    wrapUp(true); // we succeeded, shove off
                  }
                  catch (Exception e)
                  {
                    Debug.log("Exception while getting info", e);
                    wrapUp(false); // we failed
                  }
                }
              });
          }
        }
      });

    }
  }
  
  /**
   * Opens the stream.publish dialog with one message; unlike the queued submits it leaves
   * m_facebookState unchanged, so the callbacks report to native only if the state already names a
   * pending step.
   */
  public void sendFeed(String s)
  {
    Debug.log("GluFBConnect.sendFeed: " + s);
    Bundle params = new Bundle();
    params.putString("message", s);
    m_facebook.dialog(GameLet.instance, "stream.publish", params, this);
  }
  
  /**
   * Allows user to send invites to friends using the native dialog.
   * 
   * Feed is deliniated by <invite_message>~<user_ids>
   */
  public void sendInvite(String s)
  {
    // Example: "Come play~123,456" gives message "Come play" and uid "123,456"; only the first '~'
    // splits, later ones stay in the uid part.
    Debug.log("GluFBConnect.sendInvite: " + s);
    
    int delimIndex = s.indexOf('~');
    
    if (delimIndex == -1)
    {
      Debug.log("Facebook error: Cannot parse invite feed.");
    }
    else
    {
      // State is not set to POSTING_TO_WALL here, so as with sendFeed the callbacks use whatever
      // state is current.
      Bundle params = new Bundle();
      params.putString("message", s.substring(0, delimIndex)); // the msg you display
      params.putString("uid", s.substring(delimIndex + 1)); // the target uid(s)
      m_facebook.dialog(GameLet.instance, "stream.publish", params, this);
    }
  }
  
  // callbacks
  
  public void onComplete(final Bundle values)
  {
    // Shared success callback for login, logout and post dialogs; the pending state in
    // m_facebookState picks what happens next.
    Debug.log("facebook ~~onComplete");
    m_connectionState = CNGS_CONNECTION_COMPLETE; 
    Debug.log("facebook empty? " + values.isEmpty() + " post? " + values.containsKey("post_id"));  
     
    if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    {
       m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
       Debug.log("facebook ~~onComplete getting user info now");
       getUserInfo();
    }
    else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    {       
       m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
    else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
    {
      
         m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
      
      
      // A post counts as successful only when the result bundle contains a post_id; an empty
      // bundle or one without it is reported as failure.
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, values.isEmpty() || !values.containsKey("post_id") ? FACEBOOK_DIALOG_FAILURE : FACEBOOK_DIALOG_SUCCESS);
    }
  }
  
  /**
   * SDK error callback; same state branches as onError, and a failed post also shows the failure
   * dialog before returning to LOGGED_IN.
   */
  public void onFacebookError(FacebookError e)
  {
    m_connectionState=CNGS_CONNECTION_FAIL;
    Debug.log("facebook ~~onFacebookError");
    if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    {
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED); // failed to log in
      m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
    }
    else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    {
      m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
    else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
    {
      displayPostingToWallFailureModal();
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE);
      
      m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
    }
  }
  
  /**
   * Dialog error callback; login becomes LOGIN_FAILED, logout ends LOGGED_OUT, a post shows the
   * failure dialog and reports DIALOG_FAILURE.
   */
  public void onError(DialogError e)
  {
    m_connectionState=CNGS_CONNECTION_FAIL;
    Debug.log("facebook ~~onError");
    if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    {
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED); // failed to log in
      m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
    }
    else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    {
      m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
    else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
    {
      displayPostingToWallFailureModal(); 
      
      m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
      
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE);
    }
  }
  
  /**
   * Cancel callback; a cancelled login is reported to native and clears the web view databases, a
   * cancelled post reports DIALOG_CANCELLED and returns to LOGGED_IN.
   */
  public void onCancel()
  {
    m_connectionState=CNSG_CONNECTION_CANCEL;
    Debug.log("FACEBOOK ~~onCancel");
    if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    {
      // Native receives the dialog-cancelled code as the login status value.
      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_DIALOG_CANCELLED);
      m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
      
      //remove browser cache database on cancel
      File webviewDB;
      File webviewCacheDB;
      final File cacheDir = GameLet.instance.getCacheDir();
      // Sibling of the cache directory: for "<data>/cache" the paths become
      // "<data>/databases/webview.db" and "<data>/databases/webviewCache.db".
      webviewDB = new File(GluUtil.filePathNoEnder(cacheDir.getAbsolutePath()).replace("/cache", "/databases/webview.db"));
      webviewCacheDB = new File(GluUtil.filePathNoEnder(cacheDir.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db"));
      if (webviewDB.exists())
      {
        webviewDB.delete();
      }
      else
      {
        Debug.log("No webview DB to delete.");
      }
      if (webviewCacheDB.exists())
      {
        webviewCacheDB.delete();
      }
      else
      {
        Debug.log("No webview cache DB to delete.");
      }
    }
    else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    {
      m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
    
    else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
    {
     
       m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;

      GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_CANCELLED);
    }
  }

  
  /**
   * The queue setters below only store their text; null is allowed and clears the field.
   */
  public void queueFeedPrompt(String s)
  {
    m_prompt = s;
  }
  
  public void queueFeedHeader(String s)
  {
    m_header = s;
  }
  
  public void queueFeedBody(String s)
  {
    m_body = s;
  }

  /**
   * Posts to the handler, which builds the dialog on its own thread; refused with a log line
   * unless logged in.
   */
  public void submitQueuedFeed() // don't call if not logged in
  {
    if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
    {
      Debug.log("submitQueuedFeed() called while not logged in.");
    }
    else
    {
      m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FEED);
    }
  }
  
  public void queueFriendMessage(String s)
  {
    m_friendMessage = s;
  }
  
  public void queueFriendUID(String s)
  {
    m_friendUID = s;
  }
  
  public void queueFriendLink(String s)
  {
    m_friendLink = s;
  }

  public void queueFriendLinkText(String s)
  {
    m_friendLinkText = s;
  }
  
  public void queueFriendImageURL(String s)
  {
    m_friendLinkImageURL = s;
  }
  
  /**
   * Sends the staged friend post; a null message or uid, or a state other than LOGGED_IN, only
   * logs and keeps the staged fields.
   */
  public void submitQueuedFriendFeed()
  {
    if (m_friendMessage == null || m_friendUID == null)
    {
      Debug.log("submitQueuedFriendFeed() with null message or uid...");
    }
    else if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
    {
      Debug.log("submitQueuedFriendFeed() called while not logged in.");
    }
    else
    {
      Debug.log("GluFBConnect.submitQueuedFriendFeed: " + m_friendMessage);
      
      // Empty strings are turned into null so the handler substitutes its defaults for link, link
      // text and image.
      if (m_friendLink != null && m_friendLink.equals(""))
      {
        m_friendLink = null;
      }
      if (m_friendLinkText != null && m_friendLinkText.equals(""))
      {
        m_friendLinkText = null;
      }
      if (m_friendLinkImageURL != null && m_friendLinkImageURL.equals(""))
      {
        m_friendLinkImageURL = null;
      }
      
      m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE);
    }
  }
  
  /**
   * Shows a modal with the title, failure text and OK label taken from string resources.
   */
  private void displayPostingToWallFailureModal()
  {
    GluUtil.openModalDialog(
        GluUtil.getString(R.string.IDS_FACEBOOK_TITLE),
        GluUtil.getString(R.string.IDS_FACEBOOK_POST_TO_WALL_FAILED),
        GluUtil.getString(R.string.IDS_OK));
  }
  
  /**
   * Marker file in the secure save directory; only its existence matters to testFBCanLoginFile,
   * and write failures are only logged.
   */
  public static void createFBCanLoginFile()
  {
    File f = new File(GluUtil.getSecureSaveDirectory() + FB_CHECK_FILE);
    try
    {
      // false means overwrite, so the file always ends up holding the single zero byte.
      FileOutputStream fos = new FileOutputStream(f, false); // always rewrite
      fos.write(0); // any contents are ok really.
      fos.close();
    }
    catch (Exception e)
    {
      Debug.log("fbcheck creation failed for some reason.");
    }
  }
  /**
   * True when the marker file exists, whatever it contains.
   */
  public static boolean testFBCanLoginFile()
  {
    File f = new File(GluUtil.getSecureSaveDirectory() + FB_CHECK_FILE);
    return f.exists();
  }

  // Returns the extension of a cached picture that is still fresh, or null if it has to be downloaded.
  // does not delete file if not found (we want to check for other extensions)
  private String shouldFileBeReplacedIfNotGetExtension(String d, String uid, long fileTooOldDate)
  {
    // Returns the extension of a fresh cached picture, or null when none exists or any existing
    // one is at or older than the cutoff.
    File testPNG = new File(d + uid + ".png");
    File testJPG = new File(d + uid + ".jpg");
    
    if (
      ((testPNG.exists() || testJPG.exists()) &&
      (!testPNG.exists() || testPNG.lastModified() > fileTooOldDate)) &&
      (!testJPG.exists() || testJPG.lastModified() > fileTooOldDate))
    {
      // With both files fresh the PNG wins; the third choice cannot be reached because the test
      // above needs one file to exist.
      return testPNG.exists() ? ".png" : testJPG.exists() ? ".jpg" : ".wtf";
    }
    else
    {
      return null;
    }

  }
  
  /**
   * Picture size for the next request, copied into each FBItem when it is queued, so a later size
   * change does not touch queued items.
   */
  public String m_nextImageSize = "small";
  /**
   * One queued picture request: the size and the uid whose picture to fetch.
   */
  public static class FBItem
  {
    public String imageSize = null;
    public String imageUser = null;
    public FBItem(String _imageSize, String _imageUser)
    {
      imageSize = _imageSize;
      imageUser = _imageUser;
    }
  }
  /**
   * Pending picture requests, touched under the lock on this instance; the worker always serves
   * element 0.
   */
  public Vector<FBItem> m_friendRequestQueue = new Vector<FBItem>();
  
  public void setNextFriendRequestSize(String size)
  {
    m_nextImageSize = size;
  }
  
  /**
   * True while a worker thread owns the queue; read and written only under the lock on this
   * instance.
   */
  public boolean RUNNING = false;
  /**
   * Queues a picture request and starts one worker thread if none is running; the uid need not be
   * in m_friendInfo, only the array must exist.
   */
  public void requestFriendPicsStartingWith(final String uidOfUser)
  {
    if (m_friendInfo == null)
    {
      Debug.log("Error: Attempted to request friend pics with null info array.");
    }
    else
    {
      // Enqueuing and the RUNNING check share one lock so a worker about to exit cannot miss the
      // new item.
      synchronized (GluFBConnect.this)
      {
        m_friendRequestQueue.addElement(new FBItem(m_nextImageSize, uidOfUser));
        Debug.log("LOADING FRIEND: " + m_friendRequestQueue.size() + " (running)" + RUNNING );
        // A running worker picks this item up, so no second thread starts.
        if (RUNNING){ return; }
        RUNNING = true;
      }
      
    new Thread(new Runnable() {
      public void run()
      {
        String imageURL,imageUser, extension;
        FileOutputStream fos;
        
        // the activity may be gone by the time this runs
        if (GameLet.instance != null)
        {
          // The directory path ends with a separator so names can be appended directly.
          final String d = GluUtil.filePathWithEnder(GluUtil.getFacebookSaveDirectory());
          
          // cached pictures older than three days are downloaded again
          long fileTooOldDate = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3;
          
          synchronized (GluFBConnect.this)
          {
            RUNNING = m_friendRequestQueue.size() > 0;
            Debug.log("FB LOADING FRIEND THREAD: " + m_friendRequestQueue.size() + " (running)" + RUNNING );
          }
          
          // Handles one queued item per pass and leaves through the break below once the queue is
          // empty.
          while (true)
          {
            // Checked again each pass so the worker stops and frees RUNNING if the activity goes
            // away mid-batch.
            if (GameLet.instance == null) // stop if the activity is gone
            {
              synchronized (GluFBConnect.this)
              {
                RUNNING = false;
              }
              return;
            }
            final String defaultExtension = ".png";
            // Peeked, not removed; the item leaves the queue only after its file is handled, which
            // keeps RUNNING true meanwhile.
            FBItem fbItem = m_friendRequestQueue.elementAt(0);
            
            imageUser = fbItem.imageUser;
            String imageSize = fbItem.imageSize;
            
            // Downloads are cached per size: uid "123" at size "small" is stored first as
            // "123_small" plus the extension.
            String imageUserAndSize = imageUser + "_" + imageSize;
            
            // Null means no fresh cached copy, so the picture must be downloaded.
            extension = shouldFileBeReplacedIfNotGetExtension(d, imageUserAndSize, fileTooOldDate);
            
            if (extension == null)
            {
              // Up to five attempts 5 seconds apart, about 25 seconds per picture in the worst
              // case; if all fail the item is dropped without a file.
              for (int retry = 5; retry > 0; retry--)
              {
                imageURL = "http://graph.facebook.com/" + imageUser + "/picture?type=" + imageSize;
                
                Debug.log("Checking URL: " + imageURL);
                // check that the download is actually a supported image
                byte[] data = GluUtil.getByteArrayContentsFromURL(imageURL, false);
                
                // Fewer than 4 bytes cannot be typed by getMIMEType, so it counts as a failed
                // download.
                if (data == null || data.length < 4)
                {
                  Debug.log("Failed, will retry in 5sec: " + imageURL);
                  GluUtil.sleep(5000);
                }
                else
                {
                  File f = null;
                  // Only PNG and JPG are kept; any other type falls through with f still null.
                  int mimeType = GluUtil.getMIMEType(data);
                  if (mimeType == GluUtil.MIME_TYPE_PNG || mimeType == GluUtil.MIME_TYPE_JPG)
                  {
                    extension = GluUtil.mimeTypeToExtension(mimeType);
                    f = new File(d + imageUserAndSize + extension);
                  }
                  else if (mimeType == GluUtil.MIME_TYPE_GIF)
                  {
                    Debug.log("gif file found, but not supported. using filler pic.");
                  }
                  else if (mimeType == GluUtil.MIME_TYPE_BMP)
                  {
                    Debug.log("bitmap file found, but not supported. using filler pic.");
                  }
                  else
                  {
                    Debug.log("Unknown file type..." + GluUtil.getFourByteHexNice(data, 0) + " ...using filler pic.");
                  }
                  
                  // Unsupported types get the bundled default picture under the plain uid name;
                  // extension stays null so the rename below is skipped.
                  if (f == null)
                  {
                    GluUtil.copyRawResourceToNative(R.raw.fbdefault, d + imageUser + defaultExtension, true);
                    break; // done, no need to retry
                  }
                  
                  // Stored under the uid plus size name first, after older pictures saved under
                  // the plain uid are removed.
                  try
                  {
                    // remove the old pictures of this user before writing the new one
                    deleteSingleUserFile(d, imageUser);
                    fos = new FileOutputStream(f);
                    GluUtil.writeByteArray(fos, data);
                    fos.close();
                    
                    Debug.log("Successfully changed: " + f.getAbsolutePath());
                  }
                  catch (Exception e)
                  {
                    Debug.log("Failed to save file for some reason.");
                  }
                  
                  break; // done
                }
              }
            }

            // Native reads the picture under the plain uid name, so the sized file is renamed onto
            // it.
            final File fileForNative = new File(d + imageUser + extension);
            final File specificFile = new File(d + imageUserAndSize + extension);
            if (extension != null)
            {
              specificFile.renameTo(fileForNative);
            }
            synchronized (GluFBConnect.this)
            {
              // Removal and the RUNNING update share the lock with requestFriendPicsStartingWith,
              // so a newly queued item keeps this loop going.
              m_friendRequestQueue.removeElementAt(0);
              RUNNING = m_friendRequestQueue.size() > 0;
               
              if (!RUNNING)
              {
                // This is posted only when the queue has drained, so the native notification
                // happens once per batch, on the looper of the thread that built this object.
                msgQueue.post(new Runnable() {
                  public void run()
                  {
                    Debug.log("facebook: Load Friends pic done");
                    
                    Debug.log("Renamed successfully for native. OLD=" + specificFile.getAbsolutePath() + "  NEW=" + fileForNative.getAbsolutePath());
                    
                    // tell native the pictures are loaded
                    GluJNI.javaToNativeFacebookSafe(NATIVE_FACEBOOK_EVENT_LOADPIC_DONE, 0);
                  }
                });
                // Leaves the loop with RUNNING already false, so the next request starts a fresh
                // worker.
                break;
              }
            } // synchronized
          } // while (queue not empty)
        } // if (the activity still exists)
        else
        {
          synchronized (GluFBConnect.this)
          {
            RUNNING = false;
          }
        }
      } // run
    }).start();
    }
  }
}
