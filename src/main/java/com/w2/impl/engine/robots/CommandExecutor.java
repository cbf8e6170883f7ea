/*
 * Sends commands to a robot. Each command, given as a string or as a command set turned into JSON
 * text, is split into packets, and every packet is written in order to the command control
 * characteristic through the robot connection. Overloads without a write type use NO_RESPONSE.
 */
package com.w2.impl.engine.robots;

import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.robots.connection.ByteArrayPacketWriter;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class CommandExecutor {

    private static final String TAG = "CommandExecutor";

    private final RobotConnection robotConn;

    public CommandExecutor(RobotConnection robotConn, Clock clock) {
        this.robotConn = robotConn;
    }

    public void execute(int commandId, RobotCommandSet value) {
        execute(commandId, value.toJson().toString(), CommandMessage.WriteType.NO_RESPONSE);
    }


    public void execute(int commandId, String command) {
        execute(commandId, command, CommandMessage.WriteType.NO_RESPONSE);
    }

    public void execute(int commandId, String command, CommandMessage.WriteType writeType) {
        try {
            // Only checks that the command can be encoded; the result is not used.
            URLEncoder.encode(command, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LoggingHelper.e(TAG, "Error encoding to utf-8: ", command);
            return;
        }
        LoggingHelper.d(TAG, "sending command: " + command);
        // serialize splits the command bytes for this id into packets; a null result means nothing
        // is sent.
        byte[][] packets = RobotControl.serialize(commandId, command.getBytes());

        if (packets == null) {
            LoggingHelper.w(TAG, "Got an empty packet for command %s", command);
        } else {
            LoggingHelper.d(TAG, "Writing %d packets:", packets.length);
            // Packets are written one after another in array order, each wrapped in its own
            // writer.
            for (byte[] packetBytes : packets) {
                LoggingHelper.d(TAG, "Writing packet: %s", Utils.byteArrayToHexString(packetBytes));
                robotConn.writeCommandPacket(W2Characteristic.COMMAND_CONTROL, new ByteArrayPacketWriter(packetBytes), writeType);
            }
        }
    }

    public void execute(int commandId, RobotCommandSet value, CommandMessage.WriteType writeType) {
        execute(commandId, value.toJson().toString(), writeType);
    }
}
