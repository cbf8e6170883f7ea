package standin.robot;

import com.w2.impl.engine.robots.RobotControl;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the robots' native control library (apicore-jni, which can't be had): a Robolectric
 * shadow of RobotControl's native methods. The robot's facts come from its advertisement, commands
 * and shell lines go out as packets in RobotProtocol's format, and sensor frames come back as JSON.
 */
@Implements(RobotControl.class)
public class ShadowRobotControl {

    private static final class RobotState {
        byte[] advertisement = new byte[0];
        byte[] name = new byte[0];
        final RobotProtocol.Joiner shellReplies = new RobotProtocol.Joiner();
        final Queue<String[]> shellQueue = new ArrayDeque<>();
        String[] shellCommand;   // command, timeout in seconds
        long shellDeadline;
    }

    private static final Map<Integer, RobotState> robots = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        robots.clear();
    }

    private static RobotState robot(int robotId) {
        return robots.computeIfAbsent(robotId, id -> new RobotState());
    }

    private static int adv(int robotId, int offset) {
        byte[] data = robot(robotId).advertisement;
        return offset < data.length ? data[offset] & 0xFF : 0;
    }

    private static boolean flag(int robotId, int bit) {
        return (adv(robotId, RobotProtocol.ADV_FLAGS) & (1 << bit)) != 0;
    }

    @Implementation
    protected static String[] getServiceIds() {
        return new String[] {RobotProtocol.SERVICE.toString(), RobotProtocol.DFU_SERVICE.toString()};
    }

    @Implementation
    protected static void setAdvertisementData(int robotId, byte[] advertisementData, byte[] scanResponseData, boolean advertising) {
        RobotState state = robot(robotId);
        state.advertisement = advertisementData.clone();
        state.name = scanResponseData.clone();
    }

    @Implementation
    protected static int getRobotTypeFromHal(int robotId) {
        return adv(robotId, RobotProtocol.ADV_TYPE) | adv(robotId, RobotProtocol.ADV_TYPE + 1) << 8;
    }

    @Implementation
    protected static byte[] getRobotName(int robotId) {
        return robot(robotId).name.clone();
    }

    @Implementation
    protected static int getBatteryLevel(int robotId) {
        return adv(robotId, RobotProtocol.ADV_BATTERY_LEVEL);
    }

    @Implementation
    protected static int getBatteryChargeMode(int robotId) {
        return adv(robotId, RobotProtocol.ADV_BATTERY_CHARGE);
    }

    @Implementation
    protected static int getRobotBatteryVoltage(int robotId) {
        return adv(robotId, RobotProtocol.ADV_BATTERY_VOLT);
    }

    @Implementation
    protected static boolean getAdvButtonPressed(int robotId) {
        return flag(robotId, 0);
    }

    @Implementation
    protected static boolean getRobotHasCrashDumps(int robotId) {
        return flag(robotId, 1);
    }

    @Implementation
    protected static boolean getRobotIsDashPro(int robotId) {
        return flag(robotId, 2);
    }

    @Implementation
    protected static boolean getRobotHasBackupFWImage(int robotId) {
        return flag(robotId, 3);
    }

    @Implementation
    protected static String getRobotLocale(int robotId) {
        return RobotProtocol.LOCALES[getRobotLocaleID(robotId)];
    }

    @Implementation
    protected static int getRobotLocaleID(int robotId) {
        return Math.min(adv(robotId, RobotProtocol.ADV_LOCALE), RobotProtocol.LOCALES.length - 1);
    }

    @Implementation
    protected static int getRobotPersonalityAnimId(int robotId) {
        return adv(robotId, RobotProtocol.ADV_ANIMATION);
    }

    @Implementation
    protected static int getRobotPersonalityColorId(int robotId) {
        return adv(robotId, RobotProtocol.ADV_COLOR);
    }

    @Implementation
    protected static int getAvatarId(int robotId) {
        return adv(robotId, RobotProtocol.ADV_AVATAR);
    }

    @Implementation
    protected static int getShellColor(int robotId) {
        return adv(robotId, RobotProtocol.ADV_SHELL_COLOR);
    }

    @Implementation
    protected static int getRobotUpdateStatus(int robotId) {
        return adv(robotId, RobotProtocol.ADV_UPDATE_STATUS);
    }

    @Implementation
    protected static int getRobotWifiStatus(int robotId) {
        return adv(robotId, RobotProtocol.ADV_WIFI_STATUS);
    }

    @Implementation
    protected static int getRobotFirmwareVersionMajor(int robotId) {
        return adv(robotId, RobotProtocol.ADV_FW);
    }

    @Implementation
    protected static int getRobotFirmwareVersionMinor(int robotId) {
        return adv(robotId, RobotProtocol.ADV_FW + 1);
    }

    @Implementation
    protected static int getRobotFirmwareVersionSubMinor(int robotId) {
        return adv(robotId, RobotProtocol.ADV_FW + 2);
    }

    @Implementation
    protected static int getRobotFirmwareResourceVersion(int robotId) {
        return adv(robotId, RobotProtocol.ADV_RESOURCES);
    }

    /** The unique id the robot advertises. */
    @Implementation
    protected static byte[] getUniqueId(int robotId) {
        byte[] data = robot(robotId).advertisement;
        return data.length > RobotProtocol.ADV_UNIQUE_ID ? Arrays.copyOfRange(data, RobotProtocol.ADV_UNIQUE_ID, data.length) : new byte[0];
    }

    @Implementation
    protected static byte[] getRobotSerialNumber(int robotId) {
        return getUniqueId(robotId);
    }

    /** Control characters dropped, then cut to the 16 bytes a robot keeps, never inside a character. */
    @Implementation
    protected static byte[] getNormalizedRobotNameForString(int robotId, byte[] robotName) {
        StringBuilder name = new StringBuilder();
        new String(robotName, StandardCharsets.UTF_8).codePoints()
                .filter(c -> !Character.isISOControl(c))
                .forEach(c -> {
                    String next = name.toString() + new String(Character.toChars(c));
                    if (next.getBytes(StandardCharsets.UTF_8).length <= 16) {
                        name.appendCodePoint(c);
                    }
                });
        return name.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String getCommandCharacteristicId(int robotId) {
        return RobotProtocol.COMMAND.toString();
    }

    @Implementation
    protected static String getSensorCharacteristicId(int robotId) {
        return RobotProtocol.SENSOR_1.toString();
    }

    @Implementation
    protected static String getSensor2CharacteristicId(int robotId) {
        return RobotProtocol.SENSOR_2.toString();
    }

    @Implementation
    protected static String getShellControlCharacteristicId(int robotId) {
        return RobotProtocol.SHELL_CONTROL.toString();
    }

    @Implementation
    protected static String getShellPacketCharacteristicId(int robotId) {
        return RobotProtocol.SHELL_PACKET.toString();
    }

    @Implementation
    protected static String getFileTransferControlCharacteristicId(int robotId) {
        return RobotProtocol.FILE_CONTROL.toString();
    }

    @Implementation
    protected static String getFileTransferPacketCharacteristicId(int robotId) {
        return RobotProtocol.FILE_PACKET.toString();
    }

    @Implementation
    protected static String getDFUPacketCharacteristicId(int robotId) {
        return RobotProtocol.DFU_PACKET.toString();
    }

    @Implementation
    protected static String getDFUControlCharacteristicId(int robotId) {
        return RobotProtocol.DFU_CONTROL.toString();
    }

    @Implementation
    protected static byte[][] serialize(int robotId, byte[] message) {
        return RobotProtocol.split(message);
    }

    @Implementation
    protected static String deserialize(int robotId, byte[][] buffers) {
        try {
            return RobotProtocol.decode(buffers).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Implementation
    protected static double getRecommendedTickSeconds() {
        return 0.05;
    }

    /** Shell commands run one at a time; a command with no reply by its timeout fails. */
    @Implementation
    protected static void enqueueShellCommand(int robotId, String message, double timeout) {
        RobotState state = robot(robotId);
        synchronized (state) {
            state.shellQueue.add(new String[] {message, String.valueOf(timeout)});
        }
        sendNextShellCommand(robotId);
    }

    private static void sendNextShellCommand(int robotId) {
        RobotState state = robot(robotId);
        String[] command;
        synchronized (state) {
            if (state.shellCommand != null || state.shellQueue.isEmpty()) {
                return;
            }
            command = state.shellCommand = state.shellQueue.remove();
            state.shellDeadline = System.currentTimeMillis() + (long) (Double.parseDouble(command[1]) * 1000);
        }
        RobotControl.transmitPackets(String.valueOf(robotId), RobotProtocol.SHELL_CONTROL.toString(),
                RobotProtocol.split(command[0].getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected static void receivedData(int robotId, String shellEntity, byte[] data) {
        RobotState state = robot(robotId);
        String reply = state.shellReplies.add(data);
        String[] command;
        synchronized (state) {
            if (reply == null || state.shellCommand == null) {
                return;
            }
            command = state.shellCommand;
            state.shellCommand = null;
        }
        RobotControl.didCompleteShellCommand(String.valueOf(robotId), command[0], reply);
        sendNextShellCommand(robotId);
    }

    @Implementation
    protected static void tickAPI() {
        for (Map.Entry<Integer, RobotState> entry : robots.entrySet()) {
            RobotState state = entry.getValue();
            String[] command;
            synchronized (state) {
                if (state.shellCommand == null || System.currentTimeMillis() < state.shellDeadline) {
                    continue;
                }
                command = state.shellCommand;
                state.shellCommand = null;
            }
            // as with a completed command, the command's text comes second
            RobotControl.didFailShellCommand(String.valueOf(entry.getKey()), command[0], -1, "timeout");
            sendNextShellCommand(entry.getKey());
        }
    }

    /** 16-bit little-endian mono PCM, resampled linearly from one rate to another. */
    @Implementation
    protected static byte[] soundProcess(byte[] input, int fromRate, int toRate) {
        ByteBuffer in = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[input.length / 2];
        in.asShortBuffer().get(samples);
        return soundProcess(samples, fromRate, toRate);
    }

    @Implementation
    protected static byte[] soundProcess(short[] input, int fromRate, int toRate) {
        int count = (int) ((long) input.length * toRate / fromRate);
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            double position = (double) i * fromRate / toRate;
            int j = (int) position;
            double next = j + 1 < input.length ? input[j + 1] : input[j];
            out.putShort((short) Math.round(input[j] + (next - input[j]) * (position - j)));
        }
        return out.array();
    }
}
