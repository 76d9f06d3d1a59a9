/*
 * Draws the game through a GLSurfaceView whose renderer forwards surface creation, resize and each
 * frame to j, and turns touch events into integer action codes for j.native_on_touch. Frames are
 * skipped or ended according to the activity's exit flag and render switch. Touches use 4 for
 * first down, 32 for another pointer down, 16 and 128 for moves of pointer ids 0 and 1, 8 and 64
 * for releases, 1 for cancel and 2 for outside. onResume turns the activity's needRecreateGl
 * request into recreateGl.
 */
package com.lansaria.ttf2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlTTF2View extends GLSurfaceView
{
    /**
     * Reset in the constructor and set in onResume when the activity asked for a GL rebuild.
     */
    public static boolean recreateGl;
    private MyRenderer renderer = null;

    /**
     * These callbacks run on the GLSurfaceView render thread, not the UI thread.
     */
    class MyRenderer implements Renderer
    {
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            j.native_gl_resume();
        }

        public void onSurfaceChanged(GL10 gl, int w, int h)
        {
            // In debug mode the real size is kept for getEventY and the native side is told
            // 320x240 instead.
            if (debug) {
                realWidth = w;
                realHeight = h;
                w = debugWidth;
                h = debugHeight;
            }

            // Widths of 480 or less switch on low-resolution video; nothing here switches it back
            // off.
            if (w <= 480) {
                TapTheFrog2Activity.useLowResolutionVideo = true;
            }
            TapTheFrog2Activity.getActivity().resumeAlarm();
            j.native_gl_resize(w, h);
        }

        public void onDrawFrame(GL10 gl)
        {
            // ExitSignal ends the game from the render thread; once the flag is Exit, frames
            // neither render nor run the banner.
            if (TapTheFrog2Activity.exitFlag == TapTheFrog2Activity.ExitFlag.ExitSignal) {
                TapTheFrog2Activity.exitGame();
            } else if (TapTheFrog2Activity.exitFlag != TapTheFrog2Activity.ExitFlag.Exit) {
                if (TapTheFrog2Activity.enableGLRender) {
                    j.native_gl_render();
                }
                AddHelper.executeBanner();
            }
        }
    }

    private int realWidth;
    private int realHeight;
    private int debugWidth = 320;
    private int debugHeight = 240;
    private boolean debug = false;

    public GlTTF2View(Context context)
    {
        super(context);
        recreateGl = false;
        renderer = new MyRenderer();
        // setRenderer starts the render thread and may only be called once per view.
        setRenderer(renderer);
        requestFocus();
        setFocusableInTouchMode(true);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = -1;
        // Masking drops the pointer-index bits so multi-touch actions match their base type.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                action = 4;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // The index sits in the action's upper bits; an action of 0x0105 gives index
                    // 1.
                    int pointerId = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    action = 32;
                    j.native_on_touch(action, event.getX(pointerId), getEventY(event.getY(pointerId)));
                    return true;
                }
            case MotionEvent.ACTION_MOVE:
                {
                    // Each pointer with id 1 is sent as 128 and id 0 as 16; other ids are ignored,
                    // and returning here skips the generic report below.
                    int pointerCount = event.getPointerCount();
                    if (pointerCount > 0) {
                        for (int i = 0; i < pointerCount; i++) {
                            int fingerid = event.getPointerId(i);
                            if (fingerid == 1) {
                                j.native_on_touch(128, event.getX(i), getEventY(event.getY(i)));
                            } else if (fingerid == 0) {
                                j.native_on_touch(16, event.getX(i), getEventY(event.getY(i)));
                            }
                        }
                        return true;
                    } else {
                        action = 16;
                        break;
                    }
                }
            case MotionEvent.ACTION_CANCEL:
                action = 1;
                break;
            case MotionEvent.ACTION_UP:
                // If the last pointer lifted has id 0 it is a primary release (8), otherwise 64.
                if (event.getPointerId(0) == 0) {
                    action = 8;
                } else {
                    action = 64;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                {
                    int pointerId = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    action = 64;
                    // the first pointer going up is reported as a primary release
                    j.native_on_touch(pointerId != 0 ? action : 8, event.getX(pointerId), getEventY(event.getY(pointerId)));
                }
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                action = 2;
                break;
        }
        // Unhandled action kinds leave action at -1, so nothing is sent.
        if (action > 0) {
            j.native_on_touch(action, event.getX(), getEventY(event.getY()));
        }

        return true;
    }

    /**
     * In debug mode the offset is the real height minus 240; on a 480-pixel screen, y = 300
     * becomes 60.
     */
    private float getEventY(float y) {
        return debug ? y - (realHeight - debugHeight) : y;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("TTF_gl", "onAttachedToWindow");
        // The request is consumed here, so one needRecreateGl leads to a single recreateGl.
        if (TapTheFrog2Activity.needRecreateGl) {
            recreateGl = true;
            TapTheFrog2Activity.needRecreateGl = false;
        }
    }

}
