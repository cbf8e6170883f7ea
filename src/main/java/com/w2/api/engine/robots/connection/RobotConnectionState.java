/*
 * Defines seven connection states as shared constants of a class rather than an enum. Because
 * equals is not overridden, states compare by identity, so a new instance with the same name is
 * not equal to the constant.
 */
package com.w2.api.engine.robots.connection;

/**
 * The state of a robot's connection. Each state is a single shared instance named by its string.
 */
public class RobotConnectionState {
    public static final RobotConnectionState Idle = new RobotConnectionState("Idle");
    public static final RobotConnectionState Connecting = new RobotConnectionState("Connecting");
    public static final RobotConnectionState Connected = new RobotConnectionState("Connected");
    public static final RobotConnectionState Disconnecting = new RobotConnectionState("Disconnecting");
    public static final RobotConnectionState Disconnected = new RobotConnectionState("Disconnected");
    public static final RobotConnectionState Failed = new RobotConnectionState("Failed");
    public static final RobotConnectionState Other = new RobotConnectionState("Other");

    private final String name;

    /**
     * Protected, so only this package and subclasses can create further states.
     */
    protected RobotConnectionState(String name) {
        this.name = name;
    }

    /**
     * Both name() and toString() return the string given at construction, for example "Connected".
     */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
