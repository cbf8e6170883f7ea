/*
 * Tracks connected robots, listens on each robot's event bus, and turns sensor updates and gesture
 * events into per-robot-type maps of string keys to string values that getRobotStateForJS
 * serializes for JavaScript. addRobot stores a robot with sensor packets off.
 * registerForAllRobotEvents registers this object on every robot's bus, turns packets on and
 * subscribes gestures for DOT robots. The three onEventBackgroundThread handlers write into
 * robotEventsMap, mostly the current time in milliseconds, and forward some values to the
 * callback. getRobotStateForJS reads the same map, and resetMaps empties it between runs.
 */
package com.renvitix.blockly;

import com.w2.api.engine.components.sensors.BodyPose;
import com.w2.api.engine.components.sensors.Button;
import com.w2.api.engine.components.sensors.Distance;
import com.w2.api.engine.components.sensors.HeadPosition;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotCommandSetSequenceFinished;
import com.w2.api.engine.events.RobotSensorSetUpdated;
import com.w2.api.engine.events.gesture.EventPhase;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.events.gesture.GestureEventFactory;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.component.sensors.Beacon;
import com.w2.impl.engine.component.sensors.DistanceInternal;
import com.w2.impl.engine.component.sensors.Kidnap;
import com.w2.impl.engine.component.sensors.MicrophoneInternal;
import com.w2.impl.engine.component.sensors.SoundPlaying;
import com.w2.impl.engine.component.sensors.StallBump;
import com.w2.impl.engine.constants.RobotSensorIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RobotEventsManager {
	
	private static final String TAG = "RobotEventsManager";
	
	/**
	 * Filled by addRobot and walked by the register and unregister methods. getConnectedRobots
	 * returns this list itself, so callers see and can change the live list.
	 */
	private List<Robot> mConnectedRobots = new LinkedList<Robot>();
	/**
	 * May be null; every use below checks for null first, so events are still recorded in the map
	 * when no callback is set.
	 */
	private RobotsEventsManagerCallback robotStateInterface;
	
	// Map that will hold Robot type and the string representing robot's state
	// This map will be used to report back the robot and event state to JS
	private Map<RobotType, Map<String, String>> robotEventsMap = new HashMap<RobotType, Map<String, String>>();
		
	/**
	 * These keys name entries in the per-type maps. Distance keys hold measured values and angle
	 * keys hold degrees. The other keys hold the formatted time of the last detection, so
	 * JavaScript can tell a new detection by a changed timestamp.
	 */
	private final String SENSOR_KEY_FRONT_LEFT = "front_left";
	private final String SENSOR_KEY_FRONT_RIGHT = "front_right";
	private final String SENSOR_KEY_REAR = "rear";
	private final String SENSOR_KEY_SOUND_DIRECTION = "sound_direction";
	private final String SENSOR_KEY_SOUND_CLAP = "sound_clap";
	private final String SENSOR_KEY_MAIN_BUTTON_PRESSED = "main_button_pressed";
	private final String SENSOR_KEY_BUTTON_1_PRESSED = "button_1_pressed";
	private final String SENSOR_KEY_BUTTON_2_PRESSED = "button_2_pressed";
	private final String SENSOR_KEY_BUTTON_3_PRESSED = "button_3_pressed";
	private final String SENSOR_KEY_FALLING = "falling";
	private final String SENSOR_KEY_MOVING = "moving";
	private final String SENSOR_KEY_SHAKING = "shaking";
	private final String SENSOR_KEY_PITCH_FORWARD = "pitch_forward";
	private final String SENSOR_KEY_PITCH_BACKWARD = "pitch_backward";
	private final String SENSOR_KEY_ROLL_LEFT = "roll_left";
	private final String SENSOR_KEY_ROLL_RIGHT = "roll_right";
	private final String SENSOR_KEY_BEACON_SAW_DOT = "beacon_saw_dot";
	private final String SENSOR_KEY_VOICE = "voice";
	private final String SENSOR_KEY_OBJECT_IN_FRONT = "object_in_front";
	private final String SENSOR_KEY_OBJECT_IN_REAR = "object_in_rear";
	private final String SENSOR_KEY_KIDNAP = "kidnap";
	private final String SENSOR_KEY_OBJECT_IN_FRONT_LEFT = "object_in_front_left";
	private final String SENSOR_KEY_OBJECT_IN_FRONT_RIGHT = "object_in_front_right";
	private final String SENSOR_KEY_STALL = "stall";
	private final String SENSOR_KEY_HEAD_PAN_ANGLE = "head_pan_angle";
	private final String SENSOR_KEY_HEAD_TILT_ANGLE = "head_tilt_angle";
	
	/**
	 * Threshold used to trigger the reflectance sensor
	 */
	private double FRONT_REFLECTANCE_THRESHOLD = 30.0;

	/** Threshold used to trigger the reflectance sensor */
	private double REAR_REFLECTANCE_THRESHOLD= 30.0; 

	/** Threshold used to trigger the reflectance sensor */
	private double SIDE_REFLECTANCE_THRESHOLD = 20.0;

	public List<Robot> getConnectedRobots() {
		return mConnectedRobots;
	}
	
	/**
	 * Every listed robot must be a RobotImpl, or the cast throws. Stops at the first robot whose
	 * internal type matches. Returns false for an empty list.
	 */
	public boolean isRobotTypeConnected(RobotTypeInternal robotTypeToCheck) {
		boolean result = false;
		for (Robot connectedRobot : getConnectedRobots()) {
			if ((((RobotImpl) connectedRobot).getRobotTypeInternal()) == robotTypeToCheck) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void setRobotStateInterface(RobotsEventsManagerCallback robotStateInterface) {
		this.robotStateInterface = robotStateInterface;
	}

	/**
	 * Only the DASH and DOT inner maps are emptied. They stay in robotEventsMap, so later updates
	 * refill the same instances, and maps for any other robot type are left untouched.
	 */
	public void resetMaps() {
		if (robotEventsMap.get(RobotType.DASH) != null) {
			robotEventsMap.get(RobotType.DASH).clear();
		}
		if (robotEventsMap.get(RobotType.DOT) != null) {
			robotEventsMap.get(RobotType.DOT).clear();
		}
	}
	
	public String getRobotStateForJS() {
		// Milliseconds are held as a double so that %f under Locale.US always prints a dot and six
		// decimals; for example, 1500 becomes "1500.000000".
		double timestamp = System.currentTimeMillis();
		
		String timestampStr = String.format(Locale.US, "%f", timestamp);
		String dashBlocklyMapStr = "";
		Map<String, String> dashBlocklyMap = robotEventsMap.get(RobotType.DASH);
		if (dashBlocklyMap != null) {
			// Each entry becomes "key,value|", in HashMap iteration order, which has no fixed
			// order.
			for(Map.Entry<String, String> entry : dashBlocklyMap.entrySet()){ 
				dashBlocklyMapStr += entry.getKey() + "," + entry.getValue() + "|"; 
	        }
		}
		
		String dotBlocklyMapStr = "";
		Map<String, String> dotBlocklyMap = robotEventsMap.get(RobotType.DOT);
		if (dotBlocklyMap != null) {
			for(Map.Entry<String, String> entry : dotBlocklyMap.entrySet()){ 
				dotBlocklyMapStr += entry.getKey() + "," + entry.getValue() + "|"; 
	        }
		}
		
		// With a DASH map of {stall: "12.000000"}, no DOT map and a time of 15, this gives
		// "Dash:stall,12.000000|current_time,15.000000^Dot:current_time,15.000000". A missing or
		// empty map leaves only current_time for that robot.
		String blocklyStateMapStr = "Dash:"  + dashBlocklyMapStr + "current_time," + timestampStr 
					+ "^Dot:"  + dotBlocklyMapStr + "current_time," + timestampStr;

		return blocklyStateMapStr;
	}
	
	public void removeRobot(Robot robot) {

		// Removes the robot from the list and unregisters this object from its bus, but does not
		// switch its sensor packets off.
		mConnectedRobots.remove(robot);
		EventBus eventBus = EventBusFactory.getRobotEventBus(robot.getRobotId());
		eventBus.unregister(this);
		
	}

	public void addRobot(Robot robot) {
		 // Packets stay off until registerForAllRobotEvents turns them on, so no sensor updates
		 // arrive before this object listens.
		 mConnectedRobots.add(robot);
		 ((RobotImpl)robot).setEnableSensorPackets(false);
	}
	
	public void registerForAllRobotEvents() {
		for (Robot robot : mConnectedRobots) {
			EventBus eventBus = EventBusFactory.getRobotEventBus(robot.getRobotId());
			// The isRegistered check keeps the method repeatable without registering this object
			// on the same bus twice. Gesture subscriptions are still sent again on each call.
			if (!eventBus.isRegistered(this)) {
				eventBus.register(this);
			}
			((RobotImpl)robot).setEnableSensorPackets(true);
			subscribeEvents(robot);
			
		}
	}
	
	/**
	 * Only stops delivery to this object. Sensor packets and gesture subscriptions stay active on
	 * the robots.
	 */
	public void unregisterForAllRobotEvents() {
		for (Robot robot : mConnectedRobots) {
			EventBus eventBus = EventBusFactory.getRobotEventBus(robot.getRobotId());
			if (eventBus.isRegistered(this)) {
				eventBus.unregister(this);
			}
		}
	}
	
	private void subscribeEvents(Robot robot) {
		// Only DOT robots get gesture subscriptions. Other robot types never produce the gesture
		// keys shaking, moving, falling, pitch or roll.
		if (robot.getRobotType() == RobotType.DOT) {
			robot.subscribeEvent(GestureEventFactory.orientationShake(robot));
			
			robot.subscribeEvent(GestureEventFactory.gestureSlideAlongAxis("x", true, robot));
			robot.subscribeEvent(GestureEventFactory.gestureSlideAlongAxis("x", false, robot));
			
			GestureEvent yAxisSlide = GestureEventFactory.gestureSlideAlongAxis("y", true, robot);
			// The y slides are limited to the COMPLETED and IDLE phases. Since the handler writes
			// "moving" only for ESTABLISHED and COMPLETED, a y slide sets the key only when it
			// completes.
			yAxisSlide.setEventPhaseMask(EventPhase.COMPLETED.getValue() | EventPhase.IDLE.getValue());
			robot.subscribeEvent(yAxisSlide);
			
			GestureEvent yNegativeAxisSlide = GestureEventFactory.gestureSlideAlongAxis("y", false, robot);
			yNegativeAxisSlide.setEventPhaseMask(EventPhase.COMPLETED.getValue() | EventPhase.IDLE.getValue());
			robot.subscribeEvent(yNegativeAxisSlide);
			
			robot.subscribeEvent(GestureEventFactory.gestureSlideAlongAxis("z", true, robot));
			robot.subscribeEvent(GestureEventFactory.gestureSlideAlongAxis("z", false, robot));
			
			GestureEvent gestureDrop = GestureEventFactory.gestureDrop(robot);
			// The drop mask also admits ESTABLISHED, and the handler maps each of these phases to
			// "falling".
			gestureDrop.setEventPhaseMask(EventPhase.COMPLETED.getValue() | EventPhase.IDLE.getValue()
					| EventPhase.ESTABLISHED.getValue());
			robot.subscribeEvent(gestureDrop);
			
			robot.subscribeEvent(GestureEventFactory.orientationPitchAndRoll(robot));
		}
	}

	/**
	 * The EventBus picks this handler by its parameter type and runs it on a background thread.
	 * The Date passed on is the delivery time, not a robot timestamp.
	 */
	public void onEventBackgroundThread(RobotCommandSetSequenceFinished commandSetCompletedEvent) {
		if (robotStateInterface != null) {
			Robot robot = commandSetCompletedEvent.getRobot();
			robotStateInterface.onCommandSequenceExecutionCompleted(robot, new Date());
		}
	}

	public void onEventBackgroundThread(RobotSensorSetUpdated sensorSet) {
		
		Robot sender = ((RobotSensorSetUpdated) sensorSet).getRobot();
		// Reads the sender's latest state from its history, not from the event object.
		RobotSensorSet sensorSetCurrentState = ((RobotSensorSetUpdated) sensorSet).getRobot().getHistory().getCurrentState();

		// The inner map is created the first time a robot type is seen. Robots of the same type
		// share one map and overwrite each other's keys.
		Map<String, String> blocklyStateMap = robotEventsMap.get(sender.getRobotType());
		if (blocklyStateMap == null) {
			blocklyStateMap = new HashMap<String, String>();
			robotEventsMap.put(sender.getRobotType(), blocklyStateMap);
		}
		
		
		// Update Map for Blockly per event
		HeadPosition stateHeadPanSensor = (HeadPosition) sensorSetCurrentState.getSensor(RobotSensorId.HEAD_POSITION_PAN);
		if (stateHeadPanSensor != null) {
			double panAngleInRads = stateHeadPanSensor.getAngle();
			// Converts radians to degrees; for example, π/2 becomes 90.0. After this line the
			// variable holds degrees.
			panAngleInRads = panAngleInRads * 180 / Math.PI;
			blocklyStateMap.put(SENSOR_KEY_HEAD_PAN_ANGLE, Double.toString(panAngleInRads));
		}

		HeadPosition stateHeadTiltSensor = (HeadPosition) sensorSetCurrentState.getSensor(RobotSensorId.HEAD_POSITION_TILT);
		if (stateHeadTiltSensor != null) {
			double tiltAngleInRads = stateHeadTiltSensor.getAngle();
			tiltAngleInRads = tiltAngleInRads * 180 / Math.PI;
			blocklyStateMap.put(SENSOR_KEY_HEAD_TILT_ANGLE, Double.toString(tiltAngleInRads));
		}

		Button stateButtonSensor = (Button) sensorSetCurrentState.getSensor(RobotSensorId.BUTTON_MAIN);
		// One timestamp is taken per update and shared by every key set in this pass. The callback
		// instead receives the sensor set's own timestamp.
		double timestamp = System.currentTimeMillis();
		String timestampStr = String.format(Locale.US, "%f",timestamp);
		if (stateButtonSensor != null && stateButtonSensor.isPressed()) {
			blocklyStateMap.put(SENSOR_KEY_MAIN_BUTTON_PRESSED, timestampStr);
			if (robotStateInterface != null) {
				robotStateInterface.onMainButtonPressed(sensorSetCurrentState.getTimestamp());
			}
		}
		
		// BUTTON_1 to BUTTON_3 are read without a null check, so every update must contain these
		// sensors or this line throws.
		Button stateButton1Sensor = (Button) sensorSetCurrentState.getSensor(RobotSensorId.BUTTON_1);
		if (stateButton1Sensor.isPressed()) {
			blocklyStateMap.put(SENSOR_KEY_BUTTON_1_PRESSED, timestampStr);
		}
		
		Button stateButton2Sensor = (Button) sensorSetCurrentState.getSensor(RobotSensorId.BUTTON_2);
		if (stateButton2Sensor.isPressed()) {
			blocklyStateMap.put(SENSOR_KEY_BUTTON_2_PRESSED, timestampStr);
		}
		
		Button stateButton3Sensor = (Button) sensorSetCurrentState.getSensor(RobotSensorId.BUTTON_3);
		if (stateButton3Sensor.isPressed()) {
			blocklyStateMap.put(SENSOR_KEY_BUTTON_3_PRESSED, timestampStr);
		}

		Beacon stateBeaconSensor = (Beacon) sensorSetCurrentState.getSensor(RobotSensorIdInternal.BEACON);
		if (stateBeaconSensor != null) {
		 	// The key is set when either side's data equals 0xAA.
		 	if (stateBeaconSensor.getDataLeft() == 0xAA || stateBeaconSensor.getDataRight() == 0xAA) {
		 		blocklyStateMap.put(SENSOR_KEY_BEACON_SAW_DOT, timestampStr);
		 	}
		}

		Distance stateRearDistanceSensor = (Distance) sensorSetCurrentState.getSensor(RobotSensorId.DISTANCE_BACK);
		if (stateRearDistanceSensor != null) {
			// The raw distance value is stored as its decimal text.
			blocklyStateMap.put(SENSOR_KEY_REAR,Double.toString(((DistanceInternal)stateRearDistanceSensor).getDistance()));
		}
		// A reflectance of 30.0 triggers the key, while 29.9 does not.
		if (stateRearDistanceSensor != null && stateRearDistanceSensor.getReflectance() >= REAR_REFLECTANCE_THRESHOLD) {
			blocklyStateMap.put(SENSOR_KEY_OBJECT_IN_REAR,timestampStr);
		}
		
		Distance stateFrontLeftDistanceSensor = (Distance) sensorSetCurrentState.getSensor(RobotSensorId.DISTANCE_FRONT_LEFT_FACING);
		if (stateFrontLeftDistanceSensor != null) {
			blocklyStateMap.put(SENSOR_KEY_FRONT_LEFT,Double.toString(((DistanceInternal)stateFrontLeftDistanceSensor).getDistance()));
		}

		Distance stateFrontRightDistanceSensor = (Distance) sensorSetCurrentState.getSensor(RobotSensorId.DISTANCE_FRONT_RIGHT_FACING);
		if (stateFrontRightDistanceSensor != null) {
			blocklyStateMap.put(SENSOR_KEY_FRONT_RIGHT,Double.toString(((DistanceInternal)stateFrontRightDistanceSensor).getDistance()));
		}

		// Both front sensors must be present. The key is set if either one reaches 30.0.
		if (stateFrontLeftDistanceSensor != null && stateFrontRightDistanceSensor != null) {
			if (stateFrontLeftDistanceSensor.getReflectance() >= FRONT_REFLECTANCE_THRESHOLD 
					|| stateFrontRightDistanceSensor.getReflectance() >= FRONT_REFLECTANCE_THRESHOLD) {
				blocklyStateMap.put(SENSOR_KEY_OBJECT_IN_FRONT,timestampStr);
			}
		}
		
		// The key is set when the right reflectance is at least 20.0 and the left is strictly
		// lower. For example, left 10 and right 25 set object_in_front_left. Equal readings set
		// neither side key.
		if (stateFrontLeftDistanceSensor != null && stateFrontRightDistanceSensor != null 
				&& stateFrontRightDistanceSensor.getReflectance() >= SIDE_REFLECTANCE_THRESHOLD 
				&& stateFrontLeftDistanceSensor.getReflectance() < stateFrontRightDistanceSensor.getReflectance()) {
			blocklyStateMap.put(SENSOR_KEY_OBJECT_IN_FRONT_LEFT,timestampStr);
		}

		// This mirrors the test above. For example, left 25 and right 10 set
		// object_in_front_right.
		if (stateFrontLeftDistanceSensor != null && stateFrontRightDistanceSensor != null 
				&& stateFrontLeftDistanceSensor.getReflectance() >= SIDE_REFLECTANCE_THRESHOLD
				&& stateFrontRightDistanceSensor.getReflectance() < stateFrontLeftDistanceSensor.getReflectance()) {
			blocklyStateMap.put(SENSOR_KEY_OBJECT_IN_FRONT_RIGHT,timestampStr);
		}

		StallBump stateStallBumpSensor = (StallBump) sensorSetCurrentState.getSensor(RobotSensorIdInternal.STALLBUMP);
		if (stateStallBumpSensor != null) {
			if (stateStallBumpSensor.getDetected()) {
				blocklyStateMap.put(SENSOR_KEY_STALL,timestampStr);
			}
		}

		Kidnap stateKidnapSensor = (Kidnap) sensorSetCurrentState.getSensor(RobotSensorIdInternal.KIDNAP);
		if (stateKidnapSensor != null) {
			if (stateKidnapSensor.getDetected()) {
				blocklyStateMap.put(SENSOR_KEY_KIDNAP,timestampStr);
			}
		}
		
		MicrophoneInternal stateMicSensor = (MicrophoneInternal) sensorSetCurrentState.getSensor(RobotSensorId.MICROPHONE);
		if (stateMicSensor != null) {
			if (stateMicSensor.getClapDetected()) {
				blocklyStateMap.put(SENSOR_KEY_SOUND_CLAP,timestampStr);
			}
		}
		
		// Needs a real angle (not NaN) and a confidence strictly above 5. The direction in degrees
		// and the voice timestamp are then written together.
		if (stateMicSensor != null) {
			if (!Double.isNaN(stateMicSensor.getTriangulationAngle())) {
				if (stateMicSensor.getTriangulationConfidence() > 5) {
					 double soundAngle = stateMicSensor.getTriangulationAngle();
					 soundAngle = soundAngle * 180 / Math.PI;
					 blocklyStateMap.put(SENSOR_KEY_SOUND_DIRECTION,Double.toString(soundAngle));
					 blocklyStateMap.put(SENSOR_KEY_VOICE,timestampStr);
				}
			}
		}

		// Report the body pose watermark to the callback
		BodyPose bodyPoseSensor = (BodyPose) sensorSetCurrentState.getSensor(RobotSensorIdInternal.MOTION_BODY_POSE);
		// The pose watermark and the sound flag below are only forwarded to the callback and are
		// never stored in the map.
		if (bodyPoseSensor != null) {
			if (robotStateInterface != null) {
				robotStateInterface.onPoseWaterMarkUpdated(sender,bodyPoseSensor.getPoseWatermark(),sensorSetCurrentState.getTimestamp());
			}
		}
		
		// Report the sound playing flag to the callback
		SoundPlaying soundPlayingSensor = (SoundPlaying) sensorSetCurrentState.getSensor(RobotSensorIdInternal.SOUND_PLAYING);
		if (soundPlayingSensor != null) {
			if (robotStateInterface != null) {
				robotStateInterface.onSoundPlayingFlagUpdated(sender,soundPlayingSensor.getFlag(),sensorSetCurrentState.getTimestamp());
			}
		}
		
	}

	/**
	 * Gesture events only stamp keys with the current time; they carry no measured values.
	 */
	public void onEventBackgroundThread(GestureEvent gestureEvent) {
		
		Robot sender = gestureEvent.getRobot();
		
		// No map is created here. A sensor update from this robot type must arrive first, or the
		// put below throws NullPointerException whenever a key matches.
		Map<String, String> blocklyStateMap = robotEventsMap.get(sender.getRobotType());
		
		String gestureTriggered = gestureEvent.getIdentifier();
		List<String> keyList = new LinkedList<String>();
		
		// Identifiers are matched as exact strings or prefixes. An unknown identifier adds no key,
		// and nothing is written.
		if (gestureTriggered.equals("OrientationShake")) {
			keyList.add(SENSOR_KEY_SHAKING);
		} else if (gestureTriggered.equals("gestureDrop")) {
			
			// The four listed phases all map to "falling". Any other phase adds nothing.
			switch (gestureEvent.getPhase()) {
			case STARTED: 
				keyList.add(SENSOR_KEY_FALLING);
				break;
			case COMPLETED:
				keyList.add(SENSOR_KEY_FALLING);
				break;
			case IDLE: 
				keyList.add(SENSOR_KEY_FALLING);
				break;
			case ESTABLISHED: 
				keyList.add(SENSOR_KEY_FALLING);
				break;
			default:
				break;
			}
		} else if (gestureTriggered.startsWith("gestureSlide")) {
			// A slide on any axis sets the shared "moving" key, but only in the ESTABLISHED and
			// COMPLETED phases.
			switch (gestureEvent.getPhase()) {
			case ESTABLISHED: 
				keyList.add(SENSOR_KEY_MOVING);
				break;
			case COMPLETED:
				keyList.add(SENSOR_KEY_MOVING);
				break;
			default:
				break;
			}
			
		} else if (gestureTriggered.startsWith("OrientationPitchAndRoll")) {
			// The information map must hold String values under "Pitch" and "Roll", or the equals
			// calls below throw. One event can add both a pitch key and a roll key.
			String pitchDirection = (String)gestureEvent.getInformation().get("Pitch");
			String rollDirection = (String)gestureEvent.getInformation().get("Roll");
			if (pitchDirection.equals("Forward")) {
				keyList.add(SENSOR_KEY_PITCH_FORWARD);
			} else if (pitchDirection.equals("Backward")) {
				keyList.add(SENSOR_KEY_PITCH_BACKWARD);
			}
			if (rollDirection.equals("Left")) {
				keyList.add(SENSOR_KEY_ROLL_LEFT);
			} else if (rollDirection.equals("Right")) {
				keyList.add(SENSOR_KEY_ROLL_RIGHT);
			}
		}
		
		// All keys from one event share a single timestamp, formatted the same way as in the
		// sensor handler.
		if (keyList.size() > 0) {
			double timestamp = System.currentTimeMillis();
			String timestampStr = String.format(Locale.US, "%f",timestamp);
			for (String key : keyList) {
				blocklyStateMap.put(key,timestampStr);
			}
		} 
	}


}
