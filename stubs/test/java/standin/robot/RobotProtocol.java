package standin.robot;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the wire format that the robots' native control library and the robots share (the
 * library, apicore-jni, can't be had): the GATT ids, the advertisement's manufacturer data, the
 * packets that carry commands and shell lines, and the sensor frames. ShadowRobotControl and
 * StandInRobot both use it.
 */
public final class RobotProtocol {

    public static final int DASH = 1001;
    public static final int DOT = 1002;
    public static final int CUE = 1003;
    public static final int ZIP = 1004;
    public static final int DFU_OFFSET = 1000;

    private static final String ID_FORMAT = "5a1d%04x-0b07-4e3f-9c2a-7d6e5f4a3b2c";
    public static final UUID SERVICE = uuid(0x0001);
    public static final UUID DFU_SERVICE = uuid(0x0002);
    public static final UUID COMMAND = uuid(0x0010);
    public static final UUID SENSOR_1 = uuid(0x0011);
    public static final UUID SENSOR_2 = uuid(0x0012);
    public static final UUID SHELL_CONTROL = uuid(0x0013);
    public static final UUID SHELL_PACKET = uuid(0x0014);
    public static final UUID FILE_CONTROL = uuid(0x0015);
    public static final UUID FILE_PACKET = uuid(0x0016);
    public static final UUID DFU_CONTROL = uuid(0x0017);
    public static final UUID DFU_PACKET = uuid(0x0018);

    public static final int PACKET_SIZE = 20;
    private static final int LAST = 0x80;

    /** Manufacturer data: offsets of the robot's facts. */
    public static final int ADV_TYPE = 0;           // u16 LE robot type code
    public static final int ADV_FW = 2;             // major, minor, sub-minor
    public static final int ADV_RESOURCES = 5;
    public static final int ADV_COLOR = 6;
    public static final int ADV_ANIMATION = 7;
    public static final int ADV_AVATAR = 8;
    public static final int ADV_SHELL_COLOR = 9;
    public static final int ADV_FLAGS = 10;         // bit0 button, bit1 crash dumps, bit2 pro, bit3 backup image
    public static final int ADV_BATTERY_LEVEL = 11;
    public static final int ADV_BATTERY_CHARGE = 12;
    public static final int ADV_BATTERY_VOLT = 13;  // tenths of a volt
    public static final int ADV_LOCALE = 14;        // index into LOCALES
    public static final int ADV_UPDATE_STATUS = 15;
    public static final int ADV_WIFI_STATUS = 16;
    public static final int ADV_UNIQUE_ID = 17;     // ASCII to the end
    public static final String[] LOCALES = {"unknown", "en", "fr"};

    private RobotProtocol() {
    }

    private static UUID uuid(int n) {
        return UUID.fromString(String.format(ID_FORMAT, n));
    }

    /** A message cut into packets of at most 20 bytes: a header (last flag, index) and the bytes. */
    public static byte[][] split(byte[] message) {
        List<byte[]> packets = new ArrayList<>();
        int index = 0;
        int offset = 0;
        do {
            int n = Math.min(PACKET_SIZE - 1, message.length - offset);
            byte[] packet = new byte[n + 1];
            packet[0] = (byte) ((index++ & 0x7F) | (offset + n == message.length ? LAST : 0));
            System.arraycopy(message, offset, packet, 1, n);
            packets.add(packet);
            offset += n;
        } while (offset < message.length);
        return packets.toArray(new byte[0][]);
    }

    /** Joins packets as they come; a whole message is handed out once its last packet is in. */
    public static final class Joiner {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public synchronized String add(byte[] packet) {
            if ((packet[0] & 0x7F) == 0) {
                buffer.reset();
            }
            buffer.write(packet, 1, packet.length - 1);
            if ((packet[0] & LAST) == 0) {
                return null;
            }
            String message = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            buffer.reset();
            return message;
        }
    }

    /** The readings a robot reports in its sensor frames. */
    public static final class Sensors {
        public boolean buttonMain, button1, button2, button3;
        public double headPan, headTilt;
        public double x, y, degree;
        public int watermark = 255;
        public boolean kidnap, stall, soundPlaying, clap;
        public int batteryLevel = 10, charging;
        public double volt = 4.1;
        public int distanceLeft = 100, distanceRight = 100, distanceBack = 100;
        public int reflectanceLeft, reflectanceRight, reflectanceBack;
        public double micAmplitude, micDirectionDegrees;
        public int micConfidence;
        public int beaconLeft, beaconRight;
        public double encoderLeft, encoderRight;
        public double accelX, accelY, accelZ = 1.0;
    }

    /** SENSOR_1's packet, then SENSOR_2's (Dot sends the first only). */
    public static byte[][] encode(Sensors s) {
        ByteBuffer a = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        a.put((byte) ((s.buttonMain ? 1 : 0) | (s.button1 ? 2 : 0) | (s.button2 ? 4 : 0) | (s.button3 ? 8 : 0)));
        a.putShort(tenths(s.headPan)).putShort(tenths(s.headTilt));
        a.putShort(tenths(s.x)).putShort(tenths(s.y)).putShort(tenths(s.degree));
        a.put((byte) s.watermark);
        a.put((byte) ((s.kidnap ? 1 : 0) | (s.stall ? 2 : 0) | (s.soundPlaying ? 4 : 0) | (s.clap ? 8 : 0)));
        a.put((byte) s.batteryLevel).put((byte) s.charging).put((byte) Math.round(s.volt * 10));
        a.put((byte) s.distanceLeft).put((byte) s.distanceRight).put((byte) s.distanceBack).put((byte) s.reflectanceBack);
        ByteBuffer b = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) Math.round(s.micAmplitude * 100)).putShort((short) Math.round(s.micDirectionDegrees)).put((byte) s.micConfidence);
        b.put((byte) s.beaconLeft).put((byte) s.beaconRight);
        b.putShort(tenths(s.encoderLeft)).putShort(tenths(s.encoderRight));
        b.putShort(thousandths(s.accelX)).putShort(thousandths(s.accelY)).putShort(thousandths(s.accelZ));
        b.put((byte) s.reflectanceLeft).put((byte) s.reflectanceRight);
        return new byte[][] {a.array(), b.array()};
    }

    /** The sensor frame as the JSON the engine reads, keyed by sensor id. */
    public static JSONObject decode(byte[][] frame) throws JSONException {
        JSONObject json = new JSONObject();
        ByteBuffer a = ByteBuffer.wrap(frame[0]).order(ByteOrder.LITTLE_ENDIAN);
        int buttons = a.get() & 0xFF;
        for (int i = 0; i < 4; i++) {
            json.put(String.valueOf(1000 + i), new JSONObject().put("s", (buttons >> i) & 1));
        }
        double pan = a.getShort() / 10.0;
        double tilt = a.getShort() / 10.0;
        double x = a.getShort() / 10.0;
        double y = a.getShort() / 10.0;
        double degree = a.getShort() / 10.0;
        int watermark = a.get() & 0xFF;
        int flags = a.get() & 0xFF;
        json.put("4001", new JSONObject().put("flag", flags & 1));
        json.put("4002", new JSONObject().put("flag", (flags >> 1) & 1));
        json.put("4003", new JSONObject().put("flag", (flags >> 2) & 1));
        json.put("3006", new JSONObject().put("level", a.get() & 0xFF).put("chg", a.get() & 0xFF).put("volt", (a.get() & 0xFF) / 10.0));
        int left = a.get() & 0xFF, right = a.get() & 0xFF, back = a.get() & 0xFF, reflBack = a.get() & 0xFF;
        if (frame.length < 2) {
            return json;
        }
        json.put("2000", new JSONObject().put("degree", pan));
        json.put("2001", new JSONObject().put("degree", tilt));
        json.put("2002", new JSONObject().put("x", x).put("y", y).put("degree", degree).put("watermark", watermark));
        ByteBuffer b = ByteBuffer.wrap(frame[1]).order(ByteOrder.LITTLE_ENDIAN);
        double amplitude = (b.get() & 0xFF) / 100.0;
        double direction = Math.toRadians(b.getShort());
        int confidence = b.get() & 0xFF;
        json.put("3005", new JSONObject().put("amp", amplitude).put("mictdir", direction)
                .put("mictconf", confidence).put("clap", (flags >> 3) & 1));
        json.put("3007", new JSONObject().put("dataL", b.get() & 0xFF).put("dataR", b.get() & 0xFF));
        json.put("3003", new JSONObject().put("cm", b.getShort() / 10.0));
        json.put("3004", new JSONObject().put("cm", b.getShort() / 10.0));
        json.put("2003", new JSONObject().put("x", b.getShort() / 1000.0).put("y", b.getShort() / 1000.0).put("z", b.getShort() / 1000.0));
        json.put("3000", new JSONObject().put("cm", left).put("refl", b.get() & 0xFF));
        json.put("3001", new JSONObject().put("cm", right).put("refl", b.get() & 0xFF));
        json.put("3002", new JSONObject().put("cm", back).put("refl", reflBack));
        return json;
    }

    private static short tenths(double value) {
        return (short) Math.round(value * 10);
    }

    private static short thousandths(double value) {
        return (short) Math.round(value * 1000);
    }
}
