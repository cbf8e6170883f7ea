package com.w2.impl.engine.robots;

import java.util.UUID;

/**
 * Bluetooth constants of the engine.
 */
public final class Constants {

    /** The Client Characteristic Configuration descriptor, 0x2902, that switches notifications on. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * No instances: the class only holds constants.
     */
    private Constants() {
    }
}
