/*
 * Computes the MD5 digest of a file's bytes and formats it as a 32-character hex string.
 */
package com.jalrodex.business.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * Lower-case hex MD5 of the file's content.
     */
    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch should not run; it turns
            // the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte gives two hex digits, high nibble first. Masking with 0xf drops the sign
            // bits, so byte -1 (0xff) becomes "ff" rather than a negative digit.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
