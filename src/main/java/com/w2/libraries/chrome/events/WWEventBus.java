/*
 * Returns the default EventBus shared across the app, creating a new bus only when that default is
 * null.
 */
package com.w2.libraries.chrome.events;

import de.greenrobot.event.EventBus;

public class WWEventBus {

    public static EventBus getInstance() {
        EventBus instance = EventBus.getDefault();
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

}
