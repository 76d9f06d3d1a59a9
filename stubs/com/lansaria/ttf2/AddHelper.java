package com.lansaria.ttf2;

/** Stand-in for the ad service, which is not part of this source: it shows no ads, it counts the banner calls. */
public class AddHelper
{
    public static int banners = 0;

    public static void executeBanner()
    {
        banners++;
    }
}
