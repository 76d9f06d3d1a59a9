package com.lansaria.ttf2;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The game's start under Robolectric, its host here: opens the launcher activity as Android would,
 * drives the GL view through one frame and one touch, and prints what reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        TapTheFrog2Activity activity = Robolectric.buildActivity(TapTheFrog2Activity.class).setup().get();
        GlTTF2View view = (GlTTF2View) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        GLSurfaceView.Renderer renderer = GameTest.rendererOf(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));

        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("content view: " + view.getClass().getSimpleName());
        System.out.println("engine calls: " + j.calls);
        System.out.println("banners shown: " + AddHelper.banners);
        System.out.println("store opened: " + (store == null ? "none" : store.getData()));
    }
}
