/*
 * Keeps one event bus per robot id, created on first request and returned unchanged afterwards.
 */
package com.w2.impl.engine.events;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBusFactoryInternal {
	private static final boolean DEBUG_MODE = false;
	private static final Map<Integer, EventBus> busMap = new ConcurrentHashMap<Integer, EventBus>();

	public static final EventBus getRobotInternalEventBus(int robotID) {
		EventBus bus = busMap.get(robotID);
		if (bus == null) {
			// Re-checks the map under the class lock so that concurrent first calls for one id
			// build only one bus.
			synchronized (EventBusFactoryInternal.class) {
				bus = busMap.get(robotID);
				if (bus == null) {
					bus = EventBus.builder()
							.eventInheritance(true)
							.logNoSubscriberMessages(true)
							.logNoSubscriberMessages(DEBUG_MODE)
							.sendNoSubscriberEvent(false)
							.build();
				}
				busMap.put(robotID, bus);
			}
		}
		return bus;
	}
}
