/*
 * Extends the public connection state type with named internal steps of a connection: clearing the
 * service cache, requesting and awaiting service discovery, processing services, resetting the
 * connection and auto-connect.
 */
package com.w2.impl.engine.robots.connection;

import com.w2.api.engine.robots.connection.RobotConnectionState;

public class RobotConnectionStateInternal extends RobotConnectionState {
    public static final RobotConnectionStateInternal ClearServiceCache = new RobotConnectionStateInternal("ClearServiceCache");
    public static final RobotConnectionStateInternal RequestingServiceDiscovery = new RobotConnectionStateInternal("RequestingServiceDiscovery");
    public static final RobotConnectionStateInternal AwaitingServiceDiscovery = new RobotConnectionStateInternal("AwaitingServiceDiscovery");
    public static final RobotConnectionStateInternal ProcessingServices = new RobotConnectionStateInternal("ProcessingServices");
    public static final RobotConnectionStateInternal ResetConnection = new RobotConnectionStateInternal("ResetConnection");
    public static final RobotConnectionStateInternal AutoConnect = new RobotConnectionStateInternal("AutoConnect");

    /**
     * The name string is passed to the superclass constructor, which stores whatever that type
     * keeps.
     */
    public RobotConnectionStateInternal(String state) {
        super(state);
    }
}
