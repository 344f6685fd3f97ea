/* Stand-in for Answers (served by no registry): keeps the custom events that the app logs. */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static Answers instance;
    public final List<CustomEvent> events = new ArrayList<>();

    public Answers() {
        instance = this;
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    /**
     * Only keeps the event in memory; the real Answers sends it on.
     */
    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }
}
