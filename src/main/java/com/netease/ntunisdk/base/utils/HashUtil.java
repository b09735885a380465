/*
 * Streams a file through a MessageDigest of the named algorithm and returns the digest as hex
 * text. Every failure, including an unknown algorithm name or an unreadable file, gives an empty
 * string instead of an exception.
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class HashUtil {
    private HashUtil() {
    }

    /** The file's digest in upper-case hex, or "" when it can't be read. */
    public static String calculateHash(String algorithm, String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // "%02X" pads each byte to two upper-case digits, so byte 0x0A becomes "0A" and a
                // 16-byte digest gives 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            UniSdkUtils.w("HashUtil", "calculateHash " + path + ": " + e);
            return "";
        }
    }
}
