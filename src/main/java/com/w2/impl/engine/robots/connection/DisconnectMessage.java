package com.w2.impl.engine.robots.connection;

/**
 * Tells the Bluetooth queue to disconnect once the writes before it are done.
 */
public class DisconnectMessage {
}
