/*
 * Drawing rate is throttled and the view is driven once per frame. When an idle limit is set and
 * the shared gles_something_done flag is zero, onDrawFrame sleeps until that limit has passed
 * since the last frame, then calls the view's PISDMonitor. onSurfaceCreated stores the screen dpi
 * and the EGL buffer and alpha sizes in PISDVIEW statics, and sets ndk_finished if the format is
 * unsupported. set_view must run before the first frame, because onDrawFrame calls my_view.
 */
package uk.co.welbenor.java;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

// GLSurfaceView Renderer class
class PISDRenderer implements GLSurfaceView.Renderer {

	public PISDVIEW my_view;

	// onDrawFrame callback for GL view
    public void onDrawFrame( GL10 gl) {
    	long this_frame_ms=System.currentTimeMillis();
    	if(
    		( PISDVIEW.gles_max_idle_ms > 0 ) &&
    		( PISDVIEW.gles_something_done == 0 )
    		 )
    	{
    		// Nothing was done, so idle until the maximum idle time has passed
    		if( this_frame_ms - PISDVIEW.gles_last_blit_ms < PISDVIEW.gles_max_idle_ms )
    		{
    			// The thread is published in a shared static before sleeping; an
    			// InterruptedException ends the wait early and the frame goes on.
    			PISDVIEW.renderer_thread=Thread.currentThread();
    			try
    			{
					// Sleeps only for what is left of the window: with a 100 ms limit and the last
					// frame 30 ms ago, it waits 70 ms.
					Thread.sleep(
							PISDVIEW.gles_max_idle_ms -
							( this_frame_ms - PISDVIEW.gles_last_blit_ms ) );
				}
    			catch (InterruptedException e)
    			{
					// Stop sleeping right here
				}
   			}
       	}
		// The stamp is the time read before any sleep, so the next frame's idle window counts from
		// the start of this frame.
		PISDVIEW.gles_last_blit_ms=this_frame_ms;
    	my_view.PISDMonitor();
    }
    
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	int[] gles_fmt = new int[1];
    	EGL10 egl=(EGL10)EGLContext.getEGL();
        EGLDisplay display=egl.eglGetCurrentDisplay();
        
        // Get the screen resolution, may be used by other parts of java
		DisplayMetrics metrics=new DisplayMetrics();
		PISDVIEW.my_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		PISDVIEW.gles_dpi=metrics.densityDpi;
        
        // Recover configuration element
        egl.eglGetConfigAttrib( display, config, EGL10.EGL_BUFFER_SIZE, gles_fmt );
        PISDVIEW.gles_pixel_depth=gles_fmt[0];
        egl.eglGetConfigAttrib( display, config, EGL10.EGL_ALPHA_SIZE, gles_fmt );
        PISDVIEW.gles_alpha_depth=gles_fmt[0];
       
        // If we don't look good, put up a warning
        Log.i("PISDLtd","OpenGLES Pixel Format: Depth = "+PISDVIEW.gles_pixel_depth+" Alpha = "+PISDVIEW.gles_alpha_depth);
        // 32- or 24-bit buffers are accepted at any alpha size, but 16 bits only with no alpha;
        // anything else, such as 16 bits with alpha bits, is refused.
        if (PISDVIEW.gles_pixel_depth == 32) {
            Log.i("PISDLtd","\t- Using RGBA_8888 texture format");
        } else if (PISDVIEW.gles_pixel_depth == 24) {
            Log.i("PISDLtd","\t- Using RGBA_8888 for 24bit texture format");
        } else if (PISDVIEW.gles_pixel_depth == 16 && PISDVIEW.gles_alpha_depth == 0) {
            Log.i("PISDLtd","\t- Using RGB_SHORT_565 texture format");
        } else {
            PISDVIEW.show_dialog("Can't Open Display","This device does not appear to support OpenGL textures!");
            Log.i("PISDLtd","*** OpenGLES textures won't bind to RGB 565 or RGBA 8888.");
            // Set after the dialog request, on the GL thread.
            PISDVIEW.ndk_finished=true;
        }
    }
    
	// Recover the containing view structure
    public void set_view( PISDVIEW in_view ) {
		my_view=in_view;
    }
}
