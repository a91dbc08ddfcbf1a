/*
 * Sums the bytes of a hex string modulo 256 and returns the total as two uppercase hex digits,
 * after dropping a "0x" prefix and left-padding an odd length with a zero.
 */
package com.tallanor.springboard.drive;

public class HexChecksum {

    public static String checksum(String data) {
        if (data == null || data.equals("")) {
            return "";
        }
        if (data.startsWith("0x") || data.startsWith("0X")) {
            data = data.substring(2);
        }
        // Example: "ABC" becomes "0ABC", the pairs 0A and BC add to 10 + 188 = 198, and the result
        // is "C6".
        if (data.length() % 2 == 1) {
            data = "0" + data;
        }
        int result = 0;
        int index = 0;
        int len = data.length();
        while (index < len) {
            String temp = data.substring(index, index + 2);
            System.out.println(temp);
            int n = Integer.parseInt(temp, 16);
            result += n;
            index = index + 2;
        }
        String hex = Integer.toHexString(result % 256);
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex.toUpperCase();
    }
}
