/* Stand-in for TalkingData analytics (not served): prints each page start/end and event. */
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
    public static void onPageStart(Context context, String pageName) {
        // Printed only, here and in onPageEnd and onEvent, while TalkingData records these and
        // sends them to its servers.
        System.out.println("TalkingData: page start " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        System.out.println("TalkingData: page end " + pageName);
    }

    public static void onEvent(Context context, String eventId, String eventLabel) {
        System.out.println("TalkingData: event " + eventId + " [" + eventLabel + "]");
    }
}
