/*
 * Routes integer event codes from mpEvent to the current Abstraction instance. initialize installs
 * a DummyMP, which reports no support and does nothing. Friend setup events fill the static name,
 * UID and index fields one at a time, and registerCurrentFriend turns them into a FriendInfo in
 * m_currentFriendConnections and clears them. The incoming and outgoing byte buffers are shared
 * static arrays that are reused until a different size is requested. initialize must run before
 * mpEvent, because a null instance goes to Debug.devDie instead of being dispatched.
 */
package com.nordanix.android;

import java.util.Vector;

/**
 * 
 * Android-specific multiplayer bridge.
 *
 */
public class MP {
  public static final int MP_EVENT_IS_SUPPORTED = 1;
  public static final int MP_EVENT_CONNECT = 2;
  public static final int MP_EVENT_DISCONNECT = 3;
  public static final int MP_EVENT_GET_DATA = 4;
  public static final int MP_EVENT_SEND_DATA = 5;
  public static final int MP_EVENT_IS_CONNECTING = 6;
  public static final int MP_EVENT_IS_CONNECTED = 7;
  public static final int MP_EVENT_RESET_CONNECTION_SETUP = 8;
  public static final int MP_EVENT_REGISTER_CURRENT_FRIEND = 9;
  
  /**
   * mpEvent sends every code at or above 100 to setupConnectionEvent, so any other event code must
   * stay below 100.
   */
  public static final int MP_EVENT_SETUP_FRIEND_START = 100;
  public static final int MP_EVENT_SETUP_FRIEND_USERNAME = MP_EVENT_SETUP_FRIEND_START;
  public static final int MP_EVENT_SETUP_FRIEND_UID = MP_EVENT_SETUP_FRIEND_START+1;
  
  /**
   * Event debug events.
   */
  public static final int MP_TEST_CONNECT = 1;
  public static final int MP_TEST_DISCONNECT = 2;
  public static final int MP_TEST_SEND_PACKET = 3;
  public static final int MP_TEST_STOP_DEBUGGING = 4;
  public static final int MP_TEST_CONNECT_UNICODE_TEST = 5;
  
  public static boolean DEBUGGING = false;
  
  public static boolean UNICODE_TEST = false;
  
  public static final int MP_METHOD_NONE = 0;
  public static final int MP_METHOD_DIRECT_IP = 1;
  public static final int MP_METHOD_GLU_PROXY_CONNECTION = 2;
  
  public static interface Abstraction {
    public int getType();

    public boolean isSupported();

    public void connect();

    public void disconnect();

    public boolean isConnecting();

    public boolean isConnected();
    
    public int  fillDataBuffer();

    public boolean sendData(byte[] buffer, int len);
  }

  /**
   * Because every query here answers false or 0, mpEvent returns 0 for every event until another
   * instance is installed.
   */
  public static class DummyMP implements Abstraction {
    public int getType() {
      return MP_METHOD_NONE;
    }
    public boolean isSupported() {
      return false;
    }
    public void connect() { }
    public void disconnect() { }
    public boolean isConnecting() { return false; }
    public boolean isConnected() {return false; }
    public int fillDataBuffer() {return 0; }
    public boolean sendData(byte[] buffer, int len) {return false; }
  }

  public static Abstraction instance = null;

  public static byte[] m_outgoingMPBuffer = null;
  public static byte[] m_incomingMPBuffer = null;
  public static int m_incomingBufferLength = 0;
  
  /**
   * Use this vector to send the user details on the current connection status.
   */
  public static Vector<FriendInfo> m_currentFriendConnections = new Vector<FriendInfo>();
  public static String m_friendName = null, m_friendUID = null;
  public static int m_curFriendIdx = -1;
  
  /**
   * Return a buffer.
   * @param isOutgoing
   * @param size
   * @return
   */
  public static byte[] getMPBufferArray(int isOutgoing, int size) {
    // Only the value 1 selects the outgoing buffer; any other value, such as 0 or 2, selects the
    // incoming one.
    return isOutgoing == 1 ? getOutgoingMPBuffer(size) : getIncomingMPBuffer(size);
  }

  public static int mpEvent(int event, int iParam, byte[] paramBA, char[] paramCA) {
    if (instance == null) {
      Debug.devDie("MP.instance should never be null.");
      return 0;
    }

    String paramS;
    // A null char array leaves paramS null, so a setup event without text clears the stored name
    // or UID.
    if (paramCA != null) {
      paramS = new String(paramCA);
    }
    else {
      paramS = null;
    }
    
    // The range check runs first, so 100 (username) and 101 (UID) reach setupConnectionEvent; a
    // code such as 102 goes there too but changes only m_curFriendIdx.
    if (event >= MP_EVENT_SETUP_FRIEND_START) {
      setupConnectionEvent(event, iParam, paramS);
    }
    else if (event == MP_EVENT_RESET_CONNECTION_SETUP) {
      resetConnectionSetup();
    }
    else if (event == MP_EVENT_REGISTER_CURRENT_FRIEND) {
      registerCurrentFriend();
    }
    else if (event == MP_EVENT_IS_SUPPORTED) {
      return instance.isSupported() ? 1 : 0;
    }
    else if (event == MP_EVENT_CONNECT) {
      instance.connect();
    }
    else if (event == MP_EVENT_DISCONNECT) {
      instance.disconnect();
    }
    else if (event == MP_EVENT_GET_DATA) {
      return instance.fillDataBuffer();
    }
    else if (event == MP_EVENT_SEND_DATA) {
      // iParam is used as the byte count to send. The boolean result is dropped, and the call
      // returns 0.
      instance.sendData(paramBA, iParam);
    }
    else if (event == MP_EVENT_IS_CONNECTING) {
      return instance.isConnecting() ? 1 : 0;
    }
    else if (event == MP_EVENT_IS_CONNECTED) {
      return instance.isConnected() ? 1 : 0;
    }
    
    // Events that produce no result, and unknown codes, also return 0.
    return 0;
  }

  public static byte[] getOutgoingMPBuffer() {
    // 8192 is used only when no buffer exists yet; otherwise the current array is returned at
    // whatever size it has.
    return (m_outgoingMPBuffer == null ? getOutgoingMPBuffer(8192) : m_outgoingMPBuffer);
  }
  
  public static byte[] getOutgoingMPBuffer(int size) {
    // A request for a different size replaces the array and its contents. For example, after an
    // 8192 request, asking for 4096 allocates a new array, while asking for 8192 again returns the
    // same one.
    if (m_outgoingMPBuffer == null || m_outgoingMPBuffer.length != size) {
      m_outgoingMPBuffer = new byte[size];
    }
    return m_outgoingMPBuffer;
  }

  public static byte[] getIncomingMPBuffer() {
    return (m_incomingMPBuffer == null ? getIncomingMPBuffer(8192) : m_incomingMPBuffer);
  }
  
  public static byte[] getIncomingMPBuffer(int size) {
    if (m_incomingMPBuffer == null || m_incomingMPBuffer.length != size) {
      m_incomingMPBuffer = new byte[size];
    }
    return m_incomingMPBuffer;
  }

  public static void initialize() {
    GluMPProtocol.initKeys();
    instance = new DummyMP();
    m_friendName = null;
    m_friendUID = null;
    resetConnectionSetup();
  }
  
  /**
   * After destroy the instance is null, so later mpEvent calls hit the null path until initialize
   * runs again.
   */
  public static void destroy() {
    if (instance != null) {
      if (instance.isConnected()) {
        instance.disconnect();
      }
      instance = null;
    }
    m_friendName = null;
    m_friendUID = null;
    resetConnectionSetup();
  }
  
  /**
   * Receive user information, which will be registered later.
   * @param event
   * @param iParam
   * @param paramS
   */
  public static void setupConnectionEvent(int event, int iParam, String paramS) {
    if (event == MP_EVENT_SETUP_FRIEND_USERNAME) {
      m_friendName = paramS;
    }
    else if (event == MP_EVENT_SETUP_FRIEND_UID) {
      m_friendUID = paramS;
    }
    
    // Every setup event overwrites the index, so the iParam of the last event before registering
    // is the one stored.
    m_curFriendIdx = iParam;
  }
  
  public static void resetConnectionSetup() {
    m_currentFriendConnections.removeAllElements();
  }
  
  public static void registerCurrentFriend() {
    // -1 marks that no friend is pending, so registering twice in a row adds only one entry. The
    // fields are cleared in either case.
    if (m_curFriendIdx != -1) {
      m_currentFriendConnections.addElement(new FriendInfo(m_curFriendIdx, m_friendName, m_friendUID));
    }
        
    m_curFriendIdx = -1;
    m_friendName = null;
    m_friendUID = null;
  }
}
