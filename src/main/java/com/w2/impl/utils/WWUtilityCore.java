package com.w2.impl.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums and hashes the engine shares with the robot, and the app's id.
 */
public final class WWUtilityCore {

    private static String appId;

    private WWUtilityCore() {
    }

    public static void setAppId(String id) {
        appId = id;
    }

    /** Fletcher-32 over the bytes taken as little-endian 16-bit words, an odd last byte padded with 0. */
    public static int getFletcherHash(byte[] data) {
        // Both sums start at 0xFFFF and are reduced modulo 65535, so an empty array gives
        // 0xFFFFFFFF, which is -1 as an int.
        long sum1 = 0xFFFF;
        long sum2 = 0xFFFF;
        for (int i = 0; i < data.length; i += 2) {
            // Low byte first: {0x01, 0x02} makes word 0x0201; a lone last byte 0x01 makes 0x0001.
            int word = (data[i] & 0xFF) | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0);
            sum1 = (sum1 + word) % 0xFFFF;
            sum2 = (sum2 + sum1) % 0xFFFF;
        }
        // Example: {0x01, 0x02} gives sum1 = sum2 = 0x0201, so the result is 0x02010201.
        return (int) ((sum2 << 16) | sum1);
    }

    /** The MD5 of the text followed by the salt, in lower-case hex. */
    public static String getStringHashMD5(String text, String salt) {
        try {
            // The salt is appended, not prefixed, and the text is hashed as UTF-8 bytes so the
            // result does not depend on the device's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
