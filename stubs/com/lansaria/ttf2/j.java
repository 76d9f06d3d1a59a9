package com.lansaria.ttf2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native C++ game engine, which is not part of this source.
 * It draws and plays nothing: it keeps each call it was handed, in order, so a run can see it.
 */
public class j
{
    public static final List<String> calls = new ArrayList<String>();

    public static void native_gl_resume()
    {
        calls.add("resume");
    }

    public static void native_gl_resize(int w, int h)
    {
        calls.add("resize " + w + "x" + h);
    }

    public static void native_gl_render()
    {
        calls.add("render");
    }

    public static void native_on_touch(int action, float x, float y)
    {
        calls.add("touch " + action + " " + x + "," + y);
    }

    public static void native_google_buy_result(int index, int number)
    {
        calls.add("buy " + index + " " + number);
    }
}
