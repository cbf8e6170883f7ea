/*
 * Filters BLE advertisements for robots on its own looper thread and turns accepted ones into
 * RobotAdvertisementData. handleScanResult posts each result to the handler created in run. That
 * handler stamps the time, calls processScanResult and, when the message has a replyTo messenger,
 * sends the data back. A result is accepted when its scan record lists one of the service UUIDs
 * from RobotControl. In Chromebook mode an address accepted once is also accepted later without
 * that check; those addresses are shared statically and persisted through ScannedRobots. Accepted
 * results also pass their manufacturer data and name to RobotControl.
 */
package com.w2.impl.engine.robots.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotAdvertisementData;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.logging.LoggingHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LeScanCallbackThread extends HandlerThread {
    private static final String TAG = "LeScanCallbackThread";

    /**
     * Addresses of devices accepted before, shared by every instance; loaded lazily on the first
     * Chromebook result or by LoadScannedRobots, which replaces it.
     */
    private static ScannedRobots previousSeenRobots;

    /**
     * Holder for one advertisement; BTScanner also uses it to report results.
     */
    public static class ScanResult {
        public final BluetoothDevice device;
        public final int rssi;
        public final byte[] scanRecord;

        public ScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    /**
     * AD type value of manufacturer-specific data, compared against the unsigned type byte in
     * getManufData.
     */
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 255;
    private static final int MANUF_DATA_SIZE_LOCATION = 3;
    private static final int MANUF_DATA_START_LOCATION = 5;
    private static final int DEVICE_NAME_START_LOCATION = 33;
    private static final int DEVICE_NAME_SIZE_LOCATION = 31;

    private static final UUID[]SERVICE_IDS;
    static {
        // Parsed once at class load; UUID.fromString throws on a malformed string, which fails
        // class initialisation.
        String [] ids = RobotControl.getServiceIds();
        SERVICE_IDS = new UUID[ids.length];
        for (int i = 0; i < ids.length; i++) {
            SERVICE_IDS[i] = UUID.fromString(ids[i]);
        }
        previousSeenRobots = null;
    }

    private boolean isChromebook = false;
    /**
     * Null until run executes, so handleScanResult needs the thread started and its looper
     * running.
     */
    public Handler mHandler;

    public LeScanCallbackThread() {
        super("LeScanCallbackThread");
    }

    public void SetChromebook(boolean isChromebook){
        this.isChromebook = isChromebook;
    }

    public static void LoadScannedRobots() { previousSeenRobots = ScannedRobots.loadScannedRobots(); }

    @Override
    public void run() {
        Looper.prepare();

        // Created after Looper.prepare, so it is bound to this thread's looper and handles
        // messages here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof ScanResult) {
                    // The time is taken when the message is handled, not when the advertisement
                    // arrived.
                    long loadedDate = System.currentTimeMillis();

                    ScanResult scanEvent = (ScanResult) msg.obj;
                    RobotAdvertisementData ard = processScanResult(scanEvent, loadedDate);

                    // Rejected results, and messages without a reply messenger, send nothing back.
                    if(ard != null && msg.replyTo != null) {
                        try {
                            // The reply has what 0 and the advertisement data as obj.
                            Message response = Message.obtain(null, 0, ard);
                            msg.replyTo.send(response);
                        } catch (RemoteException exception) {
                            LoggingHelper.e(exception, TAG, "Failed to send response "
                                            + "message after processing a ScannedRobot");

                        }
                    }
                }
            }
        };

        Looper.loop();
    }

    public void handleScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        ScanResult scanEvent = new ScanResult(bluetoothDevice, rssi, scanRecord);

        Message message = Message.obtain(mHandler, 1, scanEvent);
        mHandler.sendMessage(message);
    }


    /**
     * Returns null when the device is rejected; otherwise it reports the device's manufacturer
     * data and returns a DISCOVERED entry keyed by the hash code of its address.
     */
    private RobotAdvertisementData processScanResult(ScanResult scanEvent, long scannedOn) {

        boolean shouldProcessDevice;
        if (isChromebook) {
            if (previousSeenRobots == null) {
                previousSeenRobots = ScannedRobots.loadScannedRobots();
            }

            // A known address skips the UUID check, so later advertisements without the service
            // UUIDs are still processed.
            boolean isPreviouslySeen = isPreviousSeenRobot(scanEvent.device);
            if (isPreviouslySeen) {
                shouldProcessDevice = true;
            } else {
                shouldProcessDevice = isValidRobotServiceId(scanEvent.scanRecord);
                if (shouldProcessDevice) {
                    // The file is rewritten for each new address; known addresses never reach this
                    // branch.
                    previousSeenRobots.add(scanEvent.device.getAddress());

                    // TODO: only write this once per processing, or once per some time period
                    ScannedRobots.saveScannedRobots(previousSeenRobots);
                }
            }

        } else {
            shouldProcessDevice = isValidRobotServiceId(scanEvent.scanRecord);
        }

        if (!shouldProcessDevice) {
            return null;
        }

        // forceUpdate is always false on this path.
        setAdvertisementData(scanEvent.device, scanEvent.rssi, scanEvent.scanRecord, false);
        // Same key that setAdvertisementData uses as the physical robot id.
        int robotId = scanEvent.device.getAddress().hashCode();
        RobotTypeInternal internalType = RobotControl.getRobotTypeInternal(robotId);

        return new RobotAdvertisementData(scanEvent.device, scanEvent.rssi, scanEvent.scanRecord,
                scannedOn, internalType, RobotAdvertisementData.State.DISCOVERED);
    }

    /**
     * True on the first advertised UUID found in SERVICE_IDS; a record with no UUIDs gives false.
     */
    private boolean isValidRobotServiceId(byte[] scanRecord) {
        List<UUID> scanReportedUUIDs = parseUUIDs(scanRecord);

        for (UUID reportedUUID : scanReportedUUIDs) {
            for (UUID systemUUID : SERVICE_IDS) {
                if (systemUUID.equals(reportedUUID)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isPreviousSeenRobot(BluetoothDevice device) {
        String address = device.getAddress();
        if (previousSeenRobots.contains(address)) {
            return true;
        }

        return false;
    }

    /**
     * Passes the manufacturer data and name of a robot to the robot control,
     * when both are present; forceUpdate is handed on.
     */
    private void setAdvertisementData(BluetoothDevice device, int rssi, byte[] scanRecord, boolean forceUpdate) {

        String deviceName = device.getName();

        byte[] manufData = getManufData(scanRecord);
        int physicalRobotId = device.getAddress().hashCode();

        byte[] deviceNameBytes = null;

        // If the encoding fails, the bytes stay null but are still passed on, since only
        // deviceName and manufData are checked.
        if (deviceName != null) {
            try {
                deviceNameBytes = deviceName.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e){
                // ignore exception
            }
        }

        // set robot details in the robot control
        if (manufData != null && deviceName != null) {
            RobotControl.setAdvertisementData(physicalRobotId, manufData,
                    deviceNameBytes, forceUpdate);
        }

    }

    /**
     * Walks the AD structures and returns the data bytes of the first manufacturer-specific one,
     * or null when there is none or parsing fails.
     */
    private byte[]  getManufData(final byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        // points to struct Manufacturer_Specific_Data:
        // <size=byte | type=byte | mfg_data=byte[size-1]>
        byte[] ret = null;

        try {
            int pos = 0;
            // first check size is available to peek_next
            while (pos < scanRecord.length && ret == null) {
                // Each structure starts with a length byte that counts the type byte plus the
                // data; a zero length ends the significant part.
                int fieldLength = scanRecord[pos++] & 0xFF;
                if (fieldLength == 0) {
                    break;
                }
                int fieldType = scanRecord[pos] & 0xFF;
                if (fieldType == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                    // Data runs from after the type byte to the end of the structure: for bytes 03
                    // FF AA BB, fieldLength is 3, pos is 1 and the copy is AA BB.
                    // Arrays.copyOfRange pads with zeros if the length claims more bytes than the
                    // record holds.
                    ret = Arrays.copyOfRange(scanRecord, pos+1, pos+fieldLength);
                } else {
                    // pos sits on the type byte, so adding fieldLength lands on the next length
                    // byte: for 02 01 06, pos moves from 1 to 3.
                    pos += fieldLength;
                }
            }
        } catch (Exception e){
            // Any exception, such as a read past the end, is logged and null is returned.
            LoggingHelper.e(e, TAG, "unable to parse scan record");
        }

        return ret;
    }

    /**
     * Collects the 16-bit and 128-bit service UUIDs listed in the AD structures
     * of a scan record.
     */
    private List<UUID> parseUUIDs(final byte[] scanRecord) {
        //INITIALIZE LIST
        List<UUID> advertisedUUIDs = new ArrayList<UUID>();

        // The loop needs room for a length, a type and one data byte, so a structure that starts
        // in the last two bytes is not read.
        int offSet = 0;
        // first check size is available to peek_next
        while (offSet < scanRecord.length - 2) {
            // length of the field
            int len = scanRecord[offSet++] & 0xFF;
            // A zero length ends the significant part of the record.
            if (len == 0) {
                break;
            }
            // type of the field
            int type = scanRecord[offSet++];
            switch (type) {
            case 0x02: // Partial list of 16-bit UUIDs
            case 0x03: // Complete list of 16-bit UUIDs
                // len still counts the type byte, so len > 1 means two data bytes remain; a field
                // of length 5 yields two UUIDs and ends with len 1.
                while (len > 1 && offSet + 1 < scanRecord.length) {

                    int uuid16 = scanRecord[offSet++] & 0xFF;
                    // Little-endian: bytes 0D 18 give 0x180D, formatted as
                    // 0000180d-0000-1000-8000-00805f9b34fb on the Bluetooth base UUID.
                    uuid16 += ((scanRecord[offSet++] & 0xFF) << 8);
                    len -= 2;
                    UUID uuid = UUID.fromString(String.format(
                            "%08x-0000-1000-8000-00805f9b34fb", uuid16));

                    advertisedUUIDs.add(uuid);
                }
                break;
            case 0x06: // Partial list of 128-bit UUIDs
            case 0x07: // Complete list of 128-bit UUIDs
                // Loop through the advertised 128-bit UUID's.
                while (len >= 16) {
                    // A field of length 17 holds one UUID; each pass consumes 16 bytes until fewer
                    // than 16 remain.
                    try {
                        // Wrap the advertised bits and order them.
                        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, offSet, 16)
                                .order(ByteOrder.LITTLE_ENDIAN);
                        // The whole UUID is stored little-endian, so the first long is the low
                        // half and the second the high half; the UUID constructor takes (high,
                        // low), which is why the arguments appear swapped.
                        long mostSignificantBit = buffer.getLong();
                        long leastSignificantBit = buffer.getLong();
                        UUID serviceUuid = new UUID(leastSignificantBit,
                                mostSignificantBit);

                        advertisedUUIDs.add(serviceUuid);
                    } catch (IndexOutOfBoundsException e) {
                        // a truncated uuid is skipped
                    } finally {
                        // Move the offset to read the next uuid.
                        offSet += 16;
                        // ByteBuffer.wrap throws when 16 bytes are not left, and this finally
                        // block still advances, so a truncated UUID ends the loop instead of
                        // repeating it.
                        len -= 16;
                    }
                }
                break;
            default:
                // The type byte is already consumed, so len - 1 data bytes are skipped.
                offSet += (len - 1);
                break;
            }
        }

        return advertisedUUIDs;
    }

}
