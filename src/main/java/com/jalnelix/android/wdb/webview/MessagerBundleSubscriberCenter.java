/*
 * Static registry from event names to lists of Subscriber objects, seeded when the class loads.
 * put appends to an event's list, creating it on first use; get reads it back. The map is an
 * unsynchronized HashMap.
 */
package com.jalnelix.android.wdb.webview;

import androidx.annotation.Keep;

import com.jalnelix.android.messager.core.Subscriber;
import com.jalnelix.android.messager_annotation.ThreadMode;
import com.jalnelix.android.wdb.webview.plugin.buyer.ScreenshotPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class MessagerBundleSubscriberCenter
{
    private static final Map SUBSCRIBERS = new HashMap();

    static
    {
        // Binds event_screenshot_happened to ScreenshotPlugin's no-argument screenShotHappened
        // method with ThreadMode.POST.
        put("event_screenshot_happened", Subscriber
                .create(ScreenshotPlugin.class)
                .setMethodSubscriber(
                        "screenShotHappened",
                        new Class[]
                        {},
                        "event_screenshot_happened", ThreadMode.POST
                )
        );
    }

    /**
     * Returns the stored list itself, or null for an event with no subscribers.
     */
    public static List get(String eventName)
    {
        return (List) SUBSCRIBERS.get(eventName);
    }

    public static void put(String eventName, Subscriber subscriber)
    {
        // Null or empty names and null subscribers are ignored without error.
        if (eventName == null
                || eventName.length() == 0
                || subscriber == null)
        {
            return;
        }

        List subscriberList = (List) SUBSCRIBERS.get(eventName);
        if (subscriberList == null)
        {
            subscriberList = new ArrayList<>();
            subscriberList.add(subscriber);
            SUBSCRIBERS.put(eventName, subscriberList);
        }
        else
        {
            // Duplicates are judged by equals through contains, so an equal subscriber is added
            // once per event.
            if (subscriberList.contains(subscriber))
            {
                return;
            }
            subscriberList.add(subscriber);
        }
    }
}
