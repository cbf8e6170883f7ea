package standin.robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a robot on Robolectric's Bluetooth shadows: it advertises, takes a GATT connection
 * through ShadowStandInGatt, decodes the commands written to it, answers shell lines and the file
 * transfer protocol, and sends sensor frames while connected. Its facts travel in RobotProtocol's
 * format, which ShadowRobotControl reads.
 */
public class StandInRobot {

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SUCCESS = 1;
    private static final int PACKET_LOSS = 9;
    private static final Map<String, StandInRobot> ROBOTS = new ConcurrentHashMap<>();

    public final RobotProtocol.Sensors sensors = new RobotProtocol.Sensors();
    public final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    public final List<String> shellLines = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Integer> fileDestinations = new ConcurrentHashMap<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final RobotProtocol.Joiner commandPackets = new RobotProtocol.Joiner();
    private final RobotProtocol.Joiner shellPackets = new RobotProtocol.Joiner();
    private final List<BluetoothGattService> services = new ArrayList<>();

    public String name;
    public int type;
    public int[] firmware = {1, 1, 0};
    public int resources = 2;
    public int color = 1;
    public int animation = 1;
    public int locale = 1;
    public String serialNumber;
    public int volume = 80;
    /** The response code the file transfer's start answers with: 1 accepts. */
    public volatile int fileTransferAnswer = SUCCESS;
    public volatile boolean answersConnection = true;

    private volatile BluetoothGatt gatt;
    private volatile boolean discovered;
    private volatile boolean poweredOn;
    private volatile boolean rebooting;

    private String fileName;
    private Integer fileChecksum;
    private int fileLength;
    private int packetsPerReceipt = 20;
    private int packetsSinceReceipt;
    private int expecting;   // the opcode whose packet comes next on the file packet characteristic
    private final ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();

    public StandInRobot(BluetoothAdapter adapter, String address, String name, int type) {
        this.adapter = adapter;
        this.name = name;
        this.type = type;
        this.serialNumber = "SN" + address.replace(":", "");
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            connected(newGatt);
        });
        buildServices();
        ROBOTS.put(address, this);
    }

    static StandInRobot at(String address) {
        return ROBOTS.get(address);
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public boolean isDfu() {
        return type > RobotProtocol.ZIP;
    }

    private void buildServices() {
        services.clear();
        BluetoothGattService service;
        if (isDfu()) {
            service = new BluetoothGattService(RobotProtocol.DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(service, RobotProtocol.DFU_CONTROL);
            add(service, RobotProtocol.DFU_PACKET);
        } else {
            service = new BluetoothGattService(RobotProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID id : new UUID[] {RobotProtocol.COMMAND, RobotProtocol.SENSOR_1, RobotProtocol.SENSOR_2,
                    RobotProtocol.SHELL_CONTROL, RobotProtocol.SHELL_PACKET, RobotProtocol.FILE_CONTROL, RobotProtocol.FILE_PACKET}) {
                add(service, id);
            }
        }
        services.add(service);
    }

    private static void add(BluetoothGattService service, UUID id) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(ccc);
        service.addCharacteristic(characteristic);
    }

    /** Starts advertising, and sending sensor frames whenever it is connected. */
    public StandInRobot powerOn() {
        poweredOn = true;
        thread.scheduleWithFixedDelay(this::advertise, 0, 300, TimeUnit.MILLISECONDS);
        thread.scheduleWithFixedDelay(this::sendSensorFrame, 100, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    public void powerOff() {
        poweredOn = false;
        thread.shutdownNow();
        ROBOTS.remove(getAddress());
    }

    private byte[] manufacturerData() {
        byte[] uniqueId = serialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[RobotProtocol.ADV_UNIQUE_ID + uniqueId.length];
        data[RobotProtocol.ADV_TYPE] = (byte) type;
        data[RobotProtocol.ADV_TYPE + 1] = (byte) (type >> 8);
        for (int i = 0; i < 3; i++) {
            data[RobotProtocol.ADV_FW + i] = (byte) firmware[i];
        }
        data[RobotProtocol.ADV_RESOURCES] = (byte) resources;
        data[RobotProtocol.ADV_COLOR] = (byte) color;
        data[RobotProtocol.ADV_ANIMATION] = (byte) animation;
        data[RobotProtocol.ADV_BATTERY_LEVEL] = (byte) sensors.batteryLevel;
        data[RobotProtocol.ADV_BATTERY_CHARGE] = (byte) sensors.charging;
        data[RobotProtocol.ADV_BATTERY_VOLT] = (byte) Math.round(sensors.volt * 10);
        data[RobotProtocol.ADV_LOCALE] = (byte) locale;
        System.arraycopy(uniqueId, 0, data, RobotProtocol.ADV_UNIQUE_ID, uniqueId.length);
        return data;
    }

    private ScanResult scanResult() {
        UUID service = isDfu() ? RobotProtocol.DFU_SERVICE : RobotProtocol.SERVICE;
        byte[] manufacturer = manufacturerData();
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + manufacturer.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        record.put((byte) (manufacturer.length + 1)).put((byte) 0xFF).put(manufacturer);
        // The signal strength reported with every advertisement is fixed at -50 dBm, whereas a
        // real radio's RSSI varies with distance and surroundings from one scan result to the
        // next.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
    }

    private void advertise() {
        if (!poweredOn || rebooting || gatt != null || !adapter.isEnabled()) {
            return;
        }
        shadowOf(device).setName(name);
        ScanResult result = scanResult();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---- GATT, through ShadowStandInGatt ----

    private BluetoothGattCallback callback(BluetoothGatt on) {
        return ((org.robolectric.shadows.ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(on)).getGattCallback();
    }

    void connected(BluetoothGatt on) {
        if (!answersConnection) {
            return;
        }
        thread.schedule(() -> callback(on).onConnectionStateChange(on, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED),
                50, TimeUnit.MILLISECONDS);
    }

    void discoverServices(BluetoothGatt on) {
        thread.schedule(() -> {
            discovered = true;
            callback(on).onServicesDiscovered(on, BluetoothGatt.GATT_SUCCESS);
        }, 50, TimeUnit.MILLISECONDS);
    }

    List<BluetoothGattService> services() {
        return discovered ? services : Collections.emptyList();
    }

    /** A link drops once, however many sides end it. */
    void disconnect(BluetoothGatt on) {
        thread.execute(() -> {
            if (gatt != on) {
                return;
            }
            gatt = null;
            discovered = false;
            for (BluetoothGattCharacteristic c : services.get(0).getCharacteristics()) {
                c.getDescriptor(CCC).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            callback(on).onConnectionStateChange(on, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    /**
     * Reboots a moment after the command, as a robot does: the link drops, and the robot comes back
     * as the given type. It does not advertise meanwhile.
     */
    private void reboot(int newType) {
        rebooting = true;
        thread.schedule(() -> {
            BluetoothGatt on = gatt;
            if (on != null) {
                disconnect(on);
            }
            thread.execute(() -> {
                type = newType;
                buildServices();
                rebooting = false;
            });
        }, 300, TimeUnit.MILLISECONDS);
    }

    void writeDescriptor(BluetoothGatt on, BluetoothGattDescriptor descriptor) {
        callback(on).onDescriptorWrite(on, descriptor, BluetoothGatt.GATT_SUCCESS);
    }

    void readDescriptor(BluetoothGatt on, BluetoothGattDescriptor descriptor) {
        callback(on).onDescriptorRead(on, descriptor, BluetoothGatt.GATT_SUCCESS);
    }

    /** Every write is acknowledged with the characteristic written; what it carries is handled after. */
    void write(BluetoothGatt on, BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue().clone();
        final UUID id = characteristic.getUuid();
        callback(on).onCharacteristicWrite(on, characteristic, BluetoothGatt.GATT_SUCCESS);
        thread.execute(() -> received(id, value));
    }

    private BluetoothGattCharacteristic characteristic(UUID id) {
        return services.get(0).getCharacteristic(id);
    }

    private void notify(UUID id, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(id);
        BluetoothGatt on = gatt;
        if (on == null || characteristic == null
                || characteristic.getDescriptor(CCC).getValue()[0] != BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) {
            return;
        }
        characteristic.setValue(value);
        callback(on).onCharacteristicChanged(on, characteristic);
    }

    private void sendSensorFrame() {
        byte[][] frame = RobotProtocol.encode(sensors);
        notify(RobotProtocol.SENSOR_1, frame[0]);
        if (type != RobotProtocol.DOT) {
            notify(RobotProtocol.SENSOR_2, frame[1]);
        }
    }

    private void received(UUID id, byte[] value) {
        try {
            if (id.equals(RobotProtocol.COMMAND)) {
                // a three-byte 0xC9 write asks for a connection interval, not a command
                if (!(value.length == 3 && (value[0] & 0xFF) == 0xC9)) {
                    String message = commandPackets.add(value);
                    if (message != null) {
                        command(new JSONObject(message));
                    }
                }
            } else if (id.equals(RobotProtocol.SHELL_CONTROL)) {
                String line = shellPackets.add(value);
                if (line != null) {
                    shell(line);
                }
            } else if (id.equals(RobotProtocol.FILE_CONTROL) || id.equals(RobotProtocol.DFU_CONTROL)) {
                fileControl(value);
            } else if (id.equals(RobotProtocol.FILE_PACKET) || id.equals(RobotProtocol.DFU_PACKET)) {
                filePacket(value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("the robot got a command it can't read", e);
        }
    }

    private void command(JSONObject json) throws JSONException {
        commands.add(json);
        if (json.has("205")) {          // pose: under way until its time has passed
            sensors.watermark = 1;
            long millis = (long) (json.getJSONObject("205").optDouble("time", 0) * 1000);
            thread.schedule(() -> sensors.watermark = 255, millis, TimeUnit.MILLISECONDS);
        }
        if (json.has("300")) {          // sound: playing for a moment
            sensors.soundPlaying = true;
            thread.schedule(() -> sensors.soundPlaying = false, 300, TimeUnit.MILLISECONDS);
        }
        if (json.has("1")) {            // power: 1 reboots into firmware mode, 2 into app mode
            int power = json.getJSONObject("1").optInt("pwr");
            if (power == 1) {
                reboot(type + RobotProtocol.DFU_OFFSET);
            } else if (power == 2) {
                reboot(type);
            }
        }
        if (json.has(String.valueOf(0x1388))) {
            JSONObject settings = json.getJSONObject(String.valueOf(0x1388));
            name = settings.optString("name", name);
            color = settings.optInt("color", color);
            animation = settings.optInt("anim", animation);
        }
    }

    private void shell(String line) {
        shellLines.add(line);
        String reply;
        if (line.equals("SN GET")) {
            reply = serialNumber;
        } else if (line.equals("CFG GET VOL")) {
            reply = String.valueOf(volume);
        } else if (line.startsWith("RES SET ")) {
            resources = Integer.parseInt(line.substring("RES SET ".length()));
            reply = "OK";
        } else if (line.startsWith("CFG SET VOL ")) {
            volume = Integer.parseInt(line.substring("CFG SET VOL ".length()));
            reply = "OK";
        } else {
            reply = "OK";
        }
        for (byte[] packet : RobotProtocol.split(reply.getBytes(StandardCharsets.UTF_8))) {
            notify(RobotProtocol.SHELL_PACKET, packet);
        }
    }

    private UUID fileControl() {
        return isDfu() ? RobotProtocol.DFU_CONTROL : RobotProtocol.FILE_CONTROL;
    }

    private void answer(int opCode, int code) {
        notify(fileControl(), new byte[] {0x10, (byte) opCode, (byte) code});
    }

    private void fileControl(byte[] value) {
        int opCode = value[0] & 0xFF;
        switch (opCode) {
            case 8:   // receipts every so many packets
                packetsPerReceipt = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                break;
            case 2:   // the name and checksum follow
            case 1:   // the destination and length follow
                expecting = opCode;
                break;
            case 3:   // the file's bytes follow
                expecting = 3;
                packetsSinceReceipt = 0;
                fileBytes.reset();
                break;
            case 4:   // validate: the length, and the checksum when the init packet gave one
                byte[] bytes = fileBytes.toByteArray();
                boolean whole = bytes.length == fileLength && (fileChecksum == null || fletcher(bytes) == fileChecksum);
                answer(4, whole ? SUCCESS : PACKET_LOSS);
                break;
            case 5:   // activate; in firmware mode the new firmware starts: "wwfw <type> firmware <version>"
                files.put(fileName == null ? "firmware" : fileName, fileBytes.toByteArray());
                expecting = 0;
                fileName = null;
                fileChecksum = null;
                if (isDfu()) {
                    String[] words = new String(fileBytes.toByteArray(), StandardCharsets.US_ASCII).trim().split(" ");
                    String[] version = words[words.length - 1].split("\\.");
                    for (int i = 0; i < 3; i++) {
                        firmware[i] = Integer.parseInt(version[i]);
                    }
                    reboot(type - RobotProtocol.DFU_OFFSET);
                }
                break;
            default:  // reset
                expecting = 0;
                fileBytes.reset();
        }
    }

    private void filePacket(byte[] value) {
        ByteBuffer packet = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (expecting == 2) {
            fileName = new String(value, 0, 16, StandardCharsets.UTF_8).replace("\0", "");
            fileChecksum = packet.getInt(16);
            expecting = 0;
        } else if (expecting == 1) {
            fileDestinations.put(fileName == null ? "" : fileName, packet.getInt(0));
            fileLength = packet.getInt(4);
            expecting = 0;
            answer(1, fileTransferAnswer);
        } else if (expecting == 3) {
            fileBytes.write(value, 0, value.length);
            packetsSinceReceipt++;
            if (fileBytes.size() >= fileLength) {
                answer(3, SUCCESS);
            } else if (packetsSinceReceipt == packetsPerReceipt) {
                packetsSinceReceipt = 0;
                notify(fileControl(), ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0x11).putInt(fileBytes.size()).array());
            }
        }
    }

    /** Fletcher-32 over little-endian 16-bit words, as the robot checks a file. */
    private static int fletcher(byte[] data) {
        long sum1 = 0xFFFF, sum2 = 0xFFFF;
        for (int i = 0; i < data.length; i += 2) {
            int word = (data[i] & 0xFF) | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0);
            sum1 = (sum1 + word) % 0xFFFF;
            sum2 = (sum2 + sum1) % 0xFFFF;
        }
        return (int) ((sum2 << 16) | sum1);
    }
}
