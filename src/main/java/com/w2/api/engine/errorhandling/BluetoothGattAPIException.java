package com.w2.api.engine.errorhandling;

/**
 * APIException that also carries a GATT status, normalised to BLUETOOTH_GATT_UNKNOWN_ERROR when
 * not in the known set.
 */
public class BluetoothGattAPIException extends APIException {

    public static final int BLUETOOTH_GATT_UNKNOWN_ERROR = -1;

    private final int bluetoothGattStatus;

	public BluetoothGattAPIException(ErrorCode errorCode, String publicDescription, int bluetoothGattStatus) {
		super(errorCode, publicDescription);
        // Any status outside isKnownBluetoothStatusError is stored as -1.
        this.bluetoothGattStatus = (isKnownBluetoothStatusError(bluetoothGattStatus))
                ? bluetoothGattStatus : BLUETOOTH_GATT_UNKNOWN_ERROR;
	}

    public int getBluetoothGattStatus() {
        return bluetoothGattStatus;
    }

    /**
     * Checks whether the status reported by the bluetooth callbacks is one of the known values.
     * @param bluetoothGattStatus The status of the bluetooth api.
     * @return true if it's a known error and false otherwise.
     */
    private boolean isKnownBluetoothStatusError(int bluetoothGattStatus) {
        // Accepts 0 as well, so a zero status is kept as-is rather than mapped to unknown.
        return bluetoothGattStatus == 2
                || bluetoothGattStatus == 3
                || bluetoothGattStatus == 5
                || bluetoothGattStatus == 6
                || bluetoothGattStatus == 15
                || bluetoothGattStatus == 7
                || bluetoothGattStatus == 143
                || bluetoothGattStatus == 13
                || bluetoothGattStatus == 0;
    }
}
