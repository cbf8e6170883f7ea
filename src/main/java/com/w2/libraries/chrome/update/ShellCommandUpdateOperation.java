/*
 * Runs one shell command on a robot as a step of a resource update, and reports success or failure
 * to the operation's result handler once the robot's internal event bus delivers the matching
 * reply. runOperation stores the robot, subscribes this object to that robot's bus and sends the
 * command. The two onEventMainThread handlers react only to events for the same command. They then
 * unsubscribe and notify the handler. parseJsonObject builds an instance from JSON in which the
 * command is required and the timeout and expected result are optional.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellCommandUpdateOperation extends ResourceUpdateOperation {

    private static final String kCommand = "cmd";
    private static final String kTimeout = "timeout";
    private static final String kResult = "result";

    /**
     * Sentinel for "no timeout given"; runOperation then uses the sendShellCommand overload that
     * takes no timeout.
     */
    private static final int kInvalidTimeout = -1;

    private String operation;
    private String expectedResponse;
    private int timeout;

    public ShellCommandUpdateOperation(String operation, String expectedResponse, int timeout) {
        super(ResourceOperationType.CMD);

        this.operation = operation;
        this.expectedResponse = expectedResponse;
        this.timeout = timeout;
    }

    public String getOperation() {
        return operation;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public void runOperation(Robot robot, Context context) {
        // Kept because operationSuccess and operationFailure look up the same bus by this robot's
        // id, so they rely on runOperation having run first.
        this.robot = robot;

        RobotImpl robotImpl = (RobotImpl) robot;

        EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());

        // Guards against subscribing the same object twice if runOperation is called again before
        // a reply arrives.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        if (timeout != kInvalidTimeout) {
            robotImpl.sendShellCommand(operation, timeout);
        } else {
            robotImpl.sendShellCommand(operation);
        }
    }

    /**
     * Unsubscribes before notifying, so no later event for the same command can report this
     * operation a second time.
     */
    private void operationSuccess() {
        EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        eventBus.unregister(this);

        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationSucceeded(this);
        }
    }

    private void operationFailure() {
        EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        eventBus.unregister(this);

        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationFailed(this);
        }
    }

    /**
     * Events for other commands are ignored, since the bus is shared per robot. Command names are
     * compared without case. A null expected response accepts any result; otherwise a substring
     * match is enough, e.g. expected "OK" accepts the result "status OK".
     */
    public void onEventMainThread(ShellCommandExecuted event) {
        if (event.getCommand().equalsIgnoreCase(operation)) {
            if (expectedResponse == null || event.getResult().contains(expectedResponse)) {
                operationSuccess();
            } else {
                operationFailure();
            }
        }
    }

    public void onEventMainThread(ShellCommandFailed event) {
        if (event.getCommand().equalsIgnoreCase(operation)) {
            operationFailure();
        }
    }

    /**
     * "cmd" is read with getString, so a missing command throws JSONException. For {"cmd":"x"} the
     * timeout stays -1 and the expected response stays null.
     */
    public static ShellCommandUpdateOperation parseJsonObject(JSONObject jsonResource) throws JSONException {

        String command = jsonResource.getString(kCommand);

        int timeout = kInvalidTimeout;

        if (jsonResource.has(kTimeout)) {
            timeout = jsonResource.getInt(kTimeout);
        }

        String response = null;

        if (jsonResource.has(kResult)) {
            response = jsonResource.getString(kResult);
        }

        return new ShellCommandUpdateOperation(command, response, timeout);
    }
}
