package com.nordanix.android;

/**
 * 
 * Android-specific voice chat bridge.
 *
 */
public class GluVOIP {
  /**
   * Event ids passed in through voipEvent.
   */
  public static final int VOIP_EVENT_IS_SUPPORTED = 1;
  public static final int VOIP_EVENT_GET_TYPE = 2;
  public static final int VOIP_EVENT_CONNECT = 3;
  public static final int VOIP_EVENT_DISCONNECT = 4;
  public static final int VOIP_EVENT_IS_CONNECTED = 5;
  public static final int VOIP_EVENT_IS_READY_FOR_CONNECTION = 6;
  public static final int VOIP_EVENT_START_SPEECH = 7;
  public static final int VOIP_EVENT_STOP_SPEECH = 8;
  public static final int VOIP_EVENT_LISTEN_FOR_CONNECTION = 9;
  public static final int VOIP_EVENT_CONNECT_TO_USER = 10;

  public static interface Abstraction {
    public int getType();

    public boolean isSupported();

    public void handleDestroy();

    public void connect();

    public void disconnect();

    public boolean isConnected();

    public boolean isReadyForConnection();

    public void startSpeech();

    public void stopSpeech();

    public void listenForConnection();
  }

  /**
   * Used when the build has no voice chat. It reports no support, and every action does nothing.
   */
  public static class DummyVOIP implements Abstraction {
    public int getType() {
      return MP.MP_METHOD_NONE;
    }
    public boolean isSupported() {
      return false;
    }
    public void handleDestroy() { }
    public void connect() { }
    public void disconnect() { }
    public boolean isConnected() { return false; }
    public boolean isReadyForConnection() { return false; }
    public void startSpeech() { }
    public void stopSpeech() { }
    public void listenForConnection() { }
  }

  public static Abstraction instance = null;

  public static void initialize() {
    // Glu-Voip picks the direct socket variant. Its constructor only creates the socket thread
    // and logs nothing, since the debug console does not exist yet.
    instance = Settings.VOIP ? new IPVOIP() : new DummyVOIP();
  }

  public static void destroy() {
    if (instance != null) {
      // Cleared first: the socket's shutdown hook stops speech on GluVOIP.instance, which would
      // start the socket thread again.
      Abstraction old = instance;
      instance = null;
      old.handleDestroy();
    }
  }

  /**
   * Boolean queries return 1 or 0, VOIP_EVENT_GET_TYPE the variant; everything else returns 0,
   * as does every event before initialize.
   */
  public static int voipEvent(int event, int iParam, byte[] paramBA, char[] paramCA) {
    if (instance == null) {
      return 0;
    }

    if (event == VOIP_EVENT_IS_SUPPORTED) {
      return instance.isSupported() ? 1 : 0;
    }
    else if (event == VOIP_EVENT_GET_TYPE) {
      return instance.getType();
    }
    else if (event == VOIP_EVENT_CONNECT) {
      instance.connect();
    }
    else if (event == VOIP_EVENT_DISCONNECT) {
      instance.disconnect();
    }
    else if (event == VOIP_EVENT_IS_CONNECTED) {
      return instance.isConnected() ? 1 : 0;
    }
    else if (event == VOIP_EVENT_IS_READY_FOR_CONNECTION) {
      return instance.isReadyForConnection() ? 1 : 0;
    }
    else if (event == VOIP_EVENT_START_SPEECH) {
      instance.startSpeech();
    }
    else if (event == VOIP_EVENT_STOP_SPEECH) {
      instance.stopSpeech();
    }
    else if (event == VOIP_EVENT_LISTEN_FOR_CONNECTION) {
      instance.listenForConnection();
    }
    else if (event == VOIP_EVENT_CONNECT_TO_USER) {
      // iParam is the friend's index from MP's friend setup events; the host comes as text, in
      // the char array or else the NUL-terminated byte array. Only the socket variants connect.
      if (instance instanceof IPVOIP) {
        String host = paramCA != null ? new String(paramCA) : (paramBA != null ? GluUtil.nativeBAToString(paramBA) : null);
        ((IPVOIP)instance).connectToUser(getFriend(iParam), host);
      }
    }

    return 0;
  }

  /**
   * The registered friend with that index, or null.
   */
  private static FriendInfo getFriend(int friendIdx) {
    for (int i = 0; i < MP.m_currentFriendConnections.size(); i++) {
      FriendInfo friend = MP.m_currentFriendConnections.elementAt(i);
      if (friend.friendIdx == friendIdx) {
        return friend;
      }
    }
    return null;
  }
}
