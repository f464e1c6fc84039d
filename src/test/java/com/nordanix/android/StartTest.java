package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** GameLet, the GL probe and loadResourceMenu lead a fresh install to the download prompt. */
	@Test
	public void freshStartReachesTheDownloadScreen() throws Exception
	{
		long mark = Host.mark();
		Host.start();
		assertTrue(Host.content() instanceof GameLet.DummyGLView);
		Host.surface();
		Host.draw();
		assertTrue(Host.content() instanceof ResDownloadViewGroup);
		assertEquals(ResFileDownloadView.ST_DOWNLOAD_PROMPT, ResFileDownloadView.instance.m_state);
		String log = "\n" + Host.logSince(mark);
		assertTrue(log, log.contains("\ninitJNILink ") && log.contains("\nsetJavaGeneratedConstants "));
	}

	/** The activity made again in the same process links the same library. */
	@Test
	public void recreatedActivityLinksTheSameLibrary() throws Exception
	{
		Host.start();
		Host.surface();
		String library = GameLet.LIBRARY;
		Host.controller.recreate();
		Host.surface();
		assertEquals(library, GameLet.LIBRARY);
	}
}
