/*
 * Voice chat transport that starts on a relay proxy socket and, on server instruction, switches
 * either to a direct peer socket or to a different proxy. ProxyVOIPSocket passes the server's
 * direct-connection and redirect instructions back to the outer object. That object's three state
 * fields record whether a direct socket is in use, whether this side listens, and the peer
 * address. Each switch points m_voipSocketThread at a new socket, shuts the old one down, and
 * starts the socket thread.
 */
package com.nordanix.android;

public class GluProxyVOIP extends IPVOIP
{
	private boolean m_usingIPVOIP = false;
	private boolean m_isListeningClient = false;
	private String m_ipVOIPPeer = null;
	private boolean m_userBlockedDirectConnection = false;
	
	public GluProxyVOIP()
	{
		m_voipSocketThread = new ProxyVOIPSocket();
	}
	
	@Override
	public int getType()
	{
		return MP.MP_METHOD_GLU_PROXY_CONNECTION;
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	@Override
	public void handleDestroy()
	{
		super.handleDestroy();
	}
	
	@Override
	public void connect() {}
	
	@Override
	public void connectToUser(FriendInfo friendToConnectTo, String host)
	{
		// The direct-connection state is cleared so that every new call starts on the proxy path.
		m_usingIPVOIP = false;
		m_isListeningClient = false;
		m_ipVOIPPeer = null;
		
		// A direct socket left over from an earlier fallback is replaced by a new proxy socket,
		// unless it is still connected to a peer, in which case the call returns without
		// connecting. An existing proxy socket is kept as it is.
		if (m_voipSocketThread != null 
				&& (m_voipSocketThread instanceof ProxyVOIPSocket) == false)
		{
			if (m_voipSocketThread.isConnectedToPeer())
			{
				Debug.CONSOLE.logConsole("Already connected.");
				return;
			}
		
			// The field is repointed before the old socket is shut down, so the shutdown acts on a
			// socket this object no longer holds.
			GluVOIPSocket old = m_voipSocketThread;
			m_voipSocketThread = new ProxyVOIPSocket();
			old.shutdown();
		}
		
		super.connectToUser(friendToConnectTo, host);
	}
	
	@Override
	public void disconnect()
	{
		super.disconnect();
	}

	@Override
	public boolean isConnected()
	{
		return super.isConnected();
	}

	@Override
	public boolean isReadyForConnection()
	{
		return super.isReadyForConnection();
	}

	@Override
	public void startSpeech()
	{
		super.startSpeech();
	}

	@Override
	public void stopSpeech()
	{
		super.stopSpeech();
	}	
	
	@Override
	public void listenForConnection()
	{
		// Listening is delegated only after a fallback that received no peer address; on the proxy
		// path the request is just logged.
		if (m_usingIPVOIP && m_isListeningClient)
			super.listenForConnection();
		else
			Debug.log("No listening in proxy voip. Fix your native code.");
	}
	
	/**
	 * Switches to a direct socket. A null address means wait for the peer; otherwise connect to it
	 * on PORT_VOIP.
	 */
	private void fallBackToDirectConnection(String ipAddr)
	{
		// The flags are set before listenForConnection is called below, because that method
		// delegates only when both m_usingIPVOIP and m_isListeningClient are true.
		m_usingIPVOIP = true;

		// No peer address means we wait for the peer to connect to us
		if (ipAddr == null)
		{
			m_isListeningClient = true;
		}
		else
		{
			m_isListeningClient = false;
		}
		
		m_ipVOIPPeer = ipAddr;
		
		GluVOIPSocket old = m_voipSocketThread;
		m_voipSocketThread = new GluVOIPSocket();
		old.shutdown();
		
		startVOIPSocketThread();
		
		if (m_isListeningClient)
		{
			listenForConnection();
		}
		else
		{
			doConnectToServer(m_ipVOIPPeer, GluMPProtocol.PORT_VOIP);
		}
		
	}
	
	/**
	 * The reverse of a fallback: the direct-connection state is cleared and a new proxy socket
	 * replaces the current one before the new address is parsed.
	 */
	private void connectToDifferentProxy(String proxyAddress)
	{
		m_usingIPVOIP = false;
		m_isListeningClient = false;
		m_ipVOIPPeer = null;
		
		GluVOIPSocket old = m_voipSocketThread;
		m_voipSocketThread = new ProxyVOIPSocket();
		old.shutdown();
		
		startVOIPSocketThread();
		
		// proxyAddress has the form "host:port"
		int port = -1;
		String host = null;
		boolean badRedirect = false;
		// The split is at the first colon: "relay:7000" gives host "relay" and port 7000, while
		// "relay:abc" and "a:b:c" both fail to parse a port and count as bad redirects.
		int idx = proxyAddress.indexOf(':');
		// With no colon or no numeric port, no connection is attempted and only the error dialog
		// follows.
		if (idx == -1)
		{
			badRedirect = true;
		}
		else
		{
			host = proxyAddress.substring(0, idx);
			
			try
			{
				port = Integer.parseInt(proxyAddress.substring(idx + 1));
			}
			catch (Exception e)
			{
				Debug.log("Bad redirection, can't find port: " + e, e);
				badRedirect = true;
			}
			
			if (!badRedirect)
			{
				doConnectToServer(host, port);
			}
		}
				
		// The error dialog is shown only when a GameLet exists, and its message is filled in with
		// the app name and the GameLet's full version string.
		if (badRedirect && GameLet.instance != null)
		{
			final String errHeader = GluUtil.getString(R.string.IDS_VOIP_ERROR_HEADER);
			final String errMessage = String.format(GluUtil.getString(R.string.IDS_MPVOIP_BAD_REDIRECTION), GluUtil.getString(R.string.app_name), GameLet.instance.m_fullVersion);
			final String errButton = GluUtil.getString(R.string.IDS_OK);
			
			GluUtil.openModalDialog(errHeader, errMessage, errButton);
		}
	}
	
	/**
	 * A non-static inner class, so its server-instruction callbacks can call the outer object's
	 * private switching methods.
	 */
	public class ProxyVOIPSocket extends GluVOIPSocket
	{
		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}

		@Override
		public void onSocketShutdown()
		{
			super.onSocketShutdown();
		}

		@Override
		public void onMPServDirectConnectionInstruction(String peerConnectInfo)
		{
			// A null peerConnectInfo makes this side listen, and any other value is dialled on
			// PORT_VOIP.
			fallBackToDirectConnection(peerConnectInfo);
		}

		@Override
		public void onMPServRedirectInstruction(String proxyAddress)
		{
			connectToDifferentProxy(proxyAddress);
		}
		

	}

}
