package com.nordanix.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's example (mvn -q test -Dtest=Play): launches the game as Android does, plays
 * the GL thread's part for 300 frames and saves target/screens/NN-Screen.png at each new screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Play
{
	@Test
	public void play() throws Exception
	{
		Host.start();
		String shown = "";
		int count = 0;
		Object surfaced = null;
		for (int i = 0; i < 300; i++)
		{
			// The window is drawn as the display would draw it; the download view ticks in onDraw.
			Host.draw();
			String screen = Host.content().getClass().getSimpleName()
				+ (ResFileDownloadView.instance == null ? "" : "-" + ResFileDownloadView.instance.m_state);
			if (!screen.equals(shown))
			{
				Host.screenshot(String.format("%02d-%s", ++count, screen));
				shown = screen;
			}
			if (Host.glView() != null && Host.glView() != surfaced)
			{
				surfaced = Host.glView();
				Host.surface();
			}
			if (Host.glView() != null)
			{
				Host.frames(1);
			}
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}
}
