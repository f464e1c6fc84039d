package com.nordanix.android;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Voice chat over a direct socket. One static GluVOIPSocket carries recorded AMR audio out in
 * timed chunks and plays incoming chunks through a GluSoundQueue.
 */
public class IPVOIP implements GluVOIP.Abstraction {
  
  public static final int IP_VOIP_AUDIO_FORMAT = 0;
  
  public static final int TEST_BIT_RATE = 8;
  public static final int TEST_CHANNELS = 1;
  public static final int TEST_FREQUENCY = 8000;
  public static final int VOICE_COMMUNICATION = 7;
  
  /**
   * Chunk lengths in milliseconds. Incoming chunks are 1000 ms long and outgoing chunks are 500 ms
   * long.
   */
  private static final int DURATION_PER_CHUNK_INCOMING = 1000;
  private static final int DURATION_PER_CHUNK_OUTGOING = 500;
  
  /**
   * Both values are in milliseconds. Sending waits 1000 ms before the file is opened, and the
   * first chunk goes out 700 ms after that.
   */
  private static final int STREAM_HEAD_START = 1000;
  private static final int STREAM_SEND_LAG = 700;
  
  protected static GluVOIPSocket m_voipSocketThread = null;
  protected static String m_voipFileIdentifier = null;
  protected GluSoundQueue m_soundQueue = new GluSoundQueue();
  
  public IPVOIP() {
    // The socket is static, so every new IPVOIP replaces the socket that all instances share.
    m_voipSocketThread = new GluVOIPSocket();
  }
  
  @Override
  public int getType() {
    return MP.MP_METHOD_DIRECT_IP;
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public void handleDestroy() {
    if (m_voipSocketThread != null) {
      m_voipSocketThread.shutdown();
    }
  }

  public void connectToUser(FriendInfo connectTo, String host) {
    // The port is fixed at PORT_VOIP, the same port listenForConnection listens on.
    doConnectToServer(host, GluMPProtocol.PORT_VOIP);
  }
  
  protected void doConnectToServer(String IP, int port) {
    startVOIPSocketThread();
    Debug.CONSOLE.logConsole("Attempting to connect to " + IP + "... port " + port);
    m_voipSocketThread.connectToServer(IP, port);
  }

  @Override
  public void connect() {
  }

  @Override
  public void disconnect() {
    startVOIPSocketThread();
    Debug.CONSOLE.logConsole("Disconnecting...");
    m_voipSocketThread.disconnect();
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public boolean isReadyForConnection() {
    return false;
  }

  
  protected MediaRecorder m_mediaRecorder = null;
  
  @Override
  public void startSpeech() {
    // The socket thread is started on demand, because every entry point can be the first call.
    startVOIPSocketThread();
    if (m_mediaRecorder != null) {
      Debug.CONSOLE.logConsole("Already streaming output.");
      return;
    }
    
    if (!m_voipSocketThread.isConnectedToPeer()) {
      Debug.CONSOLE.logConsole("Not connected.");
      return;
    }
    
    // If we're starting to stream to a server, so we ARE the player.
    // Prep the recorder and start streaming to socket.
    m_voipFileIdentifier = "send";
    
    // Try to start the media recorder.
    try {
      m_mediaRecorder = new MediaRecorder();
      
      String filename = getVOIPFilename();
      
      m_mediaRecorder.setAudioSource(getBestAudioSource());
      m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
      m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      // Caps the recording at 1 MiB (1,048,576 bytes).
      m_mediaRecorder.setMaxFileSize(1024L * 1024L);
      m_mediaRecorder.setOutputFile(filename);
      m_mediaRecorder.prepare();
      m_mediaRecorder.start();
      
      Debug.CONSOLE.logConsole("Starting recording, " + STREAM_HEAD_START + " catch up left...");
      
      // This must run after prepare() and start(). liveStreamToServer returns without streaming if
      // the file does not exist yet, and it takes the current time as the start of the stream.
      m_voipSocketThread.liveStreamToServer(filename);
    }
    catch (Exception ex) {
      m_mediaRecorder.reset();
      m_mediaRecorder.release();
      m_mediaRecorder = null;
      Debug.CONSOLE.logConsole("Stream prepare failed... " + ex);
      ex.printStackTrace();
      return;
    }
  }

  @Override
  public void stopSpeech() {
    startVOIPSocketThread();
    if (m_mediaRecorder == null) {
      Debug.CONSOLE.logConsole("Nothing to stop.");
      return;
    }
    
    // The recorder is torn down even when the peer is gone (as on a socket shutdown), so the
    // microphone is freed.
    if (!m_voipSocketThread.isConnectedToPeer()) {
      Debug.CONSOLE.logConsole("Not connected.");
    }
    
    // Only the recorder is torn down here. The socket's output stream keeps reading the file until
    // it reaches the end, so audio already recorded is still sent.
    try {
      m_mediaRecorder.stop();
    }
    catch (RuntimeException ex) {
      // stop() throws when nothing was recorded yet, e.g. just after start(); the recorder is
      // still reset and released.
    }
    m_mediaRecorder.reset();
    m_mediaRecorder.release();
    Debug.CONSOLE.logConsole("Recording done, but still streaming to user. " + STREAM_HEAD_START + "ms of catch up to do.");
    m_mediaRecorder = null;
  }

  @Override
  public void listenForConnection() {
    startVOIPSocketThread();
    Debug.CONSOLE.logConsole("Attempting to listen on port " + GluMPProtocol.PORT_VOIP + "...");
    m_voipSocketThread.listenOnPort(GluMPProtocol.PORT_VOIP);
  }
  
  protected int getBestAudioSource() {
    // Platform version 11 and above uses the VOICE_COMMUNICATION source. Older versions fall back
    // to MIC.
    return GameLet.instance.m_platformVersionI >= 11 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
  }
  
  protected void startVOIPSocketThread() {
    // Guards against starting the thread a second time, since every public entry point calls this
    // method. A socket thread that ended (after a disconnect) is replaced by a fresh one.
    if (m_voipSocketThread == null) {
      m_voipSocketThread = new GluVOIPSocket();
    }
    if (!m_voipSocketThread.isRunning()) {
      m_voipSocketThread.start();
    }
  }
  
  protected static File getVOIPFile() {
    return getVOIPFile(m_voipFileIdentifier);
  }
  
  protected static File getVOIPFile(String identifier) {
    return new File(getVOIPFilename(identifier));
  }
  
  public static final String VOICE_FILE_NAME = "voice";
  
  protected static String getVOIPFilename() {
    return getVOIPFilename(m_voipFileIdentifier);
  }
  
  protected static String getVOIPFilename(String identifier) {
    // Builds "<external storage>/voice<identifier>.amr". For example, "send" gives
    // ".../voicesend.amr" and a null identifier gives ".../voice.amr".
    return Environment.getExternalStorageDirectory() + "/" + VOICE_FILE_NAME + (identifier == null ? "" : identifier) + ".amr";
  }
  
  /**
   * Stream voice to a file indicated by the identifier passed. "voice" and ".amr"
   * will be added to indicate the type and the extension.
   * @param identifier
   */
  public void startStreamingVoiceToFile(String identifier) {
    if (m_mediaRecorder != null) {
      Debug.CONSOLE.logConsole("Media is recording. Stop it first.");
      return;
    }
    
    // The identifier is static and shared, so it also redirects later getVOIPFile() and
    // getVOIPFilename() calls.
    m_voipFileIdentifier = identifier;
    
    // Try to start the media recorder.
    try {
      m_mediaRecorder = new MediaRecorder();
      m_mediaRecorder.setAudioSource(getBestAudioSource());
      m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
      m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        m_mediaRecorder.setMaxFileSize(1024L * 1024L);
        m_mediaRecorder.setOutputFile(getVOIPFilename());
        m_mediaRecorder.prepare();
        m_mediaRecorder.start();
    }
    catch (Exception ex) {
      m_mediaRecorder.reset();
      m_mediaRecorder.release();
      m_mediaRecorder = null;
      Debug.CONSOLE.logConsole("Stream prepare failed... " + ex);
      ex.printStackTrace();
      return;
    }
    Debug.CONSOLE.logConsole("Starting stream...");
  }
  
  /**
   * Stop streaming voice to a file and close out the file.
   * Use this in conjunction startStreamingVoiceToFile.
   */
  public void stopStreamingVoiceToFile() {
    if (m_mediaRecorder == null) {
      Debug.CONSOLE.logConsole("Nothing to stop.");
      return;
    }
    try {
      m_mediaRecorder.stop();
    }
    catch (RuntimeException ex) {
      // As in stopSpeech: nothing recorded yet; the recorder is still reset and released.
    }
    m_mediaRecorder.reset();
    m_mediaRecorder.release();
    Debug.CONSOLE.logConsole("Streaming stopped and ready.");
    m_mediaRecorder = null;
    // The length is read from the file named by the current shared identifier.
    Debug.CONSOLE.logConsole("Length of file: " + IPVOIP.getVOIPFile().length());
  }
  
  /**
   * Stream voice from a file.
   * Use this in conjunction with startStreamingVoiceToFile and stopStreamingVoiceToFile.
   */
  public void streamVoiceFromFile(String identifier, boolean allowMultiple) {
    if (m_mediaRecorder != null) {
      Debug.CONSOLE.logConsole("Media is recording. Stop it first.");
      return;
    }
    
    m_voipFileIdentifier = identifier;
    String filename = getVOIPFilename();
    File f = new File(filename);
    if (!f.exists()) {
      Debug.CONSOLE.logConsole("File not found: " + filename);
      return;
    }
    
    m_soundQueue.playSound(f, allowMultiple);
  }
  
  /**
   * Stops the current audio stream in the SoundQueue.
   */
  public void stopStreamingVoiceFromFile() {
    m_soundQueue.stopOne();
    Debug.CONSOLE.logConsole("Playback stopped.");
  }
  
  /**
   * Stream the requested file to the peer.
   * @param identifier
   */
  public void streamFile(String identifier) {
    startVOIPSocketThread();
    m_voipFileIdentifier = identifier;
    File f = getVOIPFile();
      
    // Feed the static file to the peer, skipping the audio header.
    m_voipSocketThread.streamFileToPeer(f, m_voipSocketThread.m_audioOutputStream.getHeaderLength());
  }
  
  
  /**
   * Extends GluSocket for custom functionality.
   */
  public static class GluVOIPSocket extends GluSocket {
    
    /**
     * Used to reconstruct sound on the other side. 
     */
    private GluAudioStream m_audioInputStream = null;
    
    /**
     * Used to retrieve sound from the socket's OutputStream.
     */
    private GluAudioStream m_audioOutputStream = null;
    
    /**
     * How many samples received so far.
     */
    private int m_writtenAudioSampleCount = 0;
    
    /**
     * To track when we started reading so we don't go too fast.
     */
    private long m_outputStartTime = 0;
    
    /**
     * Chunks sent.
     */
    private int m_chunksSent = 0;
    
    /**
     * The file we're reading output from (or just finished writing to).
     */
    private File m_outputFile = null;
    
    /**
     * The stream that holds our file reading together.
     */
    private FileInputStream m_customFIS = null;
    
    /**
     * GluVOIPSocket constructor sets up GluAudioStream objects.
     */
    public GluVOIPSocket() {
      super(false);
      onInit();
    }
    
    public GluVOIPSocket(boolean isMPSocket) {
      super(isMPSocket);
      onInit();
    }
    
    /**
     * Setup the GluAudioStreams.
     */
    private void onInit() {
      m_audioInputStream = GluAudioStream.createAudioStream(IP_VOIP_AUDIO_FORMAT, DURATION_PER_CHUNK_INCOMING);
      m_audioOutputStream = GluAudioStream.createAudioStream(IP_VOIP_AUDIO_FORMAT, DURATION_PER_CHUNK_OUTGOING);
    }
    
    @Override
    public void tickInputStream(InputStream is) throws Exception {
      // Without a GluVOIP instance there is nowhere to play audio, so this is treated as end of
      // stream.
      if (GluVOIP.instance == null) {
        throw new EOFException();
      }
      
      // Make sure we're prepped to read in the input data.
      if (!m_audioInputStream.isPrepared()) {
        m_audioInputStream.prepInputStreamForSocketRead(is);
        // .isPrepared() now used to determine which code to run.
        if (!m_audioInputStream.isPrepared()) {
          // Not ready still, let's wait a while.
          return;
        }
      }
      
      // The audio stream should be prepared for input now.
      try {
        m_audioInputStream.readInputStream(is);
      }
      catch (EOFException eofex) { // Forward this. That closes the socket.
        log("EOFException " + eofex, eofex);
        throw eofex;
      }
      // Each completed chunk is written to its own file: "vs0", "vs1" and so on, giving
      // "voicevs0.amr", "voicevs1.amr". The counter advances only after the write. The chunk is
      // then queued on GluVOIP.instance, which must be an IPVOIP for the cast to succeed.
      if (m_audioInputStream.isChunkReady()) {
        File sampleFile = getVOIPFile("vs" + m_writtenAudioSampleCount);
        m_audioInputStream.writeChunkToFileAndDispose(sampleFile);
        m_writtenAudioSampleCount++;
        ((IPVOIP)GluVOIP.instance).m_soundQueue.playSound(sampleFile, false);
      }
    }
    
    /**
     * Standard delete override.
     */
    public void onDestroy() {
      log("VOIP socket destroyed.");
      // The static reference is cleared only when it still points at this socket, so a newer
      // socket that replaced it is kept.
      if (m_voipSocketThread == this) {
        m_voipSocketThread = null;
      }
    }

    /**
     * Log to the debug log and the console.
     */
    public void log(String message, Exception ex) {
      if (ex == null) {
        Debug.log(message);
      }
      else {
        Debug.log(message, ex);
      }
      Debug.CONSOLE.logConsole(message);
    }

    /**
     * Wait until the head start has passed, then stream one chunk per tick.
     */
    @Override
    public void tickCustomOutputStream(OutputStream os) throws Exception {
      try {
        if (m_customFIS == null) {
          // Remaining head start time. For example, 400 ms after liveStreamToServer this is 600,
          // so the tick returns and the file stays unopened.
          int timeToSleep = STREAM_HEAD_START - (int)(System.currentTimeMillis() - m_outputStartTime);
          if (timeToSleep > 0) {
            return;
          }
          log("Started read after " + timeToSleep + "ms read.");
          m_customFIS = new FileInputStream(m_outputFile);
          m_audioOutputStream.prepInputStreamForFileRead(m_customFIS);
        }
      }
      catch (Exception ex) {
        // If the file cannot be opened, sending stops for this stream.
        log("Failed to load file for some reason.");
        stopOutputStream();
        m_audioOutputStream.close();
        return;
      }
      
      // We'll feed one iteration per tick.
      
      if (!m_audioOutputStream.isPrepared()) {
        log("Processing socket output stream without preparing audio output stream...");
        return;
      }
      
      // Send time for the next chunk is start + n*500 + 1000 + 700. For example, chunk 0 is due at
      // start+1700 ms and chunk 2 at start+2700 ms.
      long shouldSendAt = m_outputStartTime + (m_chunksSent * DURATION_PER_CHUNK_OUTGOING) + STREAM_HEAD_START + STREAM_SEND_LAG;
      boolean shouldClose = false;
      try {
        // Peek, check to see if we can write anything out.
        long timeDif = shouldSendAt - System.currentTimeMillis();
        // At most one chunk is sent per tick, and only once its send time has passed.
        if ((int)timeDif > 0) {
          return;
        }
        
        // Read the next chunk from the file.
        if (m_audioOutputStream.readInputStream(m_customFIS)) {
          m_chunksSent++;
          m_audioOutputStream.flush(os);
        }
        else {
          log("Reached end of stream.");
          m_audioOutputStream.flush(os);
          shouldClose = true;
        }
      }
      catch (java.io.EOFException e) {
        log("VOIP SEND: EOF reached.");
        shouldClose = true;
      }
      catch (Exception ex) {
        log("VOIP SEND: Other error..." + ex, ex);
        shouldClose = true;
      }
      // Every end path (end of data, EOF or any other error) closes the file, stops the socket
      // output and closes the audio stream.
      if (shouldClose) {
        log("Intentionally closing live stream."); // Closing out the file and temporary objects.
        if (m_customFIS != null) {
          try {m_customFIS.close();} catch (Exception ex) { }
        }
        m_customFIS = null;
        stopOutputStream();
        m_audioOutputStream.close();
      }
    }
    
    
    @Override
    public void processErrorCode(int errorCode) {
    }

    @Override
    public void onSocketShutdown() {
      // On shutdown the file handle and output file are dropped, and outgoing speech is stopped if
      // an instance exists.
      if (m_customFIS != null) {
        try {m_customFIS.close();} catch (Exception ex) { }
      }
      m_customFIS = null;
      m_outputFile = null;
      if (GluVOIP.instance != null) {
        ((IPVOIP)GluVOIP.instance).stopSpeech();
      }
    }
    
    /**
     * This should be done when the socket CONNECTS.
     */
    public void liveStreamToServer(String filename) {
      // Records the file and timing used by tickCustomOutputStream. The chunk count restarts at 0
      // for each new stream.
      m_outputFile = new File(filename);
      if (!m_outputFile.exists()) {
        log("Doesn't exist for some reason?? " + filename);
        return;
      }
      m_outputStartTime = System.currentTimeMillis();
      m_chunksSent = 0;
      initCustomOutputStream();
    }
    
    @Override
    public void onProxyConnected() {
      /**
       * We don't need the remoteCID in this implementation.
       */
      initCustomOutputStream();
      
    }

    @Override
    public void onMPServDirectConnectionInstruction(String ip) {
      // We don't perform direct connections. Proxy only.
      
    }

    @Override
    public void onMPServRedirectInstruction(String proxyAddress) {
      // Redirects are ignored.
      
    }
  }
}
