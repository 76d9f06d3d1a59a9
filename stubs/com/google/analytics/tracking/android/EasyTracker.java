package com.google.analytics.tracking.android;

/** Stand-in for the analytics service, which is not served: it sends nothing, it keeps the last event. */
public class EasyTracker
{
    private static final EasyTracker tracker = new EasyTracker();

    public String[] lastEvent;

    public static EasyTracker getTracker()
    {
        return tracker;
    }

    public void sendEvent(String category, String action, String label, Long value)
    {
        lastEvent = new String[] { category, action, label };
    }
}
