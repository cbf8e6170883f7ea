/*
 * Static helpers for switching GATT notifications on or off for a characteristic, and for testing
 * descriptors and property bits. Enabling works in two steps: first the local flag is set via
 * setCharacteristicNotification, then the client configuration descriptor is written so the remote
 * device starts or stops sending.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.w2.logging.LoggingHelper;

public class BTUtil {

    private static final String TAG = "BTUtil";

    /**
     * Runs both steps in order and ignores the result of the first; the outcome of the descriptor
     * write is only logged.
     */
    public static void enableNotifications(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        enableCharacteristicNotifications(bluetoothGatt, characteristic, enable);
        enableDescriptorNotifications(bluetoothGatt, characteristic, enable);
    }


    public static boolean enableCharacteristicNotifications(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        return bluetoothGatt.setCharacteristicNotification(characteristic, enable);
    }

    public static void enableDescriptorNotifications(
            BluetoothGatt bluetoothGatt,
            BluetoothGattCharacteristic characteristic,
            boolean enable) {
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID);
        if (descriptor != null) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // writeDescriptor only starts the write; true means it was initiated, and the actual
            // result arrives later through the GATT callback.
            if (bluetoothGatt.writeDescriptor(descriptor)) {
                LoggingHelper.i(TAG, "Successfully registered for descriptor notifications on characteristic: %s", characteristic.toString());
            } else {
                LoggingHelper.e(TAG, "gatt.writeDescriptor returned false while attempting to enable notifications for characteristic: %s", characteristic.getUuid());
            }
        } else {
            // Warn in cases where the characteristic has no client configuration descriptor.
            LoggingHelper.w(TAG, "Unable to register for notifications on characteristics %s because there is no read descriptor", characteristic.toString());
        }
    }

    public static boolean isClientCharacteristicConfiguration(BluetoothGattDescriptor descriptor) {
        // UUID compareTo returns 0 only for equal values, so this is an equality test.
        return descriptor.getUuid().compareTo(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID) == 0;
    }

    public static boolean isPropertyEnabled(BluetoothGattCharacteristic characteristic, int property) {
        // For example, properties 0x12 tested against 0x10 gives 0x10, so true; tested against
        // 0x08 gives 0, so false.
        return (characteristic.getProperties() & property) != 0x00;
    }
}
