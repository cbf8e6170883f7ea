package com.w2.impl.engine.constants;

import com.w2.api.engine.constants.RobotCommandId;
import com.w2.impl.engine.component.commands.ConfigureUserSettings;
import com.w2.impl.engine.component.commands.HeadPositionTime;
import com.w2.impl.engine.component.commands.SetPower;

import java.util.HashMap;
import java.util.Map;

public class RobotCommandIdInternal extends RobotCommandId {

	/**
	 * Registers a Command Id to the robot command id map
	 *
	 * @param robotCommandId
	 */
	public static void registerCommandID(RobotCommandId robotCommandId) {
		// A later registration with the same value replaces the earlier one; fromJsonKey finds
		// only ids passed to this method.
		commandIdMap().put(robotCommandId.getValue(), robotCommandId);
	}

	/*==================================================================
							Internal Robot Commands
	==================================================================*/


	public static final RobotCommandId POWER = new RobotCommandId(0x01, SetPower.class);

	/**
	 * Tilt and pan share the HeadPositionTime command class and differ only by id.
	 */
	public static final RobotCommandId HEAD_POSITION_TILT_TIME	= new RobotCommandId(0xCE,	HeadPositionTime.class);
	public static final RobotCommandId HEAD_POSITION_PAN_TIME	= new RobotCommandId(0xCF,	HeadPositionTime.class);

	//Configure Settings Commands
	public static final RobotCommandId USER_SETTINGS 		 	= new RobotCommandId(0x1388, ConfigureUserSettings.class);

	// Map of defined robot command ids. It has no initializer: one would run after the constants
	// above have registered and wipe them.
	private static Map<Integer, RobotCommandId> _commandIdMap;

	/**
	 * Will create and return the command ID map.
	 */
	private static Map<Integer, RobotCommandId> commandIdMap() {
		// The map is created lazily with no locking, so concurrent first calls could each create a
		// map and lose registrations.
		if (_commandIdMap == null) {
			_commandIdMap = new HashMap<>();
		}

		return _commandIdMap;
	}

	public RobotCommandIdInternal(int value, Class commandClass) {
		super(value, commandClass);
	}

	/**
	 * Will return robot command id for a single json value (no comma sep)
	 * @param jsonState
	 * @return robot command ID
	 */
	public static RobotCommandId fromJsonKey(String jsonState) {
		// Throws NumberFormatException for non-decimal or comma-separated input such as "1,2"; an
		// unregistered id returns null.
		Integer commandId = Integer.parseInt(jsonState);
		return commandIdMap().get(commandId);
	}
}
