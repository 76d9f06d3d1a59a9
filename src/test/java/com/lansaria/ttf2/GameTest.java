/*
 * Runs TapTheFrog2Activity and its GlTTF2View under Robolectric. No GL thread runs here, so the
 * tests call the view's renderer directly. They read j's call log and AddHelper.banners to see
 * what got through. Setup resets the static video and render flags that tests change, and clears
 * the log after opening so each test sees only its own calls.
 */
package com.lansaria.ttf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    private ActivityController<TapTheFrog2Activity> controller;
    private TapTheFrog2Activity activity;
    private GlTTF2View view;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void start() throws Exception
    {
        TapTheFrog2Activity.useLowResolutionVideo = false;
        TapTheFrog2Activity.enableGLRender = true;
        controller = Robolectric.buildActivity(TapTheFrog2Activity.class).setup();
        activity = controller.get();
        view = (GlTTF2View) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = rendererOf(view);
        j.calls.clear();
    }

    /** The view's MyRenderer, which Android's GL thread would drive. */
    static GLSurfaceView.Renderer rendererOf(GlTTF2View view) throws Exception
    {
        // Reads the private renderer field by reflection; renaming that field breaks these tests
        // and Start.
        Field field = GlTTF2View.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    @After
    public void stop()
    {
        BillingHelper.dispose();
    }

    @Test
    public void launcherOpensWithGlView()
    {
        // The launcher is expected to be this activity, and the com.lansaria.ttf.samsung resources
        // must hold the purchase string.
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(TapTheFrog2Activity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(activity, TapTheFrog2Activity.getActivity());
        assertEquals("In-app purchase", activity.getString(com.lansaria.ttf.samsung.R.string.in_app_purchase));
    }

    @Test
    public void surfaceLifecycleDrivesEngine()
    {
        // Even after a pause, the first surface calls are expected to clear alarmPaused and send
        // resume, then resize.
        controller.pause();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        assertFalse(TapTheFrog2Activity.useLowResolutionVideo);
        assertFalse(activity.alarmPaused);
        // A 480x320 surface is expected to turn low-resolution video on, while 800x600 leaves it
        // off.
        renderer.onSurfaceChanged(null, 480, 320);
        assertTrue(TapTheFrog2Activity.useLowResolutionVideo);
        int banners = AddHelper.banners;
        // Of these two frames, only the first, with rendering enabled, reaches native render, yet
        // each adds a banner.
        renderer.onDrawFrame(null);
        TapTheFrog2Activity.enableGLRender = false;
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("resume", "resize 800x600", "resize 480x320", "render"), j.calls);
        assertEquals(banners + 2, AddHelper.banners);

        // ExitSignal is expected to become Exit on the next frame and finish the activity. Later
        // frames neither render nor show banners, even with rendering re-enabled.
        TapTheFrog2Activity.exitFlag = TapTheFrog2Activity.ExitFlag.ExitSignal;
        renderer.onDrawFrame(null);
        assertEquals(TapTheFrog2Activity.ExitFlag.Exit, TapTheFrog2Activity.exitFlag);
        assertTrue(activity.isFinishing());
        TapTheFrog2Activity.enableGLRender = true;
        renderer.onDrawFrame(null);
        assertEquals(banners + 2, AddHelper.banners);
        assertEquals(4, j.calls.size());
    }

    @Test
    public void touchesMapToEngineCodes()
    {
        // Expected codes: 4 for down, 32 for the second pointer down, 16 for a single move call,
        // 128 and 64 for the two pointer-up forms, and 8 for up. Eight events give nine calls, so
        // one event is expected to send two.
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        touch(MotionEvent.ACTION_MOVE, 2);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        touch(MotionEvent.ACTION_POINTER_UP, 2);
        touch(MotionEvent.ACTION_UP, 1);
        touch(MotionEvent.ACTION_CANCEL, 1);
        touch(MotionEvent.ACTION_OUTSIDE, 1);
        assertEquals(Arrays.asList("touch 4 10.0,20.0", "touch 32 11.0,21.0", "touch 16 10.0,20.0",
                "touch 128 11.0,21.0", "touch 64 11.0,21.0", "touch 8 10.0,20.0", "touch 8 10.0,20.0",
                "touch 1 10.0,20.0", "touch 2 10.0,20.0"), j.calls);
    }

    @Test
    public void resumeRecreatesGlWhenAsked()
    {
        // A pause and resume is expected to pass the request to GlTTF2View.recreateGl and clear
        // it, so it is acted on once.
        TapTheFrog2Activity.needRecreateGl = true;
        controller.pause().resume();
        assertTrue(GlTTF2View.recreateGl);
        assertFalse(TapTheFrog2Activity.needRecreateGl);
    }

    /** Sends an event with pointers 0..count-1 at (10 + id, 20 + id). */
    private void touch(int action, int count)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + i;
            coords[i].y = 20 + i;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
