package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Test-side stand-in for the device's EGL entry point, which Robolectric lacks: android-all's
 * EGLContext makes a native EGLImpl, and javax classes load outside Robolectric's sandbox, so no
 * shadow reaches them. This class comes first on the test class path. Its EGL answers
 * eglGetError with EGL_SUCCESS and every other call with false or null; GameRenderer asks it for
 * the last error on each frame.
 */
public abstract class EGLContext
{
	private static final EGL EGL_INSTANCE = (EGL)Proxy.newProxyInstance(EGL.class.getClassLoader(),
		new Class<?>[] { EGL11.class }, (p, m, a) -> m.getName().equals("eglGetError") ? (Object)EGL10.EGL_SUCCESS
			: m.getReturnType() == boolean.class ? (Object)false : null);

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
