package com.w2.api.engine.events.gesture;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;

import java.util.Date;
import java.util.HashMap;

/**
 * A gesture recogniser bound to one robot; its handler decides per sensor update whether to alert.
 */
public class GestureEvent implements RobotEvent {
	
	private String identifier;
	private Robot robot;
	private GestureAlertHandler shouldAlertHandler;
	private HashMap<String, Object> information;
	private boolean isActive;
	private Date timestamp;
	private EventPhase phase = EventPhase.IDLE;
	/**
	 * By default only the COMPLETED phase is signalled.
	 */
	private int eventPhaseMask = EventPhase.COMPLETED.getValue();
	
	public GestureEvent(String identifier, Robot robot, GestureAlertHandler shouldAlertHandler) {
		super();
		this.information = new HashMap<String, Object>();
		this.identifier  = identifier;
		this.robot       = robot;
		this.shouldAlertHandler = shouldAlertHandler;
	}
	
	@Override
	public Robot getRobot() {
		return this.robot;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public GestureAlertHandler getShouldAlertHandler() {
		return shouldAlertHandler;
	}
	
	public void setShouldAlertHandler(GestureAlertHandler shouldAlertHandler) {
		this.shouldAlertHandler = shouldAlertHandler;
	}
	
	public HashMap<String, Object> getInformation() {
		return information;
	}
	
	public void setInformation(HashMap<String, Object> information) {
		this.information = information;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	
	public boolean isActive() {
		return this.isActive;
	}
	
	public EventPhase getPhase() {
		return this.phase;
	}

	public void setPhase(EventPhase phase) {
		this.phase = phase;
	}

	public int getEventPhaseMask() {
		return eventPhaseMask;
	}

	public void setEventPhaseMask(int eventPhaseMask) {
		this.eventPhaseMask = eventPhaseMask;
	}

	/**
	 * True when the phase's bit is set in the mask, e.g. a mask of COMPLETED alone ignores
	 * STARTED.
	 */
	protected boolean shouldSignalForPhase(EventPhase phase) {
		int matchBits = eventPhaseMask & phase.getValue();
		return (matchBits != 0);
	}
	
	/**
	 * When this method is called, the internal proxy instance will become an
	 * actual subscriber for the Robot instance multicast events.
	 */
	public void startListening() {
		// Repeated calls do nothing, so the gesture is subscribed at most once and keeps its first
		// timestamp.
		if (isActive)
			return;
		
		this.isActive = true;
		this.timestamp = new Date();
		
		//register into internal object dispatcher
		((RobotImpl) robot).subscribeEvent(this);
	}
	
	/**
	 * When this method is called, the internal proxy instance will cease to
	 * receive events from the Robot instance multicast events.
	 */
	public void stopListening() {
		// Not guarded by isActive, so it unsubscribes even if never started.
		this.isActive = false;
		this.timestamp = null;
		
		//unregister from internal object dispatcher
		((RobotImpl) robot).unsubscribeEvent(this);
	}
	
}
