/*
 * Hosts the game and publishes itself as the static current activity. onCreate resets exitFlag to
 * Run, shows a GlTTF2View and calls init on a new BillingHelper. Pause and resume go to the view
 * and to BillingHelper. Activity results go to BillingHelper first and reach the default handler
 * only when it returns false.
 */
package com.lansaria.ttf2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TapTheFrog2Activity extends Activity
{
    public static boolean TRACE = false;
    public static boolean useLowResolutionVideo = false;
    public static boolean enableGLRender = true;
    public static boolean needRecreateGl = false;

    public enum ExitFlag { Run, ExitSignal, Exit }

    public static ExitFlag exitFlag = ExitFlag.Run;

    private static TapTheFrog2Activity activity;
    private GlTTF2View view;
    boolean alarmPaused = false;

    public static TapTheFrog2Activity getActivity()
    {
        return activity;
    }

    /**
     * Sets Exit before disposing billing and finishing. If no activity has been created yet, only
     * the flag and the dispose take effect.
     */
    public static void exitGame()
    {
        exitFlag = ExitFlag.Exit;
        BillingHelper.dispose();
        if (activity != null) {
            activity.finish();
        }
    }

    public void resumeAlarm()
    {
        alarmPaused = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        exitFlag = ExitFlag.Run;
        view = new GlTTF2View(this);
        setContentView(view);
        new BillingHelper().init(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Set before the view pauses; only resumeAlarm clears it.
        alarmPaused = true;
        view.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        view.onResume();
        BillingHelper.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!BillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        BillingHelper.dispose();
        super.onDestroy();
    }
}
