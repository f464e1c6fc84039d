/*
 * Tests the peer-to-peer voice chat in both roles: the game listening while the test dials in, and
 * the game connecting out to a ServerSocket the test opens on the same port. Each test enters the
 * game with voice chat initialized and keeps the current socket thread in socketThread; the @After
 * method destroys voice chat and waits for that thread to end. Speech is built as AMR frames
 * without the file header. The test writes the recorder's output file itself before speech starts,
 * and reads the file the game writes for the peer's speech. Console messages, read by reflection,
 * confirm outcomes that leave no trace on a socket.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice chat as native drives it through GluJNICallback.voipEvent, with Glu-Voip switched on, on
 * loopback port 8437 against a plain socket the test holds. The test plays the microphone (the
 * recorder's file) and the media player (its media info).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest
{
	/**
	 * Prefixed to the recorder's file by the test and expected at the start of the file the game
	 * writes; the socket carries frames without it.
	 */
	private static final byte[] HEADER = "#!AMR\n".getBytes();

	/**
	 * Reassigned after each connect, because IPVOIP.m_voipSocketThread is read anew per
	 * connection.
	 */
	private Thread socketThread;

	/** The game entered, voice chat started as onCreate does with Glu-Voip=true. */
	private void enterGameWithVoip() throws Exception
	{
		Host.enterGame();
		// Drops any instance left from entering the game, so initialize runs again with
		// Settings.VOIP on.
		GluVOIP.destroy();
		Settings.VOIP = true;
		GluVOIP.initialize();
		socketThread = IPVOIP.m_voipSocketThread;
	}

	/** Disconnecting or leaving the game ends the socket thread. */
	@After
	public void stopVoip() throws Exception
	{
		// Switched off before destroy so the static setting does not carry into tests that enter
		// the game without voice chat.
		Settings.VOIP = false;
		GluVOIP.destroy();
		if (socketThread != null)
		{
			// Waits up to 20 s; a thread still alive means disconnecting or destroying did not end
			// it.
			socketThread.join(20000);
			assertFalse(socketThread.isAlive());
		}
	}

	private static int voip(int event, byte[] host)
	{
		// Passes 0 for the second argument and null for the fourth; only the host name bytes vary.
		return GluJNICallback.voipEvent(event, 0, host, null);
	}

	/** n AMR 4.75 kbps frames: a type byte and 12 bytes of body each. */
	private static byte[] frames(int n)
	{
		// For n = 2 the array is 26 bytes: indexes 0 and 13 hold 0x04, and every other byte holds
		// its own index, wrapping past 127 because the cast keeps only the low 8 bits.
		byte[] b = new byte[n * 13];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = i % 13 == 0 ? 0x04 : (byte)i;
		}
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		// copyOf pads the tail with zeros, which the arraycopy then overwrites with b.
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void await(BooleanSupplier done) throws Exception
	{
		// Polls every 20 ms and fails after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static Vector<String> console()
	{
		// Debug.CONSOLE's private message list, read by reflection so tests can look for exact
		// console lines.
		return ReflectionHelpers.getField(Debug.CONSOLE, "m_logBuffer");
	}

	private static Socket dial() throws Exception
	{
		// Retries every 20 ms until the game's listening socket is up, failing after 20 s; only a
		// refused connection is retried.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20))
		{
			try
			{
				return new Socket("localhost", 8437);
			}
			catch (java.net.ConnectException e)
			{
				assertTrue("nobody listens", System.currentTimeMillis() < end);
			}
		}
	}

	@Test
	public void listensAndPlaysThePeersSpeechThenDisconnects() throws Exception
	{
		enterGameWithVoip();
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		assertEquals(1, voip(GluVOIP.VOIP_EVENT_IS_SUPPORTED, null));
		voip(GluVOIP.VOIP_EVENT_LISTEN_FOR_CONNECTION, null);
		try (Socket peer = dial())
		{
			// One second of speech: 50 frames of 20 ms, sent without the file header.
			byte[] speech = frames(50);
			// 650 bytes written raw to the game's side of the call.
			peer.getOutputStream().write(speech);
			File chunk = new File(Environment.getExternalStorageDirectory(), "voicevs0.amr");
			await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
			// The chunk on disk must be the header followed by the same 650 bytes, so the game
			// adds the header before playing it.
			assertArrayEquals(concat(HEADER, speech), Files.readAllBytes(chunk.toPath()));

			voip(GluVOIP.VOIP_EVENT_DISCONNECT, null);
			// Bounds the read so a game that never closes fails the test instead of hanging; -1
			// means the game closed its end.
			peer.setSoTimeout(20000);
			assertEquals(-1, peer.getInputStream().read());
		}
	}

	/** Two calls in one game: the second connects again after the first disconnected. */
	@Test
	public void connectsToTheHostNativeNamesAndSendsSpeech() throws Exception
	{
		enterGameWithVoip();
		try (ServerSocket host = new ServerSocket(8437))
		{
			// Bounds each accept to 20 s, so a connect that never arrives fails rather than hangs.
			host.setSoTimeout(20000);
			for (int call = 0; call < 2; call++)
			{
				voip(GluVOIP.VOIP_EVENT_CONNECT_TO_USER, GluUtil.stringToNativeByteArray("localhost"));
				socketThread = IPVOIP.m_voipSocketThread;
				try (Socket peer = host.accept())
				{
					// The microphone's half second, where the recorder writes it.
					byte[] speech = frames(25);
					File mic = new File(Environment.getExternalStorageDirectory(), "voicesend.amr");
					// Written before speech starts, since the shadowed recorder produces no data
					// of its own; 25 frames make 325 bytes after the header.
					Files.write(mic.toPath(), concat(HEADER, speech));
					voip(GluVOIP.VOIP_EVENT_START_SPEECH, null);
					ShadowMediaRecorder recorder = shadowOf(((IPVOIP)GluVOIP.instance).m_mediaRecorder);
					assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
					assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.getAudioSource());
					assertEquals(mic.getPath(), recorder.getOutputPath());

					peer.setSoTimeout(20000);
					byte[] sent = new byte[speech.length];
					// Reads exactly 325 bytes, which must equal the frames without the header.
					new DataInputStream(peer.getInputStream()).readFully(sent);
					assertArrayEquals(speech, sent);

					voip(GluVOIP.VOIP_EVENT_STOP_SPEECH, null);
					// Stopping speech releases the recorder and clears the field, freeing the
					// microphone for the next call.
					assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
					assertNull(((IPVOIP)GluVOIP.instance).m_mediaRecorder);
					voip(GluVOIP.VOIP_EVENT_DISCONNECT, null);
					assertEquals(-1, peer.getInputStream().read());
				}
				// The first call's thread must end before the loop connects again.
				socketThread.join(20000);
				assertFalse(socketThread.isAlive());
			}
		}
	}

	/** Disconnecting while still waiting for a peer ends the socket thread. */
	@Test
	public void disconnectsWhileListening() throws Exception
	{
		enterGameWithVoip();
		voip(GluVOIP.VOIP_EVENT_LISTEN_FOR_CONNECTION, null);
		// Waits until the socket thread is blocked accepting, so the disconnect hits that state.
		await(() -> ReflectionHelpers.<Boolean>getField(socketThread, "m_acceptingSocket"));
		voip(GluVOIP.VOIP_EVENT_DISCONNECT, null);
		socketThread.join(20000);
		assertFalse(socketThread.isAlive());
	}

	/** Disconnecting while speaking stops the recorder; a peer that hangs up ends the call. */
	@Test
	public void disconnectWhileSpeakingFreesTheMicrophoneAndAPeerHangingUpEndsTheCall() throws Exception
	{
		enterGameWithVoip();
		try (ServerSocket host = new ServerSocket(8437))
		{
			host.setSoTimeout(20000);
			voip(GluVOIP.VOIP_EVENT_CONNECT_TO_USER, GluUtil.stringToNativeByteArray("localhost"));
			try (Socket peer = host.accept())
			{
				// Header only, no frames, so the recorder has a valid file but nothing to send.
				Files.write(new File(Environment.getExternalStorageDirectory(), "voicesend.amr").toPath(), HEADER);
				voip(GluVOIP.VOIP_EVENT_START_SPEECH, null);
				ShadowMediaRecorder recorder = shadowOf(((IPVOIP)GluVOIP.instance).m_mediaRecorder);
				voip(GluVOIP.VOIP_EVENT_DISCONNECT, null);
				assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
				assertNull(((IPVOIP)GluVOIP.instance).m_mediaRecorder);
			}
			socketThread.join(20000);
			voip(GluVOIP.VOIP_EVENT_CONNECT_TO_USER, GluUtil.stringToNativeByteArray("localhost"));
			socketThread = IPVOIP.m_voipSocketThread;
			// Accepting and closing at once is the peer hanging up.
			host.accept().close();
			await(() -> console().contains("Peer closed connection."));
			// A further connect after the hang-up must still reach the host.
			voip(GluVOIP.VOIP_EVENT_CONNECT_TO_USER, GluUtil.stringToNativeByteArray("localhost"));
			host.accept().close();
		}
	}

	/** Speech before any connection, and a connection nobody answers. */
	@Test
	public void speechNeedsAConnectionAndARefusedConnectIsRetried() throws Exception
	{
		enterGameWithVoip();
		voip(GluVOIP.VOIP_EVENT_START_SPEECH, null);
		// Speech without a connection only logs and creates no recorder.
		assertEquals("Not connected.", console().lastElement());
		assertNull(((IPVOIP)GluVOIP.instance).m_mediaRecorder);

		voip(GluVOIP.VOIP_EVENT_CONNECT_TO_USER, GluUtil.stringToNativeByteArray("localhost"));
		// Nothing listens on the port, so the connect is refused and retried, and the socket stays
		// null.
		await(() -> console().contains("Connect failed. Retry #1 in 3000ms"));
		assertNull(IPVOIP.m_voipSocketThread.m_socket);
	}

	/** Codes native does not define answer 0 and start nothing. */
	@Test
	public void unknownEventCodesAnswerZero() throws Exception
	{
		enterGameWithVoip();
		assertEquals(0, GluJNICallback.voipEvent(99, 1, null, null));
		// The thread captured at initialization was never started by the unknown code.
		assertFalse(socketThread.isAlive());
		assertEquals(0, GluJNICallback.mpEvent(99, 1, null, null));
		// The multiplayer and stereoscopy callbacks also answer 0 for a code they do not define.
		assertEquals(0, GluJNICallback.stereoscopyEvent(99, 1, null));
	}
}
