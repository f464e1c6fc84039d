package com.nordanix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that keeps its GL context over a pause and tells its renderer when a new context
 * has replaced the one it drew with, so that what lived in the old one must be restored. Events
 * queued while the view is paused still run on the GL thread.
 */
public class ModifiedGLSurfaceView extends GLSurfaceView
{
	public interface Renderer extends GLSurfaceView.Renderer
	{
		/**
		 * Called on the GL thread, just before onSurfaceCreated, when a new GL context replaces
		 * one. Not called for the first context.
		 */
		void onSurfaceLost();
	}

	public ModifiedGLSurfaceView(Context context)
	{
		super(context);
		// An ordinary pause and resume keeps the context, so onSurfaceCreated runs again only when
		// the context was lost.
		setPreserveEGLContextOnPause(true);
	}

	public void setRenderer(final Renderer renderer)
	{
		super.setRenderer(new GLSurfaceView.Renderer()
		{
			private boolean m_hadContext = false;

			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				if (m_hadContext)
				{
					renderer.onSurfaceLost();
				}
				m_hadContext = true;
				renderer.onSurfaceCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				renderer.onSurfaceChanged(gl, width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				renderer.onDrawFrame(gl);
			}
		});
	}

	/**
	 * Stops this view's GL thread and waits for it to end, as detaching from the window does. For
	 * a view left over from an activity that was never destroyed.
	 */
	public void killOldGLThread()
	{
		super.onDetachedFromWindow();
	}
}
