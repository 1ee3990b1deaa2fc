package app.bible;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics service: no such service is used here, so each event is written to
 * Android's log.
 */
public final class EventTracker {

    public static final EventTracker INSTANCE = new EventTracker();

    private EventTracker() {
    }

    public void trackEvent(Context context, String category, String action, String label) {
        Log.w("EventTracker", category + " / " + action + " / " + label);
    }
}
