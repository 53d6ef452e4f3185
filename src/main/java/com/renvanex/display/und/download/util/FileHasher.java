/*
 * Computes a file's MD5 checksum as lowercase hex, streaming it through MessageDigest in 16 KB
 * reads so the file is never held in memory whole.
 */
package com.renvanex.display.und.download.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xutils.common.util.LogUtil;

public final class FileHasher {

    private FileHasher() {
    }

    /**
     * The lowercase hex MD5 of the file; an empty string when it can't be read, never null.
     */
    public static String hash(File file) {
        StringBuilder hex = new StringBuilder();
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16384];
            int len;
            while ((len = input.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so a 16-byte digest yields 32 characters. A read
                // failure leaves hex empty, because digits are only appended after the whole file
                // has been read.
                hex.append(String.format("%02x", b));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e("hash error " + e.getMessage());
        }
        return hex.toString();
    }
}
