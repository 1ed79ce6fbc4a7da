/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 hex characters.
 */
package com.rallano.octopus.sdk.util;

import java.security.MessageDigest;

public class Md5Utils {

    /** Lower-case hex MD5 of the UTF-8 bytes; null for null. */
    public static String md5(String text) {
        return md5(text, false);
    }

    /** upperCase: hex digits in upper case. */
    public static String md5(String text, boolean upperCase) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff instead of a
                // sign-extended value, and %02x pads 10 to 0a.
                sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
