/*
 * Static helpers for strings: an emptiness test that treats whitespace as content, a throwable's
 * full stack trace as a String, and a lower-case hex MD5 digest.
 */
package com.braviria.rycdkh.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /** Only null or "" is empty; spaces are not. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // The flush makes sure everything printStackTrace wrote has reached the StringWriter
        // before its text is read.
        pw.flush();
        return sw.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 so %02x always gives two digits: byte
                // -1 becomes ff and 10 becomes 0a, so a 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(s.hashCode());
        }
    }
}
