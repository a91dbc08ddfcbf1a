/*
 * Offers static text checks and hashing. isDecimalString() accepts a string only when it has
 * exactly one dot, not in first position, and the text left after removing that dot passes
 * isDigits(), which requires a non-empty run of ASCII digits. md5Hex() hashes a fixed prefix plus
 * the input and returns the digest as lowercase hex.
 */
package com.tallanor.springboard.drive;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    public static boolean isDecimalString(String strData) {

        boolean bFlag = false;
        int iSize = 0;

        if (null == strData) {
            return bFlag;
        }

        iSize = strData.length();

        if (iSize < 1) {
            return bFlag;
        }

        try {

            String strSearchKey = ".";
            int index = strData.indexOf(strSearchKey);
            // Example: "12.5" gives index 2 and strips to "125", so true; "12" gives -1 and ".5"
            // gives 0, both false; "-1.5" fails because "-15" holds a non-digit.
            if (index > 0) {

                int index2 = strData.lastIndexOf(strSearchKey);
                // 如果索引位置不相等，说明存在有多个.号，所以不通过判断
                // 整数时如果获取到的是-1，所以上一个判断不会成立
                if (index2 > index) {
                    return bFlag;
                }

                String strTest1 = strData.replace(strSearchKey, "");
                bFlag = isDigits(strTest1);
            }
        } catch (Exception e) {

        }
        return bFlag;
    }

    public static boolean isDigits(String strData) {

        if (null == strData) {
            return false;
        }

        int iLen = strData.length();
        if (iLen < 1) {
            return false;
        }

        // The star would allow an empty match, but the length check above already rejects empty
        // input.
        String regex = "^[0-9]*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(strData);
        return matcher.matches();
    }

    public static String md5Hex(String src) {
        MessageDigest md5 = null;
        try {
            src = "ACME" + src;
            md5 = MessageDigest.getInstance("MD5");
            byte[] bs = md5.digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(40);
            for (byte x : bs) {
                // MD5 yields 16 bytes; padding each byte below 0x10 with a zero (0x0a becomes
                // "0a", not "a") makes the result always 32 hex characters.
                if ((x & 0xff) < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(x & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }
}
