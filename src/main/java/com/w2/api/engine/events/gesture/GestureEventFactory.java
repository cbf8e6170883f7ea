/*
 * Builds GestureEvent instances whose anonymous GestureAlertHandler decides, on each sensor
 * update, whether the gesture should alert, based on the RobotSensorHistory. The object-detection
 * handlers compare distance reflectance with a limit. The slide and drop handlers are phase state
 * machines that keep their last transition time in the gesture's information map. The shake
 * handler keeps a "WasShakingLastTime" flag there so it alerts only when shaking begins. The
 * pitch/roll handler writes direction strings into the map. Factories return null for a
 * non-positive limit or an unknown axis.
 */
package com.w2.api.engine.events.gesture;

import com.w2.api.engine.components.sensors.Accelerometer;
import com.w2.api.engine.components.sensors.Distance;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;

import java.util.HashMap;

public class GestureEventFactory  {
	
	/**
	 * Key in each gesture's information map holding the time, in seconds as a Double, of the
	 * latest phase change.
	 */
	private static final String KEY_GESTURE_STATE_LAST_TRANSITION_TIME = "last_transition_time";
	
	public static final String SLIDE_ALONG_AXIS_GESTRUE_EVENT = "gestureSlide";
	public static final String DROP_GESTURE_EVENT             = "gestureDrop";
	
	public static final String OBJECT_IN_FRONT_GESTURE_EVENT = "DetectObjectFront";
	public static final String OBJECT_BACK_GESTURE_EVENT     = "DetectObjectBack";
	public static final String MOVE_TO_DISTANCE_GESTURE_EVENT = "MoveToDistance";
	
	public static final String SHAKE_GESTURE_EVENT = "OrientationShake";
	public static final String PITCH_ROLL_GESTURE_EVENT = "OrientationPitchAndRoll";
	
	// Slide stuff
	private static final double GESTURE_THRESH_SLIDE_STARTED = 0.3;
	/**
	 * Sign-adjusted acceleration below this ends an established slide or cancels a slide that has
	 * only started.
	 */
	private static final double GESTURE_THRESH_SLIDE_STOPPED = -0.3;
	/**
	 * Seconds a slide must stay STARTED before it becomes ESTABLISHED.
	 */
	private static final double GESTURE_THRESH_SLIDE_TIME_ESTABLISH = 0.14;
	/**
	 * Seconds an ESTABLISHED slide may go without reaching the stop threshold before it is
	 * cancelled.
	 */
	private static final double GESTURE_THRESH_SLIDE_TIME_CANCEL = 0.7;
	
	public static final String WW_SENSOR_VALUE_AXIS_X = "x";
	public static final String WW_SENSOR_VALUE_AXIS_Y = "y";
	public static final String WW_SENSOR_VALUE_AXIS_Z = "z";
	
	// Drop stuff
	private static final double GESTURE_THRESH_DROP_STARTED = 0.1;
	/**
	 * Acceleration magnitude above this cancels a drop that has only started, or completes one
	 * that is established.
	 */
	private static final double GESTURE_THRESH_DROP_STOPPED = 0.8;
	private static final double GESTURE_THRESH_DROP_TIME_ESTABLISH = 0.14;
	
	// PitchRoll stuff
	private static final double PITCH_AND_ROLL_UP_THRESHOLD = 0.8;
	
	/**
	 * Returns null when the limit is zero or negative. Otherwise it alerts only when both front
	 * sensors read above the limit. For example, with a limit of 0.5, readings of 0.6 and 0.4 give
	 * false.
	 */
	public static GestureEvent detectObjectFront(final double sensorLimitNumber, Robot robot) {

		if (sensorLimitNumber > 0) {
			GestureEvent newGesture = new GestureEvent(OBJECT_IN_FRONT_GESTURE_EVENT, 
					                				robot, 
					                				new GestureAlertHandler() {
								
								@Override
								public boolean shouldAlert(GestureEvent gesture, 
													   	   RobotSensorHistory history) {
									
									// get last robot sensor state
									RobotSensorSet lastState = history.getCurrentState();
									// No sensor state recorded yet, so there is nothing to
									// compare.
									if (lastState == null) return false;
									
									Distance leftSensor  = (Distance) lastState.getSensor(RobotSensorId.DISTANCE_FRONT_LEFT_FACING);
									Distance rightSensor = (Distance) lastState.getSensor(RobotSensorId.DISTANCE_FRONT_RIGHT_FACING);
									
									// Both front sensors must be present; either one missing means
									// no alert.
									if (leftSensor == null || rightSensor == null) {
										return false;
									}
									
									double leftReflectance  = leftSensor.getReflectance();
									double rightReflectance = rightSensor.getReflectance();
									
									return (leftReflectance > sensorLimitNumber && rightReflectance > sensorLimitNumber);
								}
			        
			                 });
		
		    	return newGesture;
		}
		return null;
	}
	
	/**
	 * Same pattern as the front check, but uses the single back distance sensor and returns null
	 * for a non-positive limit.
	 */
	public static GestureEvent detectObjectBack(final double sensorLimitReflectanceNumber, Robot robot) {

		if (sensorLimitReflectanceNumber > 0) {
			GestureEvent newGesture = new GestureEvent(OBJECT_BACK_GESTURE_EVENT, 
					                				robot, 
					                				new GestureAlertHandler() {
								
								@Override
								public boolean shouldAlert(GestureEvent gesture, 
													   	   RobotSensorHistory history) {
									
									// get last robot sensor state
									RobotSensorSet lastState = history.getCurrentState();
									
									if (lastState == null) return false;
									
									Distance sensor  = (Distance) lastState.getSensor(RobotSensorId.DISTANCE_BACK);
									
									if (sensor == null ) {
										return false;
									}
									
									double reflectance  = sensor.getReflectance();
									return (reflectance > sensorLimitReflectanceNumber);
								}
			        
			                 });
		
		    	return newGesture;
		}
		return null;
	}
	
	public static GestureEvent moveToDistance(final double distance, Robot robot) {
		
		// The identifier embeds the distance, for example 20.0 gives "MoveToDistance_20.0". The
		// handler always returns false, so this gesture never alerts.
		GestureEvent newGesture = new GestureEvent(MOVE_TO_DISTANCE_GESTURE_EVENT + "_" + distance, 
												   robot, 
												   new GestureAlertHandler() {

			@Override
			public boolean shouldAlert(GestureEvent gesture, RobotSensorHistory history) {
				return false;
			}
		});
		
		return newGesture;
	}
	
	/**
	 * The axis name is matched without regard to case. For z, 1.0 is subtracted from the reading
	 * before scaling; x and y are not offset. positive=false multiplies by -1 so the same positive
	 * thresholds detect motion the other way. Any other axis name returns null, and the identifier
	 * looks like "gestureSlide +x".
	 */
	public static GestureEvent gestureSlideAlongAxis(final String axisName, final boolean positive,Robot robot) {

		// Work out axis
		final double accAxisBias;
		final double accAxisScale = (positive) ? 1.0 : -1.0;
		if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_X) || axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Y)) {
			accAxisBias = 0.0;
		} else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Z)) {
			accAxisBias = 1.0;
		} else {
			return null;// invalid axis!
		}
		
		// Create the gesture recognition object.
		GestureEvent newGesture = new GestureEvent(SLIDE_ALONG_AXIS_GESTRUE_EVENT + ((positive) ? " +" : " -") + axisName, 
												robot, 
												new GestureAlertHandler() {

			@Override
			public boolean shouldAlert(GestureEvent gesture, RobotSensorHistory history) {

				boolean shouldAlert = false;
				
				// get last robot sensor state
				RobotSensorSet lastState = history.getCurrentState();
				if (lastState == null) return false;
				
				Accelerometer sensor  = (Accelerometer) lastState.getSensor(RobotSensorId.ACCELEROMETER);
				if (sensor == null) return false;
				
				// get value for the given axis
				double value = 0;
				if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_X)) {
					value = sensor.getX();
				} else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Y)) {
					value = sensor.getY();
				} else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Z)) {
					value = sensor.getZ();
				} // else entirely possible to not find a value
				// Example: z axis, positive=false, reading 0.6 gives (0.6 - 1.0) * -1 = 0.4, which
				// is above 0.3 and so starts a slide from IDLE.
				value = (value - accAxisBias) * accAxisScale;
					
				EventPhase oldPhase = gesture.getPhase();
				EventPhase newPhase = oldPhase;
				
				// get time measurements
				double millisCurrentTime = System.currentTimeMillis();
				double secsCurrentTime   = millisCurrentTime / 1000.0;
				
				// get the last gesture transition time
				HashMap<String, Object> moreInfo = gesture.getInformation();
				Double lastTransitionTime = (Double) moreInfo.get(KEY_GESTURE_STATE_LAST_TRANSITION_TIME);
				
				// finally work out time elapsed
				double timeElapsedInSeconds = 0;
				// Without a recorded transition, elapsed stays 0; that only happens before the
				// first phase change, while still IDLE, where elapsed is not read.
				if (lastTransitionTime != null) {
					timeElapsedInSeconds = secsCurrentTime - lastTransitionTime.doubleValue();
				}
				
				// The phase advances at most one step per call, so the timing checks only take
				// effect when sensor updates arrive. COMPLETED and CANCELLED always return to IDLE
				// on the next call.
				switch (oldPhase) 
				{
				    case IDLE:
				    {
				    	 // If have hit acceleration to start slide gesture
				    	if (value > GESTURE_THRESH_SLIDE_STARTED) {
				    		 newPhase = EventPhase.STARTED;
				    	} 
				    } break;
				    
				    case STARTED:
				    {
				    	// The time check comes first, so once 0.14 s has passed in STARTED the
				    	// slide is established even if the value has dropped below -0.3.
				    	if (timeElapsedInSeconds > GESTURE_THRESH_SLIDE_TIME_ESTABLISH) {
				    		// If its been a short window after the acceleration started then we are confident
				    		newPhase = EventPhase.ESTABLISHED;
				    	} else if (value < GESTURE_THRESH_SLIDE_STOPPED) {
				    		newPhase = EventPhase.CANCELLED;
				    	}
				    	
				    } break;
				    
				    case ESTABLISHED:
				    {
				    	if (value < GESTURE_THRESH_SLIDE_STOPPED) {
				    		newPhase = EventPhase.COMPLETED;
				    	} else if (timeElapsedInSeconds > GESTURE_THRESH_SLIDE_TIME_CANCEL) {
				    		newPhase = EventPhase.CANCELLED;
				    	}
				    	
				    } break;
				    
				    case COMPLETED:
				    {
				    	newPhase = EventPhase.IDLE;
				    } break;
				    
				    case CANCELLED:
				    {
				    	newPhase = EventPhase.IDLE;
				    } break;
				    	
				    
				}
				
				// do we have a new phase ?
				if (newPhase != oldPhase) {
					
					gesture.setPhase(newPhase);
					
					// The time is stored only on a phase change, so elapsed always measures time
					// spent in the current phase.
					moreInfo.put(KEY_GESTURE_STATE_LAST_TRANSITION_TIME, new Double(secsCurrentTime));
					
					// The phase advances whatever the mask says; the mask only controls whether
					// this change alerts. GestureEvent's default mask holds only COMPLETED.
					if (gesture.shouldSignalForPhase(newPhase)) {
						shouldAlert = true;	
					} // no else here, gesture will generate an event despite nobody being 
					// interested in that phase !
				}
				
				return shouldAlert;
			} 

		});
		
		return newGesture;
	}

	
	/**
	 * Detects a drop from the magnitude of the acceleration vector. A magnitude below 0.1 starts
	 * the gesture, and 0.14 s later it is established. A magnitude above 0.8 before then cancels
	 * it, and afterwards completes it. Phase and timing bookkeeping match the slide handler.
	 */
	public static GestureEvent gestureDrop(Robot robot) {

		// Create the gesture recognition object.
		GestureEvent newGesture = new GestureEvent(DROP_GESTURE_EVENT, 
												robot, 
												new GestureAlertHandler() {

			@Override
			public boolean shouldAlert(GestureEvent gesture, RobotSensorHistory history) {

				boolean shouldAlert = false;
				
				// get last robot sensor state
				RobotSensorSet lastState = history.getCurrentState();
				if (lastState == null) return false;
				
				Accelerometer sensor  = (Accelerometer) lastState.getSensor(RobotSensorId.ACCELEROMETER);
				if (sensor == null) return false;
				// Magnitude of the acceleration vector, e.g. (0, 0, 1) gives 1.0; a missing
				// accelerometer returns false above.
				double value = Math.sqrt((sensor.getX() * sensor.getX()) + (sensor.getY() * sensor.getY()) + (sensor.getZ() * sensor.getZ()));
					
				// The phase is stored on the gesture itself, so each GestureEvent instance keeps
				// its own progress.
				EventPhase oldPhase = gesture.getPhase();
				EventPhase newPhase = oldPhase;
				
				// get time measurements
				double millisCurrentTime = System.currentTimeMillis();
				double secsCurrentTime   = millisCurrentTime / 1000.0;
				
				// get the last gesture transition time
				HashMap<String, Object> moreInfo = gesture.getInformation();
				Double lastTransitionTime = (Double) moreInfo.get(KEY_GESTURE_STATE_LAST_TRANSITION_TIME);
				
				// finally work out time elapsed
				double timeElapsedInSeconds = 0;
				if (lastTransitionTime != null) {
					timeElapsedInSeconds = secsCurrentTime - lastTransitionTime.doubleValue();
				}
				
				switch (oldPhase) 
				{
				    case IDLE:
				    {
				    	 // If have hit acceleration to start drop gesture
				    	if (value < GESTURE_THRESH_DROP_STARTED) {
				    		 newPhase = EventPhase.STARTED;
				    	} 
				    } break;
				    
				    case STARTED:
				    {
				    	
				    	// As with slide, the time check wins over the magnitude check while
				    	// STARTED.
				    	if (timeElapsedInSeconds > GESTURE_THRESH_DROP_TIME_ESTABLISH) {
				    		// If its been a short window after the acceleration started then we are confident
				    		newPhase = EventPhase.ESTABLISHED;
				    	} else if (value > GESTURE_THRESH_DROP_STOPPED) {
				    		newPhase = EventPhase.CANCELLED;
				    	}
				    	
				    } break;
				    
				    case ESTABLISHED:
				    {
				    	// There is no timeout here: an established drop waits as long as it takes
				    	// for the magnitude to rise above 0.8.
				    	if (value > GESTURE_THRESH_DROP_STOPPED) {
				    		newPhase = EventPhase.COMPLETED;
				    	}
				    	
				    } break;
				    
				    case COMPLETED:
				    {
				    	newPhase = EventPhase.IDLE;
				    } break;
				    
				    case CANCELLED:
				    {
				    	newPhase = EventPhase.IDLE;
				    } break;
				    	
				    
				}
				
				// do we have a new phase ?
				if (newPhase != oldPhase) {
					
					gesture.setPhase(newPhase);
					
					// Stamping the transition time is what lets the STARTED phase measure 0.14 s
					// from the moment the drop started.
					moreInfo.put(KEY_GESTURE_STATE_LAST_TRANSITION_TIME, new Double(secsCurrentTime));
					
					if (gesture.shouldSignalForPhase(newPhase)) {
						shouldAlert = true;	
					} // no else here, gesture will generate an event despite nobody being 
					// interested in that phase !
				}
				
				return shouldAlert;
			}
		});
		
		return newGesture;
	}
	
	/**
	 * Looks back through past states and sums |x|+|y|+|z| from each accelerometer reading. It
	 * stops at the first state more than 800 ms from the current one. It alerts only on the call
	 * where shaking begins, not on later calls while shaking continues.
	 */
	public static GestureEvent orientationShake(Robot robot) {
		GestureEvent newGesture = new GestureEvent(SHAKE_GESTURE_EVENT, robot, new GestureAlertHandler() {

			@Override
			public boolean shouldAlert(GestureEvent gesture, RobotSensorHistory history) {
				
				// Relies on the flag seeded into the information map when the gesture is created;
				// without it, unboxing a missing value would throw.
				boolean wasShakingLastTime = ((Boolean) gesture.getInformation().get("WasShakingLastTime")).booleanValue();
				
				boolean shouldAlert = false;
				
				// With an empty history shouldAlert stays false, so the stored flag resets to
				// false.
				if (history.getCount() > 0) {

					// check time window for a shake
					double timeWindow = 800; // milliseconds
					
					// get last robot sensor state
					RobotSensorSet lastState = history.getCurrentState();
					if (lastState == null) return false;

					// check previous history
					double shakeAccum = 0;
					RobotSensorSet previousState = null;
					int index = 0;
					// Counts past states inside the 800 ms window; the sum is taken from each
					// past state's accelerometer on each pass.
					for (index = 0; index < history.getCount(); index++) {
						previousState = history.pastStateAtIndex(index);
						// out of any time window
						if (lastState.millisSinceState(previousState) > timeWindow) {
							// After the loop, index holds the number of past states examined
							// before the window ended or the history ran out.
							break;
						}

						// get last robot sensor state
						Accelerometer sensor  = (Accelerometer) previousState.getSensor(RobotSensorId.ACCELEROMETER);
						if (sensor != null) {
							shakeAccum += Math.abs(sensor.getX()) + Math.abs(sensor.getY()) + Math.abs(sensor.getZ());
						}
					}
					// At least 9 states must fall inside the window, and the sum divided by index
					// - 1 must exceed 2. For example, 10 states summing to 20 give 20 / 9 ≈ 2.22,
					// which alerts.
					if (index > 8 && (shakeAccum / (index - 1)) > 2) {
						shouldAlert = true;
					}
				}

				// The current result is stored before suppression, so the flag still tracks
				// whether shaking is ongoing.
				gesture.getInformation().put("WasShakingLastTime", new Boolean(shouldAlert));				
				
				// If wasn't already shaking before
				if (wasShakingLastTime)
					shouldAlert = false;
				
				return shouldAlert;
			}
			
		});
		
		newGesture.getInformation().put("WasShakingLastTime", new Boolean(false));
		return newGesture;
	}
	
	/**
	 * Alerts on every update where |x| or |y| is at least 0.8, with no edge detection. It records
	 * "Pitch" as Forward for negative x, Backward for positive x, else None, and "Roll" as Left
	 * for negative y, Right for positive y, else None. For example, x = -0.9 and y = 0.2 give
	 * Pitch Forward, Roll None, and an alert.
	 */
	public static GestureEvent orientationPitchAndRoll(Robot robot) {

		// OrientationPitchAndRoll
		GestureEvent newGesture = new GestureEvent(PITCH_ROLL_GESTURE_EVENT, robot, new GestureAlertHandler() {
			
			@Override
			public boolean shouldAlert(GestureEvent gesture, RobotSensorHistory history) {
				boolean shouldAlert = false;

				RobotSensorSet lastState = history.getCurrentState();
				if (lastState == null) return false;

				Accelerometer sensor = (Accelerometer) lastState.getSensor(RobotSensorId.ACCELEROMETER);
				if (sensor == null) return false;
						

				double valueX = Math.abs(sensor.getX());
				double valueY = Math.abs(sensor.getY());
				
				// check pitch forward / backward
				if (sensor.getX() < 0 && valueX >= PITCH_AND_ROLL_UP_THRESHOLD) {
					// The direction strings are overwritten on every call, so they always describe
					// the latest reading, even when no alert is raised.
					gesture.getInformation().put("Pitch", "Forward");
					shouldAlert = true;
				} else if (sensor.getX() > 0 && valueX >= PITCH_AND_ROLL_UP_THRESHOLD) {
					gesture.getInformation().put("Pitch", "Backward");
					shouldAlert = true;
				} else {
					gesture.getInformation().put("Pitch", "None");
				}
				
				// check roll left / right
				if (sensor.getY() < 0 && valueY >= PITCH_AND_ROLL_UP_THRESHOLD) {
					gesture.getInformation().put("Roll", "Left");
					shouldAlert = true;
				} else if (sensor.getY() > 0 && valueY >= PITCH_AND_ROLL_UP_THRESHOLD) {
					gesture.getInformation().put("Roll", "Right");
					shouldAlert = true;
				} else {
					gesture.getInformation().put("Roll", "None");
				}
				
				return shouldAlert;
			}
		});
				
		return newGesture;
	}
	
}
