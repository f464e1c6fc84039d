/*
 * Runs one TCP connection on its own thread. The connection either accepts a single peer on a
 * listening port or connects out with limited retries, then polls every 15 ms to read and write.
 * Callers mostly just set fields through listenOnPort, connectToServer, disconnect and shutdown,
 * and run acts on m_socketMode each tick. Subclasses get incoming bytes through tickInputStream
 * and may supply outgoing bytes through tickCustomOutputStream; file streaming is handled here. On
 * an MPServ connection a key=value handshake runs first, and its proxy instruction turns on split
 * mode, where packets with a 3-byte header are reassembled before reaching tickInputStream.
 */
package com.nordanix.android;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

public abstract class GluSocket extends Thread {
	public ServerSocket m_serverSocket = null;
    public Socket m_socket = null;
    /**
     * Created by isPeerClosed and cleared by destroySockets; the pushback wrapper lets the probe
     * byte read there go back for the tick's own reads.
     */
    private PushbackInputStream m_socketInput = null; // m_socket's input; the reads of a tick use it
    public String m_ip = null;
    public int m_port = 80;

    // m_socketMode:
    // SOCKET_OFFLINE - fully offline
    // SOCKET_SERVER_SOCKET - attempt to accept connection and switch to peer mode
    // SOCKET_CLIENT_SOCKET - attempt to connect to a peer ip and port.
    public static final int SOCKET_OFFLINE = 0;
    public static final int SOCKET_SERVER_SOCKET = 1;
    public static final int SOCKET_CLIENT_SOCKET = 2;
    public static final int SOCKET_SHUTDOWN = -1;    
    /**
     * Acted on by run each tick; SHUTDOWN ends the thread loop, and any value above OFFLINE counts
     * as connected for isConnectedToPeer.
     */
    public int m_socketMode = SOCKET_OFFLINE;

	/**
	 * Selects what tickOutputStream sends: nothing, the subclass's custom stream, or a file;
	 * SHUTDOWN is set by shutdownOS and counts as idle for isOutputStreaming.
	 */
	private int m_outputStreamConfig = OUTPUT_STREAM_CONFIG_NONE;
    public static final int OUTPUT_STREAM_CONFIG_NONE = 0;
    public static final int OUTPUT_STREAM_CONFIG_CUSTOM = 1;
    public static final int OUTPUT_STREAM_CONFIG_FILE = 2;
    public static final int OUTPUT_STREAM_CONFIG_SHUTDOWN = -1;    
    
    /**
     * Set after Thread.start returns and cleared only as run's last step.
     */
    private boolean m_running = false;
	/**
	 * True only while the thread is blocked in accept(); shutdown checks it to close the listener
	 * from another thread and so wake that call.
	 */
	private boolean m_acceptingSocket = false;

    public byte[] m_inputBuffer = new byte[8192];
    
    /**
     * Split mode is on only in DUMB_PROXY_MODE (see setHandshakeState); the remaining count is
     * payload bytes of the current packet still unread, and the hidden buffer gathers them until
     * the packet ends or 16384 bytes are held.
     */
    private boolean m_splitSocketMode = false;
    private int m_splitSocketLengthRemaining = 0;
    private byte[] m_hiddenInputBuffer = new byte[16384];
    private int m_hiddenInputBufferLength = 0;

	/**
	 * With 3 retries spaced over 3000 ms apart, a client goes offline after the fourth failed
	 * attempt: the first try plus three retries.
	 */
	public static final int MAX_CONNECT_RETRIES = 3;
    public static final long CONNECT_RETRY_TIMER = 3000;
	private int m_connectRetries = 0;
	/**
	 * Time of the last failed connect; back-dated past the retry window so the first attempt is
	 * not held back.
	 */
	private long m_connectFailedAt = 0;

	private boolean m_isMPServConnection = false;
	/**
	 * Changed only through setHandshakeState, which lets it move forward or back to NONE, and
	 * never away from SHUTDOWN.
	 */
	private int m_handshakeState = HANDSHAKE_STATE_NONE;
    public static final int HANDSHAKE_STATE_NONE = 0;
    public static final int HANDSHAKE_STATE_AWAITING_ACK = 1;
    public static final int HANDSHAKE_STATE_SENDING_GROUP_SPECS = 2;
    public static final int HANDSHAKE_STATE_AWAITING_INSTRUCTIONS = 3;    
    public static final int HANDSHAKE_STATE_ABORT = 4;    
    public static final int HANDSHAKE_STATE_DUMB_PROXY_MODE = 5;    
    public static final int HANDSHAKE_STATE_SHUTDOWN = -1;    
	/**
	 * Collects one handshake message up to its end marker; m_handshakeInputRead is the fill count
	 * and is kept across ticks, so a message may arrive over several reads.
	 */
	private byte[] m_handshakeInputBuffer = new byte[4096];
	private int m_handshakeInputRead = 0;  
	/**
	 * Shown in a dialog when the ABORT state is processed on the next input tick.
	 */
	private String m_errorToServer = null;
	/**
	 * The server's k field, turned by GluMPProtocol.generateEncryptedValue into the v field of the
	 * group-spec packet.
	 */
	private String m_secKey = null;
	private boolean m_userBlockedDirectConnection = false;
	/**
	 * Guards the handshake state and the split-mode flag, which disconnect can change from another
	 * thread.
	 */
	private Object HANDSHAKE_STATE_LOCK = new Object();

	public static final String TEST_KEY = "coolstuff";

	public void setUserBlockedDirectConnection(boolean blocked) {
	    // Sent as nodconn in the group-spec packet, so it only matters before that packet goes
	    // out.
	    m_userBlockedDirectConnection = blocked;
	}
    
    private byte[] m_fileOutputBuffer = new byte[8192];
    
	private File m_outputFile = null;
	/**
	 * Bytes to skip once when the file is opened, and bytes still to send; the latter drops by
	 * each chunk written.
	 */
	int m_outputFileOffset = 0;
	int m_outputFileLength = 0;
	private FileInputStream m_outputFIS = null;
        
    public abstract void log(String s, Exception ex);
    
    public void log(String s) { log(s, null); }
    
    public abstract void processErrorCode(int code);

    /**
     * Gets the socket's own stream, called every tick outside split mode even when nothing is
     * waiting, or in split mode a stream over one reassembled chunk.
     */
    public abstract void tickInputStream(InputStream is) throws Exception;
    
    /**
     * Called every tick while the config is CUSTOM; exceptions are logged and custom mode
     * continues.
     */
    public abstract void tickCustomOutputStream(OutputStream os) throws Exception;
    
    public abstract void onMPServDirectConnectionInstruction(String ip);
    
    public abstract void onMPServRedirectInstruction(String proxyAddress);
    
    public abstract void onProxyConnected();
    
    public abstract void onSocketShutdown();
    
    public abstract void onDestroy(); // called only after all sockets can be assumed safe to shutdown
    
    /**
     * Starts offline; nothing connects until a mode is set and start runs the thread.
     */
    public GluSocket(boolean isMPServerConnection) {
        m_connectFailedAt = System.currentTimeMillis() - CONNECT_RETRY_TIMER - 1;
    	m_isMPServConnection = isMPServerConnection;
    }
    
    public boolean isMPServConnection() { return m_isMPServConnection; }
    
    public boolean isRunning() { return m_running; }
    
    /**
     * True in server or client mode even while still listening or retrying, not only once a socket
     * exists.
     */
    public boolean isConnectedToPeer() { return m_socketMode > 0; }

    @Override
    public void start() {
        super.start();
        // Set after super.start, so run may already be executing while isRunning is still false.
        m_running = true;
    }
    
    /**
     * Each tick first makes sure a socket exists (listen and accept, or connect with retries) or
     * probes that the peer is still there, then does one read and one write, then sleeps 15 ms.
     * Breaking the tick label goes on to that sleep, while continuing threadRunning skips it.
     * After the loop ends, the sockets are destroyed before onDestroy.
     */
    @Override
    public void run() {
        threadRunning:
        while(m_socketMode > SOCKET_SHUTDOWN) {

            tick:
            if(m_socketMode > SOCKET_OFFLINE) { // if offline, just sleep and next tick.
            	// Accept socket or init a server side socket.
                try {
                    // The listener exists only while waiting for the first peer: accept blocks the
                    // thread, and the listener is then closed so only one peer is served. The tick
                    // that gets the socket does no reads.
                    if(m_socketMode == SOCKET_SERVER_SOCKET && m_serverSocket == null) {
                        m_serverSocket = GluUtil.createServerSocket(m_port);
                        if(m_serverSocket == null) {
                            log("Cannot listen on port " + m_port);
                            m_socketMode = SOCKET_OFFLINE;
                            continue threadRunning;
                        }
                        
                        log("Listening on port " + m_port);
                        try {
                        	m_acceptingSocket = true;
                        	// Blocks until a peer connects or shutdown closes the listener, which
                        	// makes accept throw.
                        	m_socket = m_serverSocket.accept();
                        	m_acceptingSocket = false;
                        	try { m_serverSocket.close(); } catch(Exception e) {}
                        	if(m_socket == null) throw new Exception("Connect failed silently.");
                        	log("Connection established with " + m_socket.getInetAddress().getHostName());
                        } catch(Exception e2) {
                        	m_acceptingSocket = false;
                        	log("Server socket accept failed: " + e2, e2);
                        	// shutdown() breaks the wait by closing the listener; its SHUTDOWN stays.
                        	if(m_socketMode != SOCKET_SHUTDOWN) m_socketMode = SOCKET_OFFLINE;
                        	continue threadRunning;
                        }
                        break tick;
                    } else if(m_socketMode == SOCKET_CLIENT_SOCKET && m_socket == null) {
                    	// Connects only once more than 3000 ms have passed since the last failure;
                    	// otherwise the tick just sleeps.
                    	if(System.currentTimeMillis() - m_connectFailedAt > CONNECT_RETRY_TIMER) {
                    	log("Attemtping to connect...");
                        m_socket = GluUtil.createSocket(m_ip, m_port);
                        if(m_socket == null) {
                        	if(m_connectRetries < MAX_CONNECT_RETRIES) {
	    					    m_connectFailedAt = System.currentTimeMillis();
	    					    m_connectRetries++;
	    					    log("Connect failed. Retry #" + m_connectRetries + " in " + CONNECT_RETRY_TIMER + "ms");
	    					    break tick;                        		
                        	} else {
    	                        log("Socket connection failed...");
    	                        // OFFLINE makes the next tick run destroySockets instead of
    	                        // reading.
    	                        m_socketMode = SOCKET_OFFLINE;
    	                        continue threadRunning;
                        	}
                        } else {
                            log("Socket connection success!");
                            break tick;
                        }
                    	} else {
                    		// Wait my turn for connect again.
                    		break tick;
                    	}
                    } else if(isPeerClosed()) {
                        // The probe saw end of stream; going OFFLINE lets the next tick release
                        // the socket.
                        log("Peer closed connection.");
                        m_socketMode = SOCKET_OFFLINE;
                        continue threadRunning;
                    }
                } catch(Exception e) {
                    log("IO failed? " + e, e);
                    // Any failure creating or probing a socket goes OFFLINE, but the loop still
                    // sleeps before the next tick.
                    m_socketMode = SOCKET_OFFLINE;
                    break tick;
                }
            	// Do socket reads and writes.
            	try {
            		// READ
            		boolean norespond = false;

            		// Always set by this point, because isPeerClosed runs on every tick that
            		// reaches here with an existing socket.
            		InputStream is = m_socketInput;
            		
            		// each split packet starts with a 3 byte header: type, then 16 bit length
            		while(m_splitSocketMode && m_splitSocketLengthRemaining == 0) {
            			// A header is taken only when all 3 bytes are waiting, so it is never
            			// split across ticks; with fewer, this tick reads nothing. The loop
            			// repeats after a zero-length header. Example: bytes 0x07 0x01 0x2C give a
            			// length of 256 + 44 = 300.
            			int avail = is.available();
            			if(avail >= 3) {
            				// The type byte is discarded.
            				is.read();
            				m_splitSocketLengthRemaining = is.read() << 8;
            				m_splitSocketLengthRemaining += is.read();
            				if(MP.DEBUGGING) log("read the bytes. m_splitSocketLengthRemaining=" + m_splitSocketLengthRemaining);
            			} else {
            				norespond = true;
            				break;
            			}
            		}
            		
            		if(!norespond) {

            			if(m_splitSocketMode) {
                			if(m_splitSocketLengthRemaining > 0) {
                				// Asks for no more than the packet's remainder or the buffer's
                				// free space; read may return fewer bytes, and the rest comes on
                				// later ticks.
                				int toRead = Math.min(m_splitSocketLengthRemaining, m_hiddenInputBuffer.length - m_hiddenInputBufferLength);
                				int lenRead = is.read(m_hiddenInputBuffer, m_hiddenInputBufferLength, toRead);
                				m_hiddenInputBufferLength += lenRead;
	    		        		m_splitSocketLengthRemaining -= lenRead;
                			}
	    		        // A chunk is handed on when the packet is complete or the 16384-byte
	    		        // buffer is full, so a long packet reaches tickInputStream in pieces.
	    		        // Example: a 20000-byte packet arrives as 16384 bytes, then 3616.
	    		        if((m_splitSocketLengthRemaining == 0 || m_hiddenInputBufferLength == m_hiddenInputBuffer.length) && m_hiddenInputBufferLength > 0) {
	    		        	ByteArrayInputStream bais = new ByteArrayInputStream(m_hiddenInputBuffer, 0, m_hiddenInputBufferLength);
	    		        	// The stream reads the same array, which is only refilled on a later
	    		        	// tick, after tickInputStream has returned.
	    		        	m_hiddenInputBufferLength = 0;
	    		        	tickInputStream(bais);
	    		        }
                		} else {
                			
	                		// Outside split mode, an MPServ connection feeds the handshake parser
	                		// until it reaches DUMB_PROXY_MODE; any other connection passes the
	                		// raw stream on.
	                		if(isMPServCurrentlyHandshaking()) {
	                			tickHandshakeInputStream(is);
	                		} else {
	                			tickInputStream(is);
	                		}
                		
            			}
            		}
            		
    				// Writes happen every tick, even when this tick read nothing.
    				if(isMPServCurrentlyHandshaking()) {
    					tickHandshakeOutputStream(m_socket.getOutputStream());
    				} else {
    					tickOutputStream(m_socket.getOutputStream());
    				}
            		
            	} catch(Exception e) {
                    log("IO failed? " + e, e);
                    // A read or write failure drops to OFFLINE, and the next tick destroys the
                    // socket.
                    m_socketMode = SOCKET_OFFLINE;
            	}
            } else {
            	// Offline ticks keep destroying whatever socket is left, so a dropped connection
            	// is released on the next tick.
            	destroySockets();
            }
            
            GluUtil.sleep(15);
        }

        // destroySockets keeps the server socket's reference when closing it throws, so this
        // retries until both are gone. onDestroy relies on that.
        while(m_socket != null || m_serverSocket != null) { // make sure to destroy the sockets.
            destroySockets();
            GluUtil.sleep(15);
        }
        
        onDestroy();
        // Cleared last, so isRunning stays true until onDestroy has returned.
        m_running = false;
    }
    
    /**
     * Shuts input and output before closing. A server socket that fails to close keeps its
     * reference so the caller can try again.
     */
    private void destroySockets() {
        if(m_socket != null) {
            try {
            	if(!m_socket.isInputShutdown()) m_socket.shutdownInput();
            	if(!m_socket.isOutputShutdown()) m_socket.shutdownOutput();
            	if(!m_socket.isClosed()) m_socket.close();
            	m_socket = null;
            } catch(Exception e) {
            	// A connection the peer reset can refuse to shut down; it is closed all the same.
            	log("Socket shutdown failed: " + e, e);
            	try { m_socket.close(); } catch(Exception e2) {}
            	m_socket = null;
            }
            // Cleared so that the next connection gets a fresh pushback stream in isPeerClosed.
            m_socketInput = null;
        }
        if(m_serverSocket != null) {
            try {
            	if(!m_serverSocket.isClosed()) m_serverSocket.close();
                m_serverSocket = null;
            } catch(Exception e) {
            }
        }
        // Also sets the output config to SHUTDOWN and closes any file being streamed, so a later
        // connection must start its output again.
        shutdownOS();
    }
    
    /**
     * Only a read shows that the peer closed. With nothing waiting, it waits 1 ms for a byte, which
     * goes back for the tick's reads, or for the end of the stream.
     */
    private boolean isPeerClosed() throws Exception {
        // The wrapper is kept for the socket's lifetime, so a pushed-back byte stays in place for
        // this tick's reads.
        if(m_socketInput == null) m_socketInput = new PushbackInputStream(m_socket.getInputStream());
        if(m_socketInput.available() > 0) return false;
        m_socket.setSoTimeout(1);
        try {
            int b = m_socketInput.read();
            if(b != -1) m_socketInput.unread(b);
            return b == -1;
        } catch(SocketTimeoutException e) {
            return false;
        } finally {
            // Restores blocking reads for the rest of the tick.
            m_socket.setSoTimeout(0);
        }
    }

    /**
     * Only sets the port and mode; the thread starts listening on its next tick. In server or
     * client mode it only logs.
     */
    public void listenOnPort(int port) {
    	if(m_socketMode == SOCKET_SERVER_SOCKET) {
    		log("Already listening on port " + m_port + ". Try disconnecting first.");
    	} else if(m_socketMode == SOCKET_CLIENT_SOCKET) {
    		log("Already connected to " + m_ip + " on port " + m_port + ". Try disconnecting first.");    		
    	} else {
    		m_port = port;
    		m_socketMode = SOCKET_SERVER_SOCKET;
    	}
    }

    public void connectToServer(String ip, int port) {
    	if(m_socketMode == SOCKET_SERVER_SOCKET) {
    		log("Already listening on port " + m_port + ". Try disconnecting first.");
    	} else if(m_socketMode == SOCKET_CLIENT_SOCKET) {
    		log("Already connected to " + m_ip + " on port " + m_port + ". Try disconnecting first.");    		
    	} else {
    		// A new target gets the full count of retries.
    		m_connectRetries = 0;
            m_connectFailedAt = System.currentTimeMillis() - CONNECT_RETRY_TIMER - 1; // make sure attempts to connect immediate. otherwise lag.
	    	m_ip = ip;
	    	m_port = port;
	    	m_socketMode = SOCKET_CLIENT_SOCKET;
    	}
    }
    
    /**
     * Marks the handshake SHUTDOWN first, so no later state change takes effect, then stops the
     * thread.
     */
    public void disconnect() {
    	if(isMPServCurrentlyHandshaking()) setHandshakeState(HANDSHAKE_STATE_SHUTDOWN);
    	shutdown();
    }
    
    /**
     * Output stops first; the mode change ends run's loop after the current tick. The sockets are
     * destroyed here only during a blocking accept, and otherwise by run after its loop.
     */
    public void shutdown() {
    	shutdownOS();
        m_socketMode = SOCKET_SHUTDOWN; // set first, so the failed accept() sees it
    	if(m_acceptingSocket) {
            destroySockets(); // in case we have an outstanding server accept()
    	}
        onSocketShutdown();
    }
    
    public void stopOutputStream() {
    	disconnectOS();
    }
    
    /**
     * Requires a mode above OFFLINE; tickCustomOutputStream is then called each tick until
     * stopOutputStream or shutdown changes the config.
     */
    public void initCustomOutputStream() {
    	if(!isConnectedToPeer()) {
    		log("Cannot launch custom output stream: Not connected to peer.");
    	} else {
    		m_outputStreamConfig = OUTPUT_STREAM_CONFIG_CUSTOM;
    	}
    }
    
    /**
     * Custom and file output count; NONE and SHUTDOWN do not.
     */
    public boolean isOutputStreaming() { return m_outputStreamConfig > OUTPUT_STREAM_CONFIG_NONE; }

    /**
     * Length defaults to the whole file as an int; a null file gives 0 and is rejected by the full
     * overload.
     */
    public void streamFileToPeer(File fileToStream) { streamFileToPeer(fileToStream, 0, fileToStream == null ? 0 : (int) fileToStream.length()); }
  
    /**
     * Length defaults to whatever lies past the offset.
     */
    public void streamFileToPeer(File fileToStream, int offset) { streamFileToPeer(fileToStream, offset, fileToStream == null ? 0 : (int) (fileToStream.length() - offset)); }

	/**
	 * Each check that fails only logs and returns. On success the file is opened by the next
	 * tickOutputStream, not here.
	 */
	public void streamFileToPeer(File fileToStream, int offset, int length) {
		if(fileToStream == null) { log("No file to stream. (null)"); return; } 
		if(!fileToStream.exists()) {  log("No file to stream. (doesn't exist) " + fileToStream.getAbsolutePath()); return; }
		if(!isConnectedToPeer()) { log("Not connected to peer."); return; }
		if(isOutputStreaming()) { log("Output is already streaming."); return; }
		streamFile(fileToStream, offset, length);
	}
	
	/**
	 * File mode opens the file on the first tick and skips to the offset. Each tick then sends up
	 * to 8192 bytes until the length is sent or EOF. EOF or a failure returns the config to NONE
	 * and closes the file.
	 * Custom-stream errors are only logged, and custom mode stays on.
	 */
	public void tickOutputStream(OutputStream os) {
		if(m_outputStreamConfig == OUTPUT_STREAM_CONFIG_FILE) {
			try {
				if(m_outputFIS == null) {
					m_outputFIS = new FileInputStream(m_outputFile);
					if(m_outputFileOffset > 0) {
						m_outputFIS.skip(m_outputFileOffset);
					}
				}
				// A remaining length of zero or less counts as EOF without reading. Example: 20000
				// bytes, with each read filling its request, go out as 8192, 8192 and 3616, and
				// the following tick ends the stream.
				int len = m_outputFileLength <= 0 ? -1 : m_outputFIS.read(m_fileOutputBuffer, 0, Math.min(m_fileOutputBuffer.length, m_outputFileLength));
				if(len == -1) { // stream EOF
					log("Stream file: EOF reached.");
					disconnectOS();
				} else if(len == 0) { // stream stall
					// Nothing is sent; the read is retried next tick.
					;
				} else {
					os.write(m_fileOutputBuffer, 0, len);
					m_outputFileLength -= len;
				}			
			} catch(Exception e) {
				log("Output send failed.", e);
				disconnectOS();
			}
		} else if(m_outputStreamConfig == OUTPUT_STREAM_CONFIG_CUSTOM) {
			try {
				tickCustomOutputStream(os);
			} catch(Exception e) {
				log("Error ticking custom stream: " + e, e);
			}
		}
	}
	
	/**
	 * A null stream makes the next tick open the file afresh; the config is set last because that
	 * is what starts streaming.
	 */
	private void streamFile(File f, int offset, int length) {
		m_outputFile = f;
		m_outputFileOffset = offset;
		m_outputFileLength = length;
		m_outputFIS = null;
		m_outputStreamConfig = OUTPUT_STREAM_CONFIG_FILE;
	}
	
	private void disconnectOS() {
		m_outputStreamConfig = OUTPUT_STREAM_CONFIG_NONE;
		if(m_outputFIS != null) { try { m_outputFIS.close(); } catch(Exception e) { } }
		m_outputFIS = null;
	}

	/**
	 * Does the same cleanup as disconnectOS but leaves the config at SHUTDOWN.
	 */
	private void shutdownOS() {
		m_outputStreamConfig = OUTPUT_STREAM_CONFIG_SHUTDOWN;
		if(m_outputFIS != null) { try { m_outputFIS.close(); } catch(Exception e) { } }
		m_outputFIS = null;
	}

	/**
	 * A change is taken only if it moves forward or back to NONE or SHUTDOWN, and never once
	 * SHUTDOWN is set; a refused change is logged with a stack trace. Split mode is then
	 * recomputed from the resulting state. Example: from AWAITING_INSTRUCTIONS (3), ABORT (4) and
	 * DUMB_PROXY_MODE (5) are accepted but SENDING_GROUP_SPECS (2) is not.
	 */
	private void setHandshakeState(int state) {
		synchronized(HANDSHAKE_STATE_LOCK) {
			if(m_handshakeState != HANDSHAKE_STATE_SHUTDOWN) {
				if(state > m_handshakeState || state <= HANDSHAKE_STATE_NONE) {
					m_handshakeState = state;
				} else {
					log("Invalid handshake state transition: " + m_handshakeState + " to " + state, new Exception());
				}
			}
			if(m_handshakeState == HANDSHAKE_STATE_DUMB_PROXY_MODE) {
				m_splitSocketMode = true;
			} else {
				m_splitSocketMode = false;
			}
		}
	}
	
	/**
	 * A connection that is not MPServ never handshakes; an MPServ one counts as handshaking in
	 * every state but DUMB_PROXY_MODE, including NONE, ABORT and SHUTDOWN.
	 */
	private boolean isMPServCurrentlyHandshaking() {
	    return m_isMPServConnection && m_handshakeState != HANDSHAKE_STATE_DUMB_PROXY_MODE;
	}
	
	/**
	 * With null no dialog appears. The handshake is reset to NONE before disconnect, which then
	 * marks it SHUTDOWN.
	 */
	private void dieWithHandshakeError(String error) {
		if(error != null) GluUtil.openModalDialog(GluUtil.getString(R.string.IDS_VOIP_ERROR_HEADER), error, GluUtil.getString(R.string.IDS_OK));
		setHandshakeState(HANDSHAKE_STATE_NONE);
		disconnect();	
	}
	
	/**
	 * NONE starts waiting for the server's ack. Each tick then collects bytes up to the
	 * end-of-message marker and acts on the parsed message for the current state. At most one
	 * message is handled per tick; bytes after its marker stay in the stream for later ticks.
	 */
	private void tickHandshakeInputStream(InputStream is) throws Exception {
		// A snapshot, since disconnect may change the state from another thread; SHUTDOWN, being
		// negative, does nothing here.
		int cur = m_handshakeState;
		if(cur >= HANDSHAKE_STATE_NONE) {
			if(cur == HANDSHAKE_STATE_ABORT) {
				dieWithHandshakeError(m_errorToServer);
			} else if(cur == HANDSHAKE_STATE_DUMB_PROXY_MODE) {
				Debug.devDie("Error: tickHandshakeInputStream()");
			} else {
				
				if(cur == HANDSHAKE_STATE_NONE) {
					m_handshakeInputRead = 0;
					setHandshakeState(HANDSHAKE_STATE_AWAITING_ACK);
					cur = HANDSHAKE_STATE_AWAITING_ACK; // dont wait another cycle to process
				}
				
				Hashtable<String, String> kv = null;
				String rawPacket = null;
				
				while(is.available() > 0) {
					int ch = is.read();
					m_handshakeInputBuffer[m_handshakeInputRead] = (byte)ch;
					m_handshakeInputRead++;
					if(m_handshakeInputBuffer[m_handshakeInputRead-1] == GluMPProtocol.HANDSHAKE_EOM) { // got a full segment
						// The marker byte is left out of both the parsed length and the logged
						// text.
						kv = GluMPProtocol.parseHandshakeStringAsHashtable(m_handshakeInputBuffer, m_handshakeInputRead-1);
						rawPacket = new String(m_handshakeInputBuffer, 0, m_handshakeInputRead-1);
						m_handshakeInputRead = 0;
						break;
					} if(m_handshakeInputRead == m_handshakeInputBuffer.length) {
						m_errorToServer = "packet too long > " + m_handshakeInputBuffer.length;
						setHandshakeState(HANDSHAKE_STATE_ABORT);
						return;
					}
				}
				
				if(rawPacket != null) {
					log("Processing packet: " + rawPacket);
				}
				
				if(kv != null) { // no data means just wait.
					
				    // universal handshake errors...
					String errorText;
					// An error ends the handshake with a dialog. A warning only shows a dialog and
					// processing goes on. An ecode goes to processErrorCode, as -1 if it is not a
					// number, and ends the handshake silently. A warning is checked first, so a
					// message carrying both ignores the ecode.
					if((errorText = kv.get("error")) != null) {
						log("Error from server: " + errorText);
						dieWithHandshakeError(errorText);
						return;
					}
					
					if((errorText = kv.get("warning")) != null) {
						log("Warning from server: " + errorText);
						GluUtil.openModalDialog(GluUtil.getString(R.string.IDS_VOIP_WARNING_HEADER), errorText, GluUtil.getString(R.string.IDS_OK));
					} else if((errorText = kv.get("ecode")) != null) {
						log("Got error code from server: " + errorText);
						int ecode = -1;
						try { ecode = Integer.parseInt(errorText); } catch(Exception e) {}						
						processErrorCode(ecode);
						dieWithHandshakeError(null);
						return;
					}
					
					// The key is saved for the reply; moving to SENDING_GROUP_SPECS makes this
					// same tick's output step send the group specs.
					if(cur == HANDSHAKE_STATE_AWAITING_ACK) { // Get server version and key.
						String version = kv.get("v");
						m_secKey = kv.get("k");
						log("Server version is: " + version + ". Client doesn't care about this yet.");
						
						setHandshakeState(HANDSHAKE_STATE_SENDING_GROUP_SPECS);
					} else if(cur == HANDSHAKE_STATE_SENDING_GROUP_SPECS) {
						
						// Messages that get past the error checks in this state are dropped.
						;
						
					} else if(cur == HANDSHAKE_STATE_AWAITING_INSTRUCTIONS) {
						// A proxy key outranks the others. A listen or connectto key leads to the
						// direct-connection callback with connectto's value, null when only listen
						// came. Otherwise redirect is used if present, and a message with none of
						// these is ignored. Only a proxy key changes the state.
						String redirectTo = kv.get("redirect");
						String proxy = kv.get("proxy");
						String connectTo = kv.get("connectto");
						String listen = kv.get("listen");
						
						if(proxy != null) {
							// From here reads go through split mode and writes through
							// tickOutputStream.
							setHandshakeState(HANDSHAKE_STATE_DUMB_PROXY_MODE);
							onProxyConnected();
							return;
						}
						if(listen != null || connectTo != null) {
							onMPServDirectConnectionInstruction(connectTo);
						} else { // Must be redirect.
						    if(redirectTo != null) {
						        onMPServRedirectInstruction(redirectTo);
						    }
						}
					}
				}
			}
		}
	}

	/**
	 * Only SENDING_GROUP_SPECS writes anything. The packet is one line of semicolon-separated
	 * key=value pairs ended by a tilde, sent in one write; the state then moves on so it goes out
	 * once. A failed write ends the handshake with an error dialog.
	 */
	private void tickHandshakeOutputStream(OutputStream os) {
		if(m_handshakeState == HANDSHAKE_STATE_DUMB_PROXY_MODE) {
			Debug.devDie("Error: tickHandshakeOutputStream()");
		} else if(m_handshakeState == HANDSHAKE_STATE_SENDING_GROUP_SPECS) {
			// Built from the key the server sent in its ack.
			byte[] encryptedKey = GluMPProtocol.generateEncryptedValue(m_secKey);
			
			String ip = GluUtil.getClientSelfIP();
			
			String packet =
				"ip" + "=" + ip + ';'
				+ "key" + "=" + TEST_KEY + ';'
				+ "game" + "=" + "fantasybros" + ';'
				+ "v" + "=" + new String(encryptedKey, 0, encryptedKey.length) + ';'
				+ "minusers" + '=' + GluMPProtocol.MIN_GROUP_SIZE + ';'
				+ "maxusers" + '=' + GluMPProtocol.MAX_GROUP_SIZE + ';'
				+ "pversion" + '=' + 1 + ';'
				+ "uid" + '=' + GameLet.instance.m_deviceID + ';'
				+ "locale" + '=' + (MP.UNICODE_TEST ? "jp_JP" : GameLet.instance.m_locale + "_" + GameLet.instance.m_countryCode) + ';'
				+ "autovoip" + '=' + "1" + ';'
			    + "nodconn" + '=' + (m_userBlockedDirectConnection?"1":"0")
				+ '~';
			log("Sending to server: " + packet);
			byte[] packetBA = GluUtil.stringToByteArray(packet);
			try {
				os.write(packetBA);
			} catch(Exception ex) {		
				dieWithHandshakeError(GluUtil.getString(R.string.IDS_MPVOIP_UNKNOWN_ERROR));
				return;
			}
			setHandshakeState(HANDSHAKE_STATE_AWAITING_INSTRUCTIONS);
		}
	}
}
