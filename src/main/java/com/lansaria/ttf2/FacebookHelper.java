/*
 * Returns the device's Settings.Secure.ANDROID_ID, read through the context's content resolver.
 */
package com.lansaria.ttf2;

import android.content.Context;
import android.provider.Settings;

public class FacebookHelper
{
    public static String getNumber(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
