/*
 * Starts the game through Host and checks native's multiplayer, stereoscopy and handshake answers,
 * and the start-up check of a 4-byte key file in the secure save directory against the saves. Each
 * test calls Host.start itself, and the integrity test calls it three times, so each start sees
 * what the last one left on disk.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Multiplayer and stereoscopy as native asks them, and the integrity check at start. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityAndBackendsTest
{
	@Test
	public void multiplayerIsUnsupported() throws Exception
	{
		Host.start();
		assertEquals(0, GluJNICallback.mpEvent(MP.MP_EVENT_IS_SUPPORTED, 0, null, null));
		// With multiplayer unsupported, a requested 64-byte buffer still comes back at that
		// length.
		assertEquals(64, GluJNICallback.getMPBufferArray(1, 64).length);
	}

	/** The handshake's encrypted value spells each byte as two letters; "0" encrypts to zero bytes. */
	@Test
	public void encryptedValueSpellsEachByteAsTwoLetters()
	{
		assertEquals("VEVE", new String(GluMPProtocol.generateEncryptedValue("0")));
	}

	@Test
	public void stereoscopyIsAnsweredByTheBackendInitPicks() throws Exception
	{
		Host.start();
		// Start-up picks the dummy backend here, which answers 0 to every event in the list,
		// enabling included.
		assertEquals(Stereoscopy.DummyStereoscopy.class, Stereoscopy.instance.getClass());
		int[] events = { Stereoscopy.STEREOSCOPY_EVENT_IS_SUPPORTED, Stereoscopy.STEREOSCOPY_EVENT_ENABLE_STEREOSCOPY,
			Stereoscopy.STEREOSCOPY_EVENT_IS_ENABLED, Stereoscopy.STEREOSCOPY_EVENT_GET_ACTIVE_VARIANT,
			Stereoscopy.STEREOSCOPY_EVENT_DISABLE_STEREOSCOPY };
		for (int event : events)
		{
			assertEquals(0, GluJNICallback.stereoscopyEvent(event, 0, null));
		}
	}

	/** First run writes the key, a matching key keeps the saves, another key wipes them with a popup. */
	@Test
	public void integrityKeyIsWrittenKeptAndAMismatchWipesTheSaves() throws Exception
	{
		Host.start();
		// The key path is the secure directory's path string with "d" appended.
		File key = new File(GluUtil.getSecureSaveDirectory() + "d");
		byte[] written = Files.readAllBytes(key.toPath());
		assertEquals(4, written.length);
		File save = new File(GluUtil.getLocalSaveDirectory(), "game.sav");
		File secure = new File(GluUtil.getSecureSaveDirectory(), "game.sav");
		// Both save files are created so the next starts can show whether they are kept or
		// removed.
		Files.write(save.toPath(), written);
		Files.write(secure.toPath(), written);

		Host.start();
		assertTrue(save.exists() && secure.exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Flipping the low bit of the last byte makes the stored key differ by one bit.
		written[3] ^= 1;
		Files.write(key.toPath(), written);
		Host.start();
		assertFalse(save.exists() || secure.exists());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		assertEquals(GluUtil.getString(R.string.DEBUG_FROM_DEBUG_TO_RELEASE), shadowOf(popup).getMessage().toString());
		// The popup's callback is Debug.iCallback(int), looked up by reflection for the
		// comparison.
		assertEquals(Debug.class.getMethod("iCallback", int.class), GameLet.instance.m_dialogCallback);
		Button ok = popup.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(GluUtil.getString(R.string.IDS_OK), ok.getText().toString());
		// OK closes the popup once the looper runs, and the game keeps going.
		ok.performClick();
		Host.idle();
		assertFalse(popup.isShowing());
		assertFalse(GameLet.instance.isFinishing());
	}
}
