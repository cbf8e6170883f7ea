package com.w2.api.engine.robots.connection;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.BluetoothGattAPIException;

/**
 * Class used when an error occurred while connecting to a local robot.
 */
public class RobotConnectionException {

    /**
     * Null is accepted here, and getLastState returns it unchanged.
     */
    private final RobotConnectionState lastState;
    private final APIException apie;

    /**
     * Creates a RobotConnectionException from an error message, the last robot
     * connection state, an error code and a Bluetooth GATT status. It will create a
     * {@link com.w2.api.engine.errorhandling.BluetoothGattAPIException} internally.
     * 
     * @param errorMessage
     *            The error message associated with the error
     * @param lastState
     *            The RobotConnectionState when the error happened
     * @param errorCode
     *            The error code associated with the error
     * @param gattStatus
     *            The specific Bluetooth GATT error status
     */
    public RobotConnectionException(final String errorMessage, final RobotConnectionState lastState,
            final APIException.ErrorCode errorCode, int gattStatus) {
        // The GATT status goes into a BluetoothGattAPIException, so a caller can check getCause
        // for that subtype to get the status.
        this(lastState, new BluetoothGattAPIException(errorCode, errorMessage, gattStatus));
    }

    /**
     * Creates a RobotConnectionException from an error message, the last robot
     * connection state and an error code. It will create an
     * {@link com.w2.api.engine.errorhandling.APIException} internally.
     * 
     * @param errorMessage
     *            The error message associated with the error
     * @param lastState
     *            The RobotConnectionState when the error happened
     * @param errorCode
     *            The error code associated with the error
     */
    public RobotConnectionException(final String errorMessage, final RobotConnectionState lastState,
            final APIException.ErrorCode errorCode) {
        // Without a GATT status the cause is a plain APIException.
        this(lastState, new APIException(errorCode, errorMessage));
    }

    /**
     * Creates a RobotConnectionException from the last robot connection state and
     * an existing {@link com.w2.api.engine.errorhandling.APIException}.
     * 
     * @param lastState
     *            The RobotConnectionState when the error happened
     * @param apie
     *            The original {@link com.w2.api.engine.errorhandling.APIException}
     *            detected
     */
    public RobotConnectionException(final RobotConnectionState lastState, final APIException apie) {
        // Neither argument is checked, so a null apie makes getErrorMessage throw a
        // NullPointerException.
        this.lastState = lastState;
        this.apie = apie;
    }

    /**
     *
     * @return the error message associated with the error.
     */
    public String getErrorMessage() {
        // The message is read from the wrapped APIException each time; this class stores no copy
        // of it.
        return apie.getMessage();
    }

    /**
     *
     * @return the last RobotConnectionState when the error happened
     */
    public RobotConnectionState getLastState() {
        return lastState;
    }

    /**
     *
     * @return the cause of the error, as a
     *         {@link com.w2.api.engine.errorhandling.APIException}
     */
    public APIException getCause() {
        // This class does not extend Throwable, so this getCause only shadows the name and returns
        // the wrapped APIException.
        return apie;
    }
}
