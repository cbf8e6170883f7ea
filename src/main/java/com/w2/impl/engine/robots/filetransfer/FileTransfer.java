/*
 * Drives one file upload to a robot over Bluetooth LE as a stateless4j state machine whose
 * transitions are fired by GATT callback events delivered to the onEvent methods. The machine
 * first reads, and if needed enables, notifications on the control characteristic. It then writes
 * op codes and setup packets, streams the file in batches of small packets separated by receipts
 * from the robot, and finally asks for validation and activation. Most entry actions issue a write
 * and return, and the matching written, changed or descriptor event fires the next trigger.
 * Handlers write shared fields such as fileBytesSent, notificationsEnabled, errorMessage and the
 * timestamps, and later actions read them; reaching Success, Failed or Canceled runs _cleanUp.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.btle.RobotCharacteristicChanged;
import com.w2.impl.engine.events.btle.RobotCharacteristicWritten;
import com.w2.impl.engine.events.btle.RobotDescriptorRead;
import com.w2.impl.engine.events.btle.RobotDescriptorWritten;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.BTUtil;
import com.w2.impl.engine.robots.Constants;
import com.w2.impl.engine.robots.RobotConnection;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.impl.utils.WWUtilityCore;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Preconditions;
import com.w2.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is the central class for utilizing the FileTransfer Bluetooth service published by robots. It handles
 * transferring generic files to a robot that implements this service; one FileTransfer object is created for
 * each file transfer operation performed.
 *
 * A FileTransfer subscribes itself to the robot connection's events and only unsubscribes once it reaches a
 * terminal state (success, failure or cancellation). Triggers received while in a terminal state therefore
 * indicate that a reference to the object is still being held somewhere.
 */
public class FileTransfer {

    private static final String TAG = "FileTransfer";
    /**
     * Upper bound on the file bytes sendFileChunk puts in one chunk packet; the last chunk of a
     * file may be shorter.
     */
    private static final int FILE_TRANSFER_MAX_PACKET_SIZE_BYTES = 20;

    private final ConcurrentLinkedQueue<ProgressListener> progressListeners;

    private final byte[] fileBytes;
    private final String fileName;
    private final int fileLengthBytes;
    /**
     * Looked up once in the constructor from the transfer destination: DFU uses the DFU
     * characteristics and every other destination the generic file transfer ones. Their UUIDs are
     * used to match incoming write and change events to the right branch.
     */
    private final BluetoothGattCharacteristic controlCharacteristic;
    private final BluetoothGattCharacteristic packetCharacteristic;
    /**
     * Fletcher-32 hash of the whole file, computed once up front and sent only in the init packet,
     * which only the NRF and NVT1 paths write.
     */
    private final int fletcher32;
    private final StateMachine<State, Trigger> fsm;
    private final RobotConnection robotConn;
    private final TransferDestination transferType;
    private final RobotImpl robot;
    /**
     * Number of chunk packets sendFileChunk writes before waiting for a receipt; it is also sent
     * in the notification packet. The batch loop needs it to be positive for any file byte to be
     * sent.
     */
    private final int numPacketsBetweenConfirms;
    /**
     * Offset into fileBytes of the next byte to send; advanced by sendFileChunk, reset to zero
     * when the notification packet is sent, and read by calcProgress.
     */
    private int fileBytesSent;

    /**
     * startTime is stamped when the machine leaves Idle; endTime stays at -1 until the first
     * terminal cleanup sets it, and the <= 0 checks keep that first value.
     */
    private long startTime = 0;
    private long endTime = -1;

    /**
     * Set by whichever path fires ErrorOccurred and reported in FileTransferFailed together with
     * errorCause; paths such as a disconnect leave both at their earlier values, null if nothing
     * was recorded.
     */
    private String errorMessage;
    private Exception errorCause;
    private final EventBus eventBus;


    /**
     * Create a new FileTransfer object with the specified file which is to be
     * sent to the provided robot.
     *
     * @param robot The robot to send the file to
     * @param robotConn The connection to the robot
     * @param fileBytes The contents of the file
     * @param fileName The name of the file
     * @param transferType   The destination in the gatt server
     * @param numPacketsBetweenConfirms Number of packets sent before waiting for a receipt
     * @throws IOException If the file transfer characteristics cannot be located
     */

    public FileTransfer(RobotImpl robot, RobotConnection robotConn, byte[] fileBytes, String fileName, TransferDestination transferType, int numPacketsBetweenConfirms) throws IOException {
        this.robot = robot;
        this.robotConn = robotConn;
        this.fileBytes = fileBytes;
        this.fileName = fileName;
        this.fileBytesSent = 0;
        this.transferType = transferType;
        this.numPacketsBetweenConfirms = numPacketsBetweenConfirms;

        // These lookups read robot and transferType, so they must follow the assignments above.
        controlCharacteristic = getControlCharacteristic();
        packetCharacteristic = getPacketCharacteristic();

        // When the precondition check throws IllegalArgumentException it is logged and rethrown as
        // IOException; since this happens before robotConn.subscribe, a failed construction leaves
        // nothing subscribed.
        try {
            Preconditions.checkNotNull(controlCharacteristic, "Failed to locate file transfer control characteristic");
            Preconditions.checkNotNull(packetCharacteristic, "Failed to locate file transfer packet characteristic");
        } catch (IllegalArgumentException e) {
            LoggingHelper.e(TAG, e.getMessage());
            throw new IOException(e.getMessage());
        }

        this.fileLengthBytes = this.fileBytes.length;
        this.fletcher32 = WWUtilityCore.getFletcherHash(this.fileBytes);
        this.progressListeners = new ConcurrentLinkedQueue<>();

        StateMachineConfig<State, Trigger> fileTransferConfig = configureFSM();
        // The machine starts in Idle; nothing is written to the robot until startTransfer fires
        // StartTransfer or a CharacteristicsInitialized event arrives.
        this.fsm = new StateMachine<>(State.Idle, fileTransferConfig);
        // Triggers a state neither permits nor ignores, including any arriving after a terminal
        // state, go to this handler instead of the library's default handling.
        fsm.onUnhandledTrigger(unhandledTrigger);

        // Subscribing last means the event handlers only run once the state machine and
        // characteristics exist; the subscription lasts until _cleanUp.
        robotConn.subscribe(this);
        eventBus = EventBusFactory.getRobotEventBus(this.robot.getIntId());
    }

    /**
     * Reads the whole file into memory first, so a missing file or read error surfaces before any
     * characteristic lookup.
     */
    public FileTransfer(RobotImpl robot, RobotConnection robotConnection, File file, String fileName, TransferDestination transferType, int numPktsBetweenConfirms) throws IOException {
        this(robot, robotConnection, loadFileData(file), fileName, transferType, numPktsBetweenConfirms);
    }

    /**
     * Unless a state says otherwise below, each active state permits CancelTransfer into
     * Cancelling and routes RobotDisconnected and ErrorOccurred to Failed, while the robot's
     * responses drive the forward path.
     */
    private StateMachineConfig<State, Trigger> configureFSM() {
        StateMachineConfig<State, Trigger> cfg = new StateMachineConfig<>();

        // Both StartTransfer and an early CharacteristicsInitialized begin at CheckNotifications.
        // Because beginTransfer runs on exit, startTime is also stamped when Idle is left for
        // Failed or Cancelling.
        cfg.configure(State.Idle)
                .permit(Trigger.StartTransfer, State.CheckNotifications)
                .permit(Trigger.ErrorOccurred, State.Failed)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.CharacteristicsInitialized, State.CheckNotifications)
                .ignore(Trigger.ControlPointWritten)
                .ignore(Trigger.RobotDisconnected)
                .onExit(beginTransfer);

        // Entered when the descriptor read showed notifications off. The descriptor write
        // completion fires CharacteristicsInitialized, which returns to CheckNotifications so the
        // value is read back before continuing.
        cfg.configure(State.EnableNotifications)
                .onEntry(enableNotifications)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.CharacteristicsInitialized, State.CheckNotifications)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // The next state depends on the descriptor value just read: enableNotificationsOrContinue
        // picks SendingNotification when notifications are on, otherwise EnableNotifications.
        // Reentry on CharacteristicsInitialized reads the descriptor again.
        cfg.configure(State.CheckNotifications)
                .onEntry(readNotificationDescriptor)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed)
                .permitReentry(Trigger.CharacteristicsInitialized)
                .permitDynamic(Trigger.DescriptorRead, enableNotificationsOrContinue);

        // When the notification packet write completes, DFU jumps straight to the start op code,
        // while NRF and NVT1 send the init op code and init packet first. A late
        // CharacteristicsInitialized is ignored here.
        cfg.configure(State.SendingNotification)
                .onEntry(sendNotification)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permitDynamic(Trigger.ControlPointWritten, initOrStartState)
                .permit(Trigger.ErrorOccurred, State.Failed)
                .ignore(Trigger.CharacteristicsInitialized);

        cfg.configure(State.SendingInitOpCode)
                .onEntry(sendInitOpCode)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.ControlPointWritten, State.SendingInitPacket)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // The init packet goes to the packet characteristic, but
        // onEvent(RobotCharacteristicWritten) maps packet write completions to ControlPointWritten
        // as well, which is what advances this state.
        cfg.configure(State.SendingInitPacket)
                .onEntry(sendInitPacket)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.ControlPointWritten, State.SendingStartOpCode)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        cfg.configure(State.SendingStartOpCode)
                .onEntry(sendStartOpCode)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.ControlPointWritten, State.SendingStartPacket)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // The start packet is written without response, so ControlPointWritten is ignored and the
        // state advances only on the robot's response code: SUCCESS moves on to the receive
        // command, while EXISTS skips the upload and goes to reset-and-activate.
        cfg.configure(State.SendingStartPacket)
                .onEntry(sendStartPacket)
                .ignore(Trigger.ControlPointWritten)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.SuccessResponseReceived, State.SendingReceiveCommand)
                .permit(Trigger.ExistsResponseReceived, State.SendingResetAndActivate)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        cfg.configure(State.SendingReceiveCommand)
                .onEntry(sendReceiveCommand)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.ControlPointWritten, State.SendingFileChunk)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // sendFileChunk fires DataPacketWritten itself at the end of its entry action, so this
        // state is left for AwaitingReceipt right after a batch is written; completions of the
        // chunk writes arrive as ControlPointWritten and are ignored here and in AwaitingReceipt.
        cfg.configure(State.SendingFileChunk)
                .onEntry(sendFileChunk)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.DataPacketWritten, State.AwaitingReceipt)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed)
                .ignore(Trigger.ControlPointWritten);

        // A receipt re-enters SendingFileChunk to send the next batch; a SUCCESS response code or
        // a RECEIVE_FIRMWARE_IMAGE notification, both mapped to SuccessResponseReceived, ends the
        // upload and starts validation.
        cfg.configure(State.AwaitingReceipt)
                .permit(Trigger.ReceiptReceived, State.SendingFileChunk)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .ignore(Trigger.ControlPointWritten)
                .permit(Trigger.SuccessResponseReceived, State.SendingValidationCommand)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // A SUCCESS response leads to activation; INTERNAL_PACKET_LOSS sends a reset and ends in
        // Failed.
        cfg.configure(State.SendingValidationCommand)
                .onEntry(sendValidationCmd)
                .ignore(Trigger.ControlPointWritten)
                .permit(Trigger.CancelTransfer, State.Cancelling)
                .permit(Trigger.SuccessResponseReceived, State.SendingResetAndActivate)
                .permit(Trigger.InternalPacketLossResponseReceived, State.SendingReset)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // Assume we caused the disconnect by writing to the activate-reset characteristic.
        cfg.configure(State.SendingResetAndActivate)
                .onEntry(sendResetAndActivate)
                .ignore(Trigger.CancelTransfer)
                .permit(Trigger.ControlPointWritten, State.Success)
                .permit(Trigger.RobotDisconnected, State.Success)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // Cancel is ignored because a reset is already being sent; the reset write completing, a
        // disconnect or an error all end in Failed.
        cfg.configure(State.SendingReset)
                .onEntry(sendReset)
                .ignore(Trigger.CancelTransfer)
                .permit(Trigger.ControlPointWritten, State.Failed)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed);

        // Sends the same RESET op code as SendingReset, and a repeated cancel re-enters and sends
        // it again. Triggers that can still arrive from the interrupted sequence are ignored
        // instead of going to unhandledTrigger.
        cfg.configure(State.Cancelling)
                .onEntry(sendReset)
                .permit(Trigger.ControlPointWritten, State.Canceled)
                .permit(Trigger.RobotDisconnected, State.Failed)
                .permit(Trigger.ErrorOccurred, State.Failed)
                .permitReentry(Trigger.CancelTransfer)
                .ignore(Trigger.SuccessResponseReceived)
                .ignore(Trigger.CharacteristicsInitialized)
                .ignore(Trigger.StartTransfer)
                .ignore(Trigger.DescriptorRead);

        // Terminal states permit no triggers, so anything fired afterwards goes to
        // unhandledTrigger.
        cfg.configure(State.Failed)
                .onEntry(failed);

        cfg.configure(State.Success)
                .onEntry(success);

        cfg.configure(State.Canceled)
                .onEntry(cancelled);

        return cfg;
    }

    /**
     * Fires a ProgressEvent for the current state
     */
    private void _fireProgressEvent(String stateName, int progress) {
        // The event's label is the current state's name and its percentage is recomputed by
        // calcProgress, whatever stateName and progress the caller passes.
        State currentState = fsm.getState();
        progress = calcProgress();

        FileTransferProgress event = new FileTransferProgress(this.robot, currentState.name(), progress);

        _fireFileTransferEvent(event);

    }

    private void _fireFileTransferEvent(FileTransferEvent fileTransferEvent) {
        if (fileTransferEvent != null) {
            // Progress, completion and failure events are posted on the robot's internal event
            // bus, looked up by robot id on every call.
            EventBus bus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
            bus.post(fileTransferEvent);
        }
    }

    private void _cleanUp() {
        // Keeps the first end time if cleanup runs more than once.
        if (endTime <= 0) endTime = System.currentTimeMillis();
        robotConn.unsubscribe(this);
        // Undoes the setEnableSensorPackets(false) done by enableNotifications; this runs even if
        // that action never ran.
        robot.setEnableSensorPackets(true);

        // DFU transfers end with a disconnect whatever the outcome, including success and
        // cancellation.
        if (transferType == TransferDestination.DFU) {
            robotConn.disconnect();
        }
    }

    /**
     * Initiate a file transfer to the robot specified in the constructor.
     * This method returns immediately and the transfer operation will happen asynchronously.
     */
    protected void startTransfer() {
        // Permitted only from Idle, where it leads to CheckNotifications; Cancelling ignores it
        // and other states pass it to unhandledTrigger.
        fsm.fire(Trigger.StartTransfer);
    }

    private void setFileBytesSent(int count) {
        this.fileBytesSent = count;
    }

    /**
     * Query FSM to determine if we are in a terminal state
     * @return Whether or not the state machine is in a terminal state (success, fail, or canceled)
     */
    public boolean isInTerminalState() {
        switch (fsm.getState()) {
            case Success:
            case Failed:
            case Canceled:
                return true;
            default:
                return false;
        }
    }

    /**
     * Increments the file bytes sent by count
     * @param count Number of bytes to add to the number of file bytes sent
     */
    private void incrFileBytesSent(int count) {
        int newBytesSent = this.fileBytesSent + count;
        setFileBytesSent(newBytesSent);
    }

    private BluetoothGatt gatt() {
        return robotConn.getGatt();
    }

    /**
     * Handles completion of the descriptor read started by readNotificationDescriptor. Events from
     * another connection's gatt, or for any descriptor other than the Client Characteristic
     * Configuration, are dropped.
     */
    public void onEvent(RobotDescriptorRead event) {
        BluetoothGatt gatt = ((RobotImpl)event.getRobot()).getConnection().getGatt();
        BluetoothGattDescriptor desc = event.getDesc();
        if (gatt != gatt() || !BTUtil.isClientCharacteristicConfiguration(desc)) {
            return;
        }
        switch (event.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                // Only the first byte is compared with the enable-notification value. The flag is
                // stored before firing so that enableNotificationsOrContinue sees it when the
                // dynamic transition is evaluated.
                notificationsEnabled = desc.getValue()[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0];
                fsm.fire(Trigger.DescriptorRead);
                break;

            // Any status other than success fails the transfer through triggerInternalError.
            case BluetoothGatt.GATT_FAILURE:
                LoggingHelper.e(TAG, "Failure while attempting to read Client Characteristic Configuration descriptor. Read returned GATT_FAILURE");
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
                break;

            default:
                LoggingHelper.e(TAG, "Unexpected status: %d in RobotDescriptorRead event. Descriptor: %s  value: %s  perms: %d",
                        event.getStatus(), desc.getUuid(), Arrays.toString(desc.getValue()), desc.getPermissions()
                        );
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
        }
    }

    /**
     * Handles completion of the descriptor write made by enableNotifications. The enabled value is
     * only logged; success fires CharacteristicsInitialized, so CheckNotifications reads the
     * descriptor back.
     */
    public void onEvent(RobotDescriptorWritten event) {
        BluetoothGatt gatt = ((RobotImpl)event.getRobot()).getConnection().getGatt();
        BluetoothGattDescriptor desc = event.getDesc();
        int status = event.getStatus();
        if (gatt != gatt() || !BTUtil.isClientCharacteristicConfiguration(desc)) {
            LoggingHelper.i(TAG, "Descriptor doesn't represent the clientCharacteristicConfiguration: %s", desc.getUuid());
            return;
        }
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                W2Characteristic charType = event.getW2Char();
                byte[] value = desc.getValue();
                boolean enabled = value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0];
                LoggingHelper.i(TAG, "Successfully set notifications to %s for %s", enabled, charType.name());
                fsm.fire(Trigger.CharacteristicsInitialized);
                break;

            case BluetoothGatt.GATT_FAILURE:
                LoggingHelper.w(TAG, "Unexpected status in onDescriptorWrite: descriptor = %s, status = %d", desc.getUuid(), status);
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
                break;

            default:
                LoggingHelper.e(TAG, "Unexpected status in RobotDescriptorWritten event: %d", event.getStatus());
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
        }

    }

    /**
     * Disconnects of other robots are ignored. During SendingResetAndActivate a disconnect counts
     * as success, and in Idle it is ignored.
     */
    public void onEvent(RobotDisconnected event) {
        if (event.getRobot().getRobotId() == this.robot.getRobotId()) {
            fsm.fire(Trigger.RobotDisconnected);
        }
    }

    /**
     * Write completions on the control characteristic and on the packet characteristic both become
     * ControlPointWritten; which one matters depends on the state, since the start packet and
     * chunk states ignore that trigger.
     */
    public void onEvent(RobotCharacteristicWritten event) {
        BluetoothGatt gatt = ((RobotImpl)event.getRobot()).getConnection().getGatt();
        BluetoothGattCharacteristic chara = event.getBluetoothGattCharacteristic();
        int status = event.getStatus();
        // The control branch also requires the event to come from this connection's gatt;
        // characteristics are matched by comparing the event's UUID with the cached
        // characteristic's UUID.
        if (gatt == gatt() && chara.getUuid() == controlCharacteristic.getUuid()) {
            byte value[] = chara.getValue();
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    fsm.fire(Trigger.ControlPointWritten);
                    break;

                case BluetoothGatt.GATT_FAILURE:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received GATT_FAILURE status %d while in state: %s",
                            status, fsm.getState().name());
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
                    break;

                default:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received status %d while in state: %s",
                            status, fsm.getState().name());
                    LoggingHelper.e(TAG, "characteristicId uuid: %s instanceId: %d value:",
                            chara.getUuid().toString(), chara.getInstanceId(), Arrays.toString(chara.getValue()));
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
            }
        } else if (packetCharacteristic.getUuid() == chara.getUuid()) {
            byte value[] = chara.getValue();
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                // Statuses 1 and 253 are handled the same as GATT_SUCCESS for packet
                // characteristic writes.
                case 1:
                case 253:
                    // Packet writes reuse ControlPointWritten, which is what moves
                    // SendingInitPacket on to SendingStartOpCode.
                    fsm.fire(Trigger.ControlPointWritten);
                    break;

                case BluetoothGatt.GATT_FAILURE:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received GATT_FAILURE status %d while in state: %s",
                            status, fsm.getState().name());
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
                    // falls through

                default:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received status %d while in state: %s",
                            status, fsm.getState().name());
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
            }
        }
    }

    /**
     * Notifications or reads of the control characteristic carry the robot's responses and drive
     * the machine; packet characteristic updates are only logged.
     */
    public void onEvent(RobotCharacteristicChanged event) {
        BluetoothGatt gatt = ((RobotImpl)event.getRobot()).getConnection().getGatt();
        BluetoothGattCharacteristic chara = event.getBluetoothGattCharacteristic();
        UUID charaUUID = chara.getUuid();

        if (charaUUID == controlCharacteristic.getUuid()) {
            handleControlCharacteristicUpdate(gatt, chara);
        } else if (charaUUID == packetCharacteristic.getUuid()) {
            handlePacketCharactertisticUpdate(gatt, chara);
        }
    }

    private void handlePacketCharactertisticUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LoggingHelper.i(TAG, "packetCharacteristic updated: %s", Utils.byteArrayToString(characteristic.getValue()));
    }

    /**
     * Handles an update to the control characteristic. Updates are caused as a result of a read or notification
     * and may or may not be success responses.
     *
     * @param gatt The gatt of the robot
     * @param characteristic  The control characteristic; its value holds either a response code,
     *                        a receipt or a receive firmware image notification.
     */
    private void handleControlCharacteristicUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The raw bytes are kept only for the error log.
        byte data[] = characteristic.getValue();

        try {
            // A parse failure throws IOException, which fails the transfer with the exception kept
            // as errorCause.
            ControlPointData controlPointData = ControlPointData.fromCharacterisitc(characteristic);
            ResponseCode respCode = ResponseCode.fromOrdinal(controlPointData.response);

            Trigger firredTrigger;
            // RESPONSE_CODE carries a result code that is mapped to a trigger, RECEIPT
            // acknowledges a batch of chunks, and RECEIVE_FIRMWARE_IMAGE is treated like a SUCCESS
            // response. Other op codes fire nothing.
            switch (controlPointData.opCode) {
                case RESPONSE_CODE:
                    firredTrigger = null;

                    switch (respCode) {
                        case SUCCESS:
                            firredTrigger = Trigger.SuccessResponseReceived;
                            break;

                        case EXISTS:
                            firredTrigger = Trigger.ExistsResponseReceived;
                            break;

                        case INTERNAL_PACKET_LOSS:
                            firredTrigger = Trigger.InternalPacketLossResponseReceived;
                            break;

                        // Every rejection code becomes the generic "Bluetooth Error" failure; the
                        // specific code appears only in the log.
                        case NOT_SUPPORTED:
                        case CRC_ERROR:
                        case BAD_ADDRESS:
                        case INVALID_STATE:
                        case DATA_SIZE_EXCEEDS_LIMIT:
                        case OPERATION_FAILED:
                            LoggingHelper.e(TAG, "Read bad resp code: %s", respCode.name());
                            errorMessage = "Bluetooth Error";
                            firredTrigger = Trigger.ErrorOccurred;
                            break;

                        default:
                            firredTrigger = null;
                    }

                    fsm.fire(firredTrigger);
                    break;

                case RECEIPT:
                    fsm.fire(Trigger.ReceiptReceived);
                    break;

                case RECEIVE_FIRMWARE_IMAGE:
                    fsm.fire(Trigger.SuccessResponseReceived);
                    break;
            }
        } catch (IOException ioe) {
            LoggingHelper.e(ioe, TAG, "IOException reading ControlPointData in onCharacteristicChanged. CurrentState: %s, data: %s", fsm.getState().name(), Arrays.toString(data));
            errorMessage = "Bluetooth Error";
            errorCause = ioe;
            fsm.fire(Trigger.ErrorOccurred);
        }
    }

    /**
     * Common failure path for the entry actions and descriptor handlers: it records message and
     * cause before firing ErrorOccurred, so the failed action can put them in FileTransferFailed.
     */
    private void triggerInternalError(Exception cause, String msg) {
        String logMsg = String.format("Error in state: %s --> %s", fsm.getState().name(), msg);
        if (cause != null) {
            LoggingHelper.e(cause, TAG, logMsg);
        } else {
            LoggingHelper.e(TAG, logMsg);
        }
        this.errorMessage = msg;
        this.errorCause = cause;
        fsm.fire(Trigger.ErrorOccurred);
    }

    /**
     * Read the header of the file and determine encoding scheme
     */
    private Encoding getFileEncoding() {
        // Compares the first four bytes, taken as chars, with a fixed signature. For a file
        // shorter than four bytes the remaining slots stay '\0', so the match fails and the file
        // is treated as DFU_ENCRYPTED.
        final char[] NONE_SIG = {'w', 'w', 'f', 'w'};
        char[] header = new char[4];
        for (int i = 0; i < 4 && i < fileBytes.length; i++) {
            // Each byte is sign-extended to char, so bytes above 0x7F become large char values
            // that cannot match the signature.
            header[i] = (char) fileBytes[i];
        }

        if (Arrays.equals(header, NONE_SIG)) {
            return Encoding.NONE;
        } else {
            return Encoding.DFU_ENCRYPTED;
        }
    }

    private int calcProgress() {
        // Rounds up: 61 of 100 bytes gives ceil(61.0) = 61, and 1 of 300 gives ceil(0.33) = 1. For
        // an empty file 0.0 / 0.0 is NaN, and casting NaN to int yields 0.
        return (int) Math.ceil(((double)fileBytesSent / (double)fileLengthBytes) * 100.0);
    }

    /**
     * Reads the whole file in 4096-byte chunks until read reports end of stream; the input stream
     * is closed even if a read throws.
     */
    private static byte[] loadFileData(File file) throws IOException {
        byte[] data;
        // A missing file fails here through Preconditions before any stream is opened.
        Preconditions.checkArgument(file.exists(), String.format("FileTransfer cannot find file %s", file.toURI().toString()));
        byte[] buffer = new byte[4096];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileInputStream input = new FileInputStream(file);

        try {
            while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
        }
        output.flush();
        data = output.toByteArray();
        output.close();
        return data;
    }


    /**
     * Every op code goes to the current destination's control characteristic with the DEFAULT
     * write type, unlike the start and chunk packets, which use NO_RESPONSE.
     */
    private void sendOpCode(OpCode opCode) {
        LoggingHelper.i(TAG, "Sending opCode: %s", opCode.name());
        CommandPacketWriter writer = PacketUtil.createOpCodePktWriter(opCode);

        robotConn.writeCommandPacket(getControlCharacteristicType(), writer, CommandMessage.WriteType.DEFAULT);
    }

    /**
     * DFU maps to the DFU control characteristic; every other destination, including NRF and NVT1,
     * uses the generic file transfer one.
     */
    private W2Characteristic getControlCharacteristicType() {
        switch (transferType) {
            case DFU:
                return W2Characteristic.DFU_CONTROL;

            default:
                return W2Characteristic.FILE_TRANSFER_CONTROL;
        }
    }

    private BluetoothGattCharacteristic getControlCharacteristic() {
        return this.robot.getCharacteristic(getControlCharacteristicType());
    }

    private W2Characteristic getPacketCharacteristicType() {
        switch(transferType) {
            case DFU:
                return W2Characteristic.DFU_PACKET;

            default:
                return W2Characteristic.FILE_TRANSFER_PACKET;
        }
    }

    private BluetoothGattCharacteristic getPacketCharacteristic() {
        return this.robot.getCharacteristic(getPacketCharacteristicType());
    }

    /**
     * Moves most active states to Cancelling, which sends RESET; SendingReset and
     * SendingResetAndActivate ignore it, and once a terminal state is reached it goes to
     * unhandledTrigger.
     */
    public void cancelTransfer() {
        fsm.fire(Trigger.CancelTransfer);
    }


    /**
     * Shared by the SendingReset and Cancelling entry actions.
     */
    private void sendReset() {
        sendOpCode(OpCode.RESET);
    }


    /**
     * Lifecycle of one transfer; Success, Failed and Canceled are the terminal states reported by
     * isInTerminalState.
     */
    enum State {
        // Idle means the file transfer is ready to begin.
        Idle,

        /**
         * CheckNotifications reads the control characteristic's notification descriptor and
         * EnableNotifications writes it.
         */
        CheckNotifications,
        EnableNotifications,

        SendingNotification,

        /**
         * Handshake steps; DFU skips the init op code and init packet.
         */
        SendingInitOpCode,
        SendingInitPacket,
        SendingStartOpCode,
        SendingStartPacket,

        /**
         * Upload loop: SendingFileChunk and AwaitingReceipt alternate once per batch.
         */
        SendingReceiveCommand,
        SendingFileChunk,
        AwaitingReceipt,

        /**
         * SendingReset ends in Failed and SendingResetAndActivate in Success.
         */
        SendingValidationCommand,
        SendingReset,
        SendingResetAndActivate,

        Success,
        Failed,

        /**
         * Cancelling waits for the RESET write to complete before becoming Canceled.
         */
        Cancelling,
        Canceled
    }

    /**
     * Inputs fired by the event handlers, by the public start and cancel calls, and by
     * sendFileChunk itself.
     */
    enum Trigger {
        CharacteristicsInitialized,

        StartTransfer,
        CancelTransfer,
        RobotDisconnected,

        SendNotification,
        SendStart,

        ControlPointWritten,
        DescriptorRead,
        ErrorOccurred,

        ReceiptReceived,

        ExistsResponseReceived,
        SuccessResponseReceived,
        InternalPacketLossResponseReceived,

        DataPacketWritten
    }


    /*
        State entry actions
     */
    private Func<State> enableNotificationsOrContinue = new Func<State>() {
        // Evaluated when DescriptorRead fires in CheckNotifications, using the flag
        // onEvent(RobotDescriptorRead) set just before.
        @Override
        public State call() {
            return (notificationsEnabled)? State.SendingNotification : State.EnableNotifications;
        }
    };


    /**
     * False until a descriptor read reports the enable-notification value. Fields are initialised
     * in text order, but the flag is only read when the Func runs, well after construction.
     */
    private boolean notificationsEnabled = false;


    /**
     * Picks the state after the notification packet: DFU skips the init op code and packet, and
     * NRF and NVT1 go through them. Any other destination ends in Failed without an error message
     * being set.
     */
    private Func<State> initOrStartState = new Func<State>() {
        @Override
        public State call() {
            switch (transferType) {
                case DFU:
                    return State.SendingStartOpCode;

                case NRF:
                case NVT1:
                    return State.SendingInitOpCode;

                default:
                    LoggingHelper.e(TAG, "Unable to determine next state because of unhandled file type: %s", transferType.name());
                    return State.Failed;
            }
        }
    };


    /**
     * Runs on leaving Idle, whatever the target, to stamp the start time used for the duration in
     * FileTransferComplete.
     */
    private Action beginTransfer = new Action() {
        @Override
        public void doIt() {
            startTime = System.currentTimeMillis();
        }
    };

    /**
     * Logs the control characteristic's descriptors, then starts an asynchronous read of its
     * Client Characteristic Configuration descriptor; the result arrives as a RobotDescriptorRead
     * event.
     */
    private Action readNotificationDescriptor = new Action() {
        @Override
        public void doIt() {
            boolean result;
            BluetoothGattCharacteristic char_ = controlCharacteristic;
            List<BluetoothGattDescriptor> list = char_.getDescriptors();
            for (BluetoothGattDescriptor desc : list) {
                LoggingHelper.i(TAG, "Found descriptor: %s", desc.getUuid());
            }
            LoggingHelper.i(TAG, "Control characteristic perms: %d", char_.getPermissions());
            BluetoothGattDescriptor desc = char_.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID);
            LoggingHelper.i(TAG, "Attempt to read descriptor: %s  with value: %s  and perms: %d", desc.getUuid(), Arrays.toString(desc.getValue()), desc.getPermissions());

            // When readDescriptor returns false the read was not started and no callback will
            // come, so the transfer is failed instead of waiting.
            result = gatt().readDescriptor(desc);
            if (!result) {
                LoggingHelper.e(TAG, "readDescriptor returned false!!!");
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
            }
        }
    };

    private Action enableNotifications = new Action() {
        @Override
        public void doIt() {
            // The descriptor write completes through onEvent(RobotDescriptorWritten).
            BTUtil.enableNotifications(gatt(), controlCharacteristic, true);
            // Sensor packets stay off until _cleanUp turns them back on.
            robot.setEnableSensorPackets(false);
        }
    };

    private Action sendNotification = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "Sending notification for file size: %d, notificationPacketInterval: %d", fileLengthBytes, numPacketsBetweenConfirms);
            // Fires a progress event before the byte counter is reset.
            _fireProgressEvent("Send Notification", 0);
            setFileBytesSent(0);
            CommandPacketWriter pktWriter;

            try {
                // The notification packet carries numPacketsBetweenConfirms and is written to the
                // control characteristic; a failure to build it fails the transfer.
                pktWriter = PacketUtil.createNotificationPktWriter(numPacketsBetweenConfirms);
                robotConn.writeCommandPacket(getControlCharacteristicType(), pktWriter, CommandMessage.WriteType.DEFAULT);
            } catch (IOException e) {
                triggerInternalError(e, "Failed to create data packet for sendNotification");
            }
        }
    };

    private Action sendInitOpCode = new Action() {
        @Override
        public void doIt() {
            sendOpCode(OpCode.INITIALIZE_PARAMS);
        }
    };

    private Action sendInitPacket = new Action() {
        @Override
        public void doIt() {
            try {
                LoggingHelper.i(TAG, "Sending init packet");
                // The init packet carries the file name and the Fletcher-32 hash and is written to
                // the packet characteristic; its write completion becomes ControlPointWritten.
                CommandPacketWriter pktWriter = PacketUtil.createInitFileTransferPktWriter(fileName, fletcher32);
                robotConn.writeCommandPacket(getPacketCharacteristicType(), pktWriter, CommandMessage.WriteType.DEFAULT);
            } catch (IOException e) {
                triggerInternalError(e, "IOException in sendInitPacket");
            }

        }
    };

    private Action sendStartOpCode = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "Sending start OpCode");
            sendOpCode(OpCode.START_FILE);
        }
    };

    private Action sendStartPacket = new Action() {
        @Override
        public void doIt() {
            // No checksum is requested in the start packet.
            ChecksumType checksumType = ChecksumType.NONE;
            CommandPacketWriter cmdWriter;
            _fireProgressEvent("Sending Start Packet", 0);

            LoggingHelper.i(TAG, "Sending startPacket");
            // The encoding flag comes from the file's four-byte header.
            Encoding fileEncoding = getFileEncoding();
            // Carries the destination, file length and encoding.
            cmdWriter = PacketUtil.createStartPktWriter(transferType, fileLengthBytes, fileEncoding, checksumType);
            robotConn.writeCommandPacket(
                    getPacketCharacteristicType(),
                    cmdWriter,
                    CommandMessage.WriteType.NO_RESPONSE);
        }
    };

    private Action sendReceiveCommand = new Action() {
        @Override
        public void doIt() {
            sendOpCode(OpCode.RECEIVE_FIRMWARE_IMAGE);
        }
    };

    /**
     * Sends one batch, then fires DataPacketWritten. Example: a 100-byte file with
     * numPacketsBetweenConfirms 3 first writes 20+20+20 bytes (fileBytesSent 60); after the
     * receipt, re-entry reports 60% and writes 20+20 up to 100, and the loop stops after two
     * packets.
     */
    private Action sendFileChunk = new Action() {
        @Override
        public void doIt() {
            try {
                int pktsSent = 0;
                int progress = calcProgress();
                _fireProgressEvent("Send File Chunk", progress);

                // Stops at the batch size or the end of the file, whichever comes first; with
                // nothing left to send the loop writes nothing, but the trigger still fires.
                while (pktsSent < numPacketsBetweenConfirms && fileBytesSent < fileLengthBytes) {
                    int numBytesInPkt = Math.min(FILE_TRANSFER_MAX_PACKET_SIZE_BYTES, fileLengthBytes-fileBytesSent);
                    // Each packet gets its own copy of the slice from fileBytesSent up to
                    // fileBytesSent + numBytesInPkt.
                    CommandPacketWriter pktWriter = PacketUtil.createFileChunkWriter(Arrays.copyOfRange(fileBytes, fileBytesSent, fileBytesSent+numBytesInPkt));
                    robotConn.writeCommandPacket(
                            getPacketCharacteristicType(),
                            pktWriter,
                            CommandMessage.WriteType.NO_RESPONSE);
                    pktsSent++;
                    fileBytesSent += numBytesInPkt;
                }
                LoggingHelper.i(TAG, "Sent %d packets", pktsSent);
                setFileBytesSent(fileBytesSent);
                // Fired from inside the entry action, moving to AwaitingReceipt; the next batch is
                // sent only after a receipt.
                fsm.fire(Trigger.DataPacketWritten);
            } catch (Exception e) {
                LoggingHelper.e(e, TAG, "Exception sending fileChunk");
                triggerInternalError(e, "Exception sending fileChunk");
            }
        }
    };

    private Action sendReset = new Action() {
        @Override
        public void doIt() {
            sendReset();
        }
    };

    /**
     * Sends the ACTIVATE_RESET op code; the state treats either its write completion or the
     * resulting disconnect as success.
     */
    private Action sendResetAndActivate = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "Sending reset and activate");
            sendOpCode(OpCode.ACTIVATE_RESET);
        }
    };

    private Action sendValidationCmd = new Action() {
        @Override
        public void doIt() {
            sendOpCode(OpCode.VALIDATE_FIRMWARE);
        }
    };

    /**
     * Logs triggers that the current state neither permits nor ignores.
     */
    private Action2<State, Trigger> unhandledTrigger = new Action2<State, Trigger>() {
        @Override
        public void doIt(State state, Trigger trigger) {
            LoggingHelper.w(TAG, "Unhandled Trigger: %s  received while in state: %s", trigger.name(), state.name());
            LoggingHelper.w(TAG, "If this trigger is occurring from within a terminal state, that probably implies a reference leak. See javadoc for FileTransfer for details");
        }
    };

    /**
     * Cleans up first, then posts FileTransferFailed with whatever message and cause were
     * recorded.
     */
    private Action failed = new Action() {
        @Override
        public void doIt() {
            _cleanUp();
            FileTransferEvent fileTransferError = new FileTransferFailed(robot, errorMessage, errorCause);
            _fireFileTransferEvent(fileTransferError);
        }
    };

    private Action success = new Action() {
        @Override
        public void doIt() {
            _cleanUp();

            // _cleanUp has already set endTime, so this keeps that value; a start of 1000 ms and
            // an end of 6000 ms report a 5000 ms duration.
            endTime = (endTime <= 0) ? System.currentTimeMillis() : endTime;
            long totalTransferDuration = endTime - startTime;

            FileTransferEvent fileTransferEvent = new FileTransferComplete(robot, totalTransferDuration);
            _fireFileTransferEvent(fileTransferEvent);
        }
    };

    /**
     * Cancellation only cleans up; no file transfer event is posted.
     */
    private Action cancelled = new Action() {
        @Override
        public void doIt() {
            _cleanUp();
        }
    };
}
