/*
 * Drives the game's sound, music, movie and vibration callbacks through GluJNICallback as native
 * code would, and checks the effect on Robolectric's shadowed AudioTrack, MediaPlayer, VideoView
 * and Vibrator. Each test first brings the app into the game through Host. It then registers
 * listeners or media info on the shadows before the callback that creates the track or player,
 * because the listeners only see objects made after they are set. Files the game plays are written
 * by packFile, and PCM given to any track collects in the shared pcm buffer. tearDown stops PCM
 * and music after each test that created the sound device.
 */
package com.nordanix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	/**
	 * Every byte handed to any AudioTrack, in write order, appended by the listener from listen();
	 * tests check its size or content after writes.
	 */
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	/**
	 * One entry per write, so tracks.get(0) is the first track that received data.
	 */
	private final List<AudioTrack> tracks = new ArrayList<>();

	@After
	public void tearDown()
	{
		// Runs only when the sound device exists; the two calls use the codes the tests use to
		// stop PCM and music, so no track or player is left running into the next test.
		if (DeviceSound.instance != null)
		{
			GluJNICallback.soundEvent(3, 0, null);
			GluJNICallback.mp3Event(5, 0, null);
		}
	}

	private static byte[] bytes(String s)
	{
		// ISO-8859-1 maps each char below 256 to exactly one byte, so "theme.mp3" becomes its 9
		// ASCII bytes, the form in which the callbacks take names.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A file where the resource pack goes; its text is what the media shadows know it by. */
	private static File packFile(String name) throws Exception
	{
		File f = new File(GluUtil.getLocalSaveDirectory(), name);
		// The content is the name itself, which the descriptor transform in musicFromThePack reads
		// back and matches against the media info registered under that name.
		Files.write(f.toPath(), name.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	private void listen()
	{
		// Must be registered before initAudioPlayback's writes; the lambda records the track and
		// copies the written bytes into pcm.
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> { tracks.add(t); pcm.write(data, 0, data.length); });
	}

	private static void await(long mark, String line) throws Exception
	{
		// Polls the host log every 20 ms, at most 1000 times (about 20 s), for a line starting
		// with the given text; the leading newline lets a match on the log's first line count too.
		for (int i = 0; i < 1000 && !("\n" + Host.logSince(mark)).contains("\n" + line); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(line, ("\n" + Host.logSince(mark)).contains("\n" + line));
	}

	/** PCM: the track is built, native is asked for data, its bytes reach the track; pause, resume, stop. */
	@Test
	public void pcmSoundFromNative() throws Exception
	{
		Host.enterGame();
		listen();
		long mark = Host.mark();
		// 16-bit stereo at 22050 Hz; the game reacts by asking native code for data, which shows
		// as requestAudioData in the log.
		GluJNICallback.initAudioPlayback(16, 2, 22050);
		await(mark, "requestAudioData");
		// Native code fills the array the game hands out and returns it with code 6 and length 4;
		// those four bytes must reach the track unchanged.
		byte[] buf = GluJNICallback.getAudioDataArray(4);
		System.arraycopy("PCM!".getBytes(StandardCharsets.ISO_8859_1), 0, buf, 0, 4);
		assertEquals(0, GluJNICallback.soundEvent(6, 4, buf));
		assertEquals("PCM!", pcm.toString("ISO-8859-1"));
		AudioTrack track = tracks.get(0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// Answers 0 here because the audio manager reports no other music; the next test sees 1.
		assertEquals(0, GluJNICallback.soundEvent(7, 0, null));
		// A level of 3 shows up as 0.3 on the track's left volume.
		GluJNICallback.soundEvent(5, 3, null);
		assertEquals(0.3f, (float)ReflectionHelpers.getField(track, "mLeftVolume"), 1e-4);
		GluJNICallback.soundEvent(1, 0, null);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		GluJNICallback.soundEvent(2, 0, null);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		GluJNICallback.soundEvent(3, 0, null);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		// After the stop a further write adds nothing, so pcm stays at the 4 bytes written
		// earlier.
		GluJNICallback.soundEvent(6, 4, buf);
		assertEquals(4, pcm.size());
	}

	/** Before audio is set up, the sound events do nothing; with other music playing, native's bytes become silence until the user turns sound on. */
	@Test
	public void soundEventsBeforeSetupAndWhileOtherMusicPlays() throws Exception
	{
		Host.start();
		// Before the game is entered there is no sound device, and the event still answers 0.
		assertEquals(0, GluJNICallback.soundEvent(6, 1, new byte[1]));
		Host.enterGame();
		listen();
		// After entering but before initAudioPlayback, codes 1 through 6 each answer 0 and no
		// track receives any data.
		for (int code = 1; code <= 6; code++)
		{
			assertEquals(0, GluJNICallback.soundEvent(code, 1, new byte[] { 1 }));
		}
		assertEquals(0, pcm.size());
		shadowOf((AudioManager)GameLet.instance.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		Host.enterGame();
		// With other music reported active, the same query that answered 0 in the first test now
		// answers 1.
		assertEquals(1, GluJNICallback.soundEvent(7, 0, null));
		GluJNICallback.initAudioPlayback(16, 1, 22050);
		byte[] buf = GluJNICallback.getAudioDataArray(2);
		buf[0] = buf[1] = 9;
		// The first {9, 9} reaches the track as {0, 0}; after code 4 the second arrives unchanged,
		// giving {0, 0, 9, 9} in all.
		GluJNICallback.soundEvent(6, 2, buf);
		GluJNICallback.soundEvent(4, 0, null);
		GluJNICallback.soundEvent(6, 2, buf);
		assertArrayEquals(new byte[] { 0, 0, 9, 9 }, pcm.toByteArray());
	}

	/** Music: mp3Event plays the named file from the pack, pauses, resumes, seeks, sets the volume, disables and enables, stops. */
	@Test
	public void musicFromThePack() throws Exception
	{
		Host.enterGame();
		List<MediaPlayer> players = new ArrayList<>();
		// Registered before any play so every created player is collected; the test reads the most
		// recently created one.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		// The shadow knows a file by its text, read through the descriptor the game hands over.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try { return new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.ISO_8859_1); }
			catch (Exception e) { throw new RuntimeException(e); }
		});
		for (String name : new String[] { "theme.mp3", "boss.mp3" })
		{
			// Each name gets 60 s of media so the shadow can prepare it, and packFile writes the
			// file the game opens.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(60000, 0));
			packFile(name);
		}
		assertEquals(0, GluJNICallback.mp3Event(1, 0, bytes("missing.mp3")));
		assertEquals(0, GluJNICallback.mp3Event(16, 0, null));
		// A second argument of 1 makes the player loop.
		GluJNICallback.mp3Event(1, 1, bytes("theme.mp3"));
		MediaPlayer mp = players.get(players.size() - 1);
		ShadowMediaPlayer theme = shadowOf(mp);
		assertEquals(DataSource.toDataSource("theme.mp3"), theme.getDataSource());
		assertTrue(mp.isLooping());
		// Query 16 answers 1 while playing, 0 after code 2 pauses, and 1 again after code 3
		// resumes.
		assertEquals(1, GluJNICallback.mp3Event(16, 0, null));
		GluJNICallback.mp3Event(2, 0, null);
		assertEquals(0, GluJNICallback.mp3Event(16, 0, null));
		GluJNICallback.mp3Event(3, 0, null);
		assertEquals(1, GluJNICallback.mp3Event(16, 0, null));
		GluJNICallback.mp3Event(4, 5000, null);
		// Lets pending main-looper work run before the position is read.
		Host.idle();
		assertEquals(5000, mp.getCurrentPosition());
		// A level of 30 becomes 0.3, so music takes hundredths where soundEvent took 3 for 0.3.
		GluJNICallback.mp3Event(15, 30, null);
		assertEquals(0.3f, theme.getLeftVolume(), 1e-4);
		GluJNICallback.mp3Event(8, 0, null);
		assertEquals(0.4f, theme.getRightVolume(), 1e-4);
		GluJNICallback.mp3Event(9, 0, null);
		assertEquals(0.3f, theme.getLeftVolume(), 1e-4);
		GluJNICallback.mp3Event(10, 0, null);
		assertEquals(0f, theme.getLeftVolume(), 1e-4);
		GluJNICallback.mp3Event(11, 0, null);
		assertEquals(1f, theme.getLeftVolume(), 1e-4);
		// A new file played while the last one is paused can be paused in turn.
		GluJNICallback.mp3Event(2, 0, null);
		GluJNICallback.mp3Event(1, 0, bytes("boss.mp3"));
		assertEquals(1, GluJNICallback.mp3Event(16, 0, null));
		GluJNICallback.mp3Event(2, 0, null);
		assertEquals(0, GluJNICallback.mp3Event(16, 0, null));
		// After code 6 a play request leaves nothing playing, and code 7 does not start that file;
		// only the later play request does.
		GluJNICallback.mp3Event(6, 0, null);
		GluJNICallback.mp3Event(1, 0, bytes("theme.mp3"));
		GluJNICallback.mp3Event(7, 0, null);
		assertEquals(0, GluJNICallback.mp3Event(16, 0, null));
		GluJNICallback.mp3Event(1, 0, bytes("theme.mp3"));
		assertEquals(1, GluJNICallback.mp3Event(16, 0, null));
		assertEquals(1f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 1e-4);
		// Code 5 stops the music, and the query then answers 0.
		GluJNICallback.mp3Event(5, 0, null);
		assertEquals(0, GluJNICallback.mp3Event(16, 0, null));
	}

	/** The voice chat's queue: a file asked for after stopOne or stopAll plays at once, not queued. */
	@Test
	public void voiceQueuePlaysAgainAfterAStop() throws Exception
	{
		Host.enterGame();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every source gets 1 s of media, so each player the queue makes can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		GluSoundQueue queue = new GluSoundQueue();
		File speech = packFile("vs0.amr");
		queue.playSound(speech, false);
		queue.stopOne();
		// The stop must leave the queue free: this request creates a second player that starts at
		// once instead of waiting behind the first.
		queue.playSound(speech, false);
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		queue.stopAll();
		queue.playSound(speech, false);
		assertEquals(3, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
	}

	/** Movies: movieEvent plays the named movie from the pack over the game, which goes on without repaint; pause, resume, skip by touch, stop. */
	@Test
	public void movieOverTheGame() throws Exception
	{
		RuntimeEnvironment.setQualifiers("w854dp-h480dp");
		Host.enterGame();
		File intro = packFile("intro.mp4");
		// Answers 0 for a name with no file and while no movie plays, and 1 once intro.mp4 starts.
		assertEquals(0, GluJNICallback.movieEvent(1, 0, bytes("missing.mp4")));
		assertEquals(0, GluJNICallback.movieEvent(5, 0, null));
		assertEquals(1, GluJNICallback.movieEvent(1, 0, bytes("intro.mp4")));
		// Runs the posted main-looper work that shows the video view before the view is read.
		Host.idle();
		GluVideoView video = GluVideoView.instance;
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(intro.getAbsolutePath(), shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(1, GluJNICallback.movieEvent(5, 0, null));
		long mark = Host.mark();
		// Runs up to 30 frames until a tickAndDraw line appears; the regex then requires a
		// tickAndDraw line whose last number is 0 while the movie covers the game.
		for (int i = 0; i < 30 && !Host.logSince(mark).contains("tickAndDraw"); i++)
		{
			Host.frames(1);
		}
		assertTrue(Host.logSince(mark), Host.logSince(mark).matches("(?s).*tickAndDraw \\d+ 0\n.*"));
		GluJNICallback.movieEvent(2, 0, null);
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		GluJNICallback.movieEvent(3, 0, null);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Code 6 with 1 lets a touch skip the movie; the tap lands 10 px inside the view's
		// top-left corner.
		GluJNICallback.movieEvent(6, 1, null);
		Host.tap(Host.content(), video.getLeft() + 10, video.getTop() + 10);
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(0, GluJNICallback.movieEvent(5, 0, null));
		GluJNICallback.movieEvent(1, 0, bytes("intro.mp4"));
		Host.idle();
		GluJNICallback.movieEvent(4, 0, null);
		Host.idle();
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		assertEquals(0, GluJNICallback.movieEvent(5, 0, null));
		// a movie that plays to its end ends by itself
		GluJNICallback.movieEvent(1, 0, bytes("intro.mp4"));
		Host.idle();
		// Completion is delivered by calling the view's listener directly; the game then hides the
		// view and reports no movie.
		shadow.getOnCompletionListener().onCompletion(null);
		Host.idle();
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(0, GluJNICallback.movieEvent(5, 0, null));
	}

	/** Where movies play in an activity of their own, the pack's movie is still there after it has played. */
	@Test
	public void movieInItsOwnActivityKeepsItsFile() throws Exception
	{
		RuntimeEnvironment.setQualifiers("w854dp-h480dp");
		Host.enterGame();
		// This OS level with an empty second argument sends movies to DeviceMovieActivity, as the
		// started intent then shows.
		GluUtil.determineVideoPlaybackSettings(GluUtil.ANDROID_OS_2_0, "");
		File intro = packFile("intro.mp4");
		assertEquals(1, GluJNICallback.movieEvent(1, 0, bytes("intro.mp4")));
		Host.idle();
		Intent movie = shadowOf(GameLet.instance).getNextStartedActivity();
		// setup() creates, starts and resumes the activity with the exact intent the game started.
		ActivityController<DeviceMovieActivity> dma = Robolectric.buildActivity(DeviceMovieActivity.class, movie).setup();
		assertEquals(intro.getAbsolutePath(), shadowOf(DMAVideoView.instance).getVideoPath());
		shadowOf(DMAVideoView.instance).getOnCompletionListener().onCompletion(null);
		assertTrue(dma.get().isFinishing());
		// The full teardown runs before the check, so the pack file must survive the activity's
		// destruction.
		dma.pause().stop().destroy();
		assertTrue(intro.exists());
	}

	/** A movie asked for before the game's layout, on the download screen, is not played. */
	@Test
	public void movieBeforeTheGameLayoutIsNotPlayed() throws Exception
	{
		RuntimeEnvironment.setQualifiers("w854dp-h480dp");
		Host.start();
		Host.surface();
		packFile("intro.mp4");
		// Only start and surface ran, so the game was never entered and the request answers 0.
		assertEquals(0, GluJNICallback.movieEvent(1, 0, bytes("intro.mp4")));
	}

	/** vibrationEvent vibrates for the time native gives, and stops. */
	@Test
	public void vibration() throws Exception
	{
		Host.enterGame();
		Vibrator v = (Vibrator)GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);
		// Code 1 with 300 vibrates for 300 ms; code 0 stops it.
		GluJNICallback.vibrationEvent(1, 300);
		assertTrue(shadowOf(v).isVibrating());
		assertEquals(300, shadowOf(v).getMilliseconds());
		GluJNICallback.vibrationEvent(0, 0);
		assertFalse(shadowOf(v).isVibrating());
	}
}
