package com.nordanix.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import javax.microedition.khronos.opengles.GL10;

import com.android.vending.billing.MarketBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's part on Robolectric, for Play and the tests. Robolectric gives each test a
 * fresh app folder and external storage, and runs GluApplication before the activity.
 * start(): the events the last test left on its GL thread run first; the store's billing service
 *   (stand-in, stubs/) bound for its intent as on a device, then launches GameLet (created,
 *   started, resumed, visible, window focused); controller is its ActivityController, for later
 *   lifecycle steps. property(key, value): the next start reads
 *   the property so (GameLet.onCreate reads properties.dat, then copies the raw file back).
 * enterGame(): start(), resource pack installed, Play pressed, the game's GL view surfaced and
 *   one frame drawn: native is initialised (GameLet.instance.m_JNIinit).
 * surface(): the GL thread's start on the current GL view's renderer: onSurfaceCreated with GL,
 *   which answers glGetString(GL_EXTENSIONS) with {@link #extensions}, then onSurfaceChanged.
 * frames(n): n onDrawFrame calls, the main looper idled after each (the game throttles to 30/s).
 * idle(): runs what is due on the main looper. until(condition): idles the main looper until the
 *   condition holds (threads of the code under test may answer), at most 10 s. drainGL(): waits until the events queued on the
 *   current GL view's GL thread (queueEvent; Robolectric runs them on a real thread) have run.
 * content(), glView(): the view shown, the GLSurfaceView in it (or null).
 * draw(): draws the window as the display would (ResFileDownloadView ticks in onDraw), then idle().
 * screenshot(name): draws the window into target/screens/name.png.
 * press(widgetID): taps a ResFileDownloadView widget (WIDGET_ID_...). tap(view, x, y): a tap on the touchscreen.
 * key(keyCode): a key pressed and released through the window.
 * webEngine(): plays the device web engine's part for the window's WebViews (Robolectric's has
 *   none): they draw, and get frames and focus as on a device. Again after one is shown or hidden.
 * installResources(): the resource pack where a finished download leaves it; after surface().
 * startServices(cls): Android's part for started services: starts cls with each intent that
 *   startService recorded for it (others are dropped), idling after each, until none is left.
 * mark(), logSince(mark): the native stand-in's log (GLUJNI_LOG) written since the mark.
 */
public class Host
{
	public static String extensions;
	public static ActivityController<GameLet> controller;

	public static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(),
		new Class<?>[] { GL10.class }, (p, m, a) -> m.getName().equals("glGetString")
			? ((Integer)a[0] == GL10.GL_EXTENSIONS ? extensions : "stand-in")
			: m.getReturnType() == int.class ? (Object)0 : m.getReturnType() == boolean.class ? (Object)false : null);

	public static GameLet start() throws InterruptedException
	{
		// Events the last test left queued on its GL thread run before this one starts.
		if (GluView.instance != null && ReflectionHelpers.<Thread>getField(GluView.instance, "mGLThread").isAlive())
		{
			drainGL(GluView.instance);
		}
		extensions = "GL_OES_compressed_ETC1_RGB8_texture";
		// A new process has these statics unset; Robolectric keeps them from the previous test.
		GameLet.LIBRARY = "libgamelib.so";
		GameLet.sm_lastRunDidNotDestroy = false;
		Intent store = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(store,
			new ComponentName(store.getPackage(), MarketBillingService.class.getName()),
			Robolectric.setupService(MarketBillingService.class).onBind(store));
		controller = Robolectric.buildActivity(GameLet.class).setup().windowFocusChanged(true);
		return controller.get();
	}

	public static void property(String key, String value) throws Exception
	{
		Files.write(new File(GluUtil.getLocalSaveDirectory(), "properties.dat").toPath(),
			("\n" + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	public static GameLet enterGame() throws Exception
	{
		start();
		surface();
		installResources();
		draw();
		draw();
		press(ResFileDownloadView.WIDGET_ID_PLAY);
		draw();
		draw();
		surface();
		frames(1);
		return GameLet.instance;
	}

	public static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	private static int sm_startId = 0;

	public static void startServices(Class<? extends Service> cls)
	{
		idle();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
			{
				Robolectric.buildService(cls, i).create().startCommand(0, ++sm_startId);
				idle();
			}
		}
	}

	public static void until(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("Condition not met in 10 s");
			}
			idle();
		}
	}

	public static View content()
	{
		return ((ViewGroup)GameLet.instance.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static GLSurfaceView glView()
	{
		return find(content());
	}

	private static GLSurfaceView find(View v)
	{
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
		{
			GLSurfaceView found = find(((ViewGroup)v).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return v instanceof GLSurfaceView ? (GLSurfaceView)v : null;
	}

	private static GLSurfaceView.Renderer renderer()
	{
		return ReflectionHelpers.getField(glView(), "mRenderer");
	}

	public static void surface()
	{
		GLSurfaceView v = glView();
		renderer().onSurfaceCreated(GL, null);
		renderer().onSurfaceChanged(GL, v.getWidth(), v.getHeight());
		idle();
	}

	public static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			renderer().onDrawFrame(GL);
			idle();
		}
	}

	public static void drainGL() throws InterruptedException
	{
		drainGL(glView());
	}

	private static void drainGL(GLSurfaceView v) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		v.queueEvent(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS))
		{
			throw new IllegalStateException("GL thread events did not drain");
		}
	}

	public static Bitmap draw()
	{
		View w = GameLet.instance.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
		w.draw(new Canvas(b));
		idle();
		return b;
	}

	public static File screenshot(String name) throws Exception
	{
		Bitmap b = draw();
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * The device's web engine's part for each WebView in the window: it has the view draw, and gives
	 * it its frame and its focus, as the engine does through WebView.PrivateAccess. Robolectric puts
	 * its own engine back when a WebView's visibility changes: call this again after that.
	 */
	public static void webEngine()
	{
		webEngine(GameLet.instance.getWindow().getDecorView());
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	private static void webEngine(View v)
	{
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
		{
			webEngine(((ViewGroup)v).getChildAt(i));
		}
		if (v instanceof WebView && !(ReflectionHelpers.getField(v, "mProvider") instanceof Engine))
		{
			WebView.PrivateAccess access = ((WebView)v).new PrivateAccess();
			WebViewProvider.ViewDelegate d = (WebViewProvider.ViewDelegate)Proxy.newProxyInstance(
				Host.class.getClassLoader(), new Class<?>[] { WebViewProvider.ViewDelegate.class }, (p, m, a) ->
					m.getName().equals("setFrame") ? access.super_setFrame((int)a[0], (int)a[1], (int)a[2], (int)a[3])
					: m.getName().equals("requestFocus") ? access.super_requestFocus((int)a[0], (Rect)a[1])
					: m.getReturnType() == boolean.class ? (Object)false : m.getReturnType() == int.class ? (Object)0 : null);
			WebViewProvider real = ReflectionHelpers.getField(v, "mProvider");
			ReflectionHelpers.setField(v, "mProvider", Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] { Engine.class }, (p, m, a) -> m.getName().equals("getViewDelegate") ? d : m.invoke(real, a)));
			v.setWillNotDraw(false);
			v.requestLayout();
		}
	}

	/** A web view's provider when {@link #webEngine()} plays the engine's part. */
	private interface Engine extends WebViewProvider
	{
	}

	public static void press(int widgetID)
	{
		for (ResFileDownloadView.GluWidget w : ResFileDownloadView.instance.m_widgets)
		{
			if (w.getID() == widgetID)
			{
				tap(ResFileDownloadView.instance, (w.m_x + w.m_dx) / 2, (w.m_y + w.m_dy) / 2);
				return;
			}
		}
		throw new IllegalStateException("No widget " + widgetID + " in state " + ResFileDownloadView.instance.m_state);
	}

	public static void tap(View v, int x, int y)
	{
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			MotionEvent e = MotionEvent.obtain(t, t + 50 * action, action, x, y, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			v.dispatchTouchEvent(e);
		}
		idle();
	}

	/** A key pressed and released on the device: the window dispatches it to the focused view, else to GameLet. */
	public static void key(int keyCode)
	{
		GameLet.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		GameLet.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** The main file gets the expected size and CRC-32; the special files only their sizes (sparse). */
	public static void installResources() throws Exception
	{
		File dir = new File(GluUtil.getLocalSaveDirectory());
		byte[] main = new byte[(int)GameLet.RES_FILE_SIZE_TO_USE];
		// The last 4 bytes are found by running the CRC's 32 shifts backwards from the wanted value.
		CRC32 c = new CRC32();
		c.update(main, 0, main.length - 4);
		long x = ~GameLet.RES_FILE_CHECKSUM_TO_USE & 0xFFFFFFFFL;
		for (int i = 0; i < 32; i++)
		{
			x = ((x & 0x80000000L) != 0 ? ((x ^ 0xEDB88320L) << 1) | 1 : x << 1) & 0xFFFFFFFFL;
		}
		x ^= ~c.getValue() & 0xFFFFFFFFL;
		for (int i = 0; i < 4; i++)
		{
			main[main.length - 4 + i] = (byte)(x >> (8 * i));
		}
		Files.write(new File(dir, GameLet.RESOURCE_FILENAME).toPath(), main);
		for (int i = 0; GameLet.SPECIAL_RES_FILENAME_ARRAY != null && i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++)
		{
			try (RandomAccessFile f = new RandomAccessFile(new File(dir, GameLet.SPECIAL_RES_FILENAME_ARRAY[i]), "rw"))
			{
				f.setLength(GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]);
			}
		}
	}

	private static File log()
	{
		return new File(System.getenv("GLUJNI_LOG"));
	}

	public static long mark()
	{
		return log().length();
	}

	public static String logSince(long mark) throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile(log(), "r"))
		{
			byte[] b = new byte[(int)(f.length() - mark)];
			f.seek(mark);
			f.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
	}
}
