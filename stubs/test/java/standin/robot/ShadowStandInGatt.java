package standin.robot;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in's shadow of BluetoothGatt: a connection to a StandInRobot goes to that robot. Unlike
 * stock Robolectric, the service cache can be cleared (refresh) and discovery answers later, as a
 * device does.
 */
@Implements(BluetoothGatt.class)
public class ShadowStandInGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private StandInRobot robot() {
        return StandInRobot.at(gatt.getDevice().getAddress());
    }

    /**
     * Does nothing and returns true, while Android's hidden BluetoothGatt.refresh asks the
     * Bluetooth stack to clear the device's cached services.
     */
    @Implementation
    public boolean refresh() {
        return true;
    }

    @Override
    @Implementation
    protected boolean discoverServices() {
        StandInRobot robot = robot();
        if (robot == null) {
            return super.discoverServices();
        }
        robot.discoverServices(gatt);
        return true;
    }

    @Override
    @Implementation
    protected List<BluetoothGattService> getServices() {
        StandInRobot robot = robot();
        return robot == null ? super.getServices() : robot.services();
    }

    @Override
    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Override
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return robot() != null || super.setCharacteristicNotification(characteristic, enable);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInRobot robot = robot();
        if (robot == null) {
            return super.writeCharacteristic(characteristic);
        }
        robot.write(gatt, characteristic);
        return true;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInRobot robot = robot();
        if (robot == null) {
            return super.writeDescriptor(descriptor);
        }
        robot.writeDescriptor(gatt, descriptor);
        return true;
    }

    @Override
    @Implementation
    protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        StandInRobot robot = robot();
        if (robot == null) {
            return super.readDescriptor(descriptor);
        }
        robot.readDescriptor(gatt, descriptor);
        return true;
    }

    @Override
    @Implementation
    protected void disconnect() {
        StandInRobot robot = robot();
        if (robot == null) {
            super.disconnect();
        } else {
            robot.disconnect(gatt);
        }
    }
}
