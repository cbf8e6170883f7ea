/*
 * Hands out shared EventBus instances: one system-wide bus, and one bus per robot id kept in a
 * concurrent map. Both are created lazily with double-checked locking on the class, so concurrent
 * callers get the same instance. Every bus turns on event inheritance, which means a subscriber to
 * a supertype also receives subtype events. With DEBUG_MODE false, subscriber exceptions are
 * logged, while no-subscriber messages and NoSubscriberEvent posts are off.
 */
package com.w2.api.engine.events;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBusFactory {

    /**
     * volatile makes a bus that one thread assigns fully visible to others that read it without
     * holding the lock.
     */
    private static volatile EventBus systemBus;
    private static final Map<Integer, EventBus> busMap = new ConcurrentHashMap<>();
    private static final boolean DEBUG_MODE = false;

    public static final EventBus getSystemBus() {
        if (systemBus == null) {
            synchronized (EventBusFactory.class) {
                if (systemBus == null) {
                    systemBus = EventBus.builder().eventInheritance(true).logSubscriberExceptions(!DEBUG_MODE).logNoSubscriberMessages(DEBUG_MODE).sendNoSubscriberEvent(DEBUG_MODE).build();
                }
            }
        }
        return systemBus;
    }

    public static final EventBus getRobotEventBus(int robotId) {
        EventBus bus = busMap.get(robotId);
        if (bus == null) {
            synchronized (EventBusFactory.class) {
                // Looked up again under the lock so that two threads asking for the same id do not
                // each build a bus.
                bus = busMap.get(robotId);
                if (bus == null) {
                    bus = EventBus.builder().eventInheritance(true).logSubscriberExceptions(!DEBUG_MODE).logNoSubscriberMessages(DEBUG_MODE).sendNoSubscriberEvent(DEBUG_MODE).build();
                }
                busMap.put(robotId, bus);
            }
        }
        return bus;
    }


}
