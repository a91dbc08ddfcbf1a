/*
 * Static helpers for three jobs: posting and removing Android Handler messages, converting between
 * numbers, bytes and text in binary, decimal and hexadecimal, and finding a mounted storage path.
 * The storage lookups and the vend-APK search chain together: findVendApkPath and deleteVendApks
 * both call getSdcardPath, which checks a fixed directory first and then falls back to parsing the
 * output of the `mount` command. The methods keep no state between calls, so they can be called in
 * any order.
 */
package com.tallanor.springboard;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类: 消息发送、进制转换以及存储路径查找
 */

public class ByteUtils {

    /**send a message from thread which message queue was created
     *
     * @param handler
     * @param what
     * @param arg1
     * @param delay --delay time for the message sent
     * @param obj
     */
    public static boolean sendDelayedMessage(Handler handler, int what, int arg1, long delay, Object obj)
    {
        // Builds a message from the handler's pool, fills what, arg1 and obj, and queues it after
        // delay milliseconds. Returns false when the handler is null or when sendMessageDelayed
        // rejects the message.
        boolean restul = false;

        if(null != handler)
        {
            Message msg = handler.obtainMessage();

            msg.what = what;
            msg.arg1 = arg1;
            msg.obj = obj;

            restul = handler.sendMessageDelayed(msg, delay);
        }
        return (restul);
    }

    /**
     * Same as the overload above but also sets arg2, so both integer slots of the message carry
     * data.
     */
    public static boolean sendDelayedMessage(Handler handler, int what, int arg1, int arg2, long delay, Object obj)
    {
        boolean result = false;

        if(null != handler)
        {
            Message msg = handler.obtainMessage();

            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            result = handler.sendMessageDelayed(msg, delay);
        }
        return (result);
    }

    /**
     * Posts at once with no delay. As with the delayed variants, a null handler is skipped and
     * reported as false.
     */
    public static boolean sendMessage(Handler handler, int what, int arg1, int arg2, Object obj)
    {
        boolean result = false;
        if(null != handler) {
            Message msg = handler.obtainMessage();

            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            result = handler.sendMessage(msg);
        }

        return (result);
    }

    /**
     * remove messages with the given what from handler
     */
    public static void removeMessages(Handler handler, int what)
    {
        // Drops every pending message with this what code from the handler's queue. A null handler
        // is ignored.
        if(null != handler)
        {
            handler.removeMessages(what);
        }
    }

    /**
     * Formats the current time with the caller's pattern in the default time zone. A new
     * SimpleDateFormat is built on every call, and an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String formatDate(String format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        String date = sdf.format(new Date(System.currentTimeMillis()));
        return date;
    }


    /**
     * Returns 14 digits, from the four-digit year down to seconds, with no separators, so values
     * sort in time order as plain strings.
     */
    public static String currentTimestamp() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        return date;
    }

    /**
     * True when at least one character falls in U+4E00–U+9FA5; find() scans for any match instead
     * of matching the whole string.
     */
    public static boolean containsChinese(String str) {
    	String zhRegEx = "[\\u4e00-\\u9fa5]";
    	boolean flag = false;
	    Pattern p = Pattern.compile(zhRegEx);
	    Matcher m = p.matcher(str);
	    if(m.find()) {
	    	flag = true;
	    }
    	return flag;
    }
    
    /**
     * 十进制转换十六进制
     * @param num
     * @return
     */
	public static String toHexString(long num) {
		// The lowest digit is taken with unsigned arithmetic, so a negative input is read as its
		// 64-bit unsigned value; the quotient is then below 2^60 and stays positive in the signed
		// loop. Example: 255 gives remainder 15 ("F") and n = 15, and the loop prepends "F" to
		// give "FF". Zero gives "0".
		String result = "";
		long n = Long.divideUnsigned(num, 16);
		result = hexDigit((int)Long.remainderUnsigned(num, 16)) + "";
		
		while (n > 0) {
			long n1 = n % 16;
			result = hexDigit((int)n1) + result;
			n = n / 16;
		}
		
		return result;
	}
	
	/**
	 * Maps 10–15 to upper-case letters; any other value is printed as its decimal text.
	 */
	private static String hexDigit(int num) {
		switch (num) {
		case 10:
			return "A";
			
		case 11:
			return "B";
			
		case 12:
			return "C";
			
		case 13:
			return "D";
			
		case 14:
			return "E";
			
		case 15:
			return "F";
								
		default:
			return num + "";
		}
		
	}
    
	/**
	 * 判断字符串是否是数值
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isDecimal(String str) {
		// Accepts only a string with exactly one dot that is not the first character, with digits
		// everywhere else. Examples: "3.14" and "5." are true; ".5", "12" and "1.2.3" are false.
		if (str == null || str.length() < 1) {
			return false;
		}
		try {
			int dix = str.indexOf(".");
			if (dix > 0) {
				int dix2 = str.lastIndexOf(".");
				if (dix2 > dix) {
					return false;
				} else {
					String s1 = str.replace(".", "");
					return isDigits(s1);
				}

			}
		} catch (Exception e) {

		}
		return false;
	}
    
    /**
     * An empty string is rejected here first, because the pattern's * would otherwise match it;
     * signs, spaces and dots all fail.
     */
    public static boolean isDigits(String str) {
    	if (str == null || str.length() < 1) {
    		return false;
    	}
    	Pattern pattern = Pattern.compile("^[0-9]*$");
    	return pattern.matcher(str).matches();
    }

    /**
     * Parses base 2 through BigInteger, so digits other than 0 and 1 throw NumberFormatException;
     * intValue keeps only the low 32 bits. Example: "101" gives 5.
     */
    public static int binaryToInt(String bs) {
        BigInteger bi = new BigInteger(bs, 2);  //parse as a base-2 number
        int i = bi.intValue();
        return i;
    }
    /**
     * @purpose : 把字节数组的前length个字节转换成大写十六进制字符串
     * @param bs
     * @return
     */
    public static String bytesToHex(byte []bs, int length) {
        // Reads bs[0] through bs[length-1], so length must not exceed the array size.
        String hex = "";
        String temp = "";
        StringBuilder sb = new StringBuilder("");
        for(int i = 0; i < length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints "ff" instead
            // of "ffffffff". Single digits are zero-padded, so {0x0A, (byte)0xFF} becomes "0AFF".
            temp = Integer.toHexString(bs[i] & 0xFF);
            if(temp.length() == 1) {
                temp = "0" + temp;
            }
            sb.append(temp);
        }
        hex = sb.toString().toUpperCase().trim();
        return hex;
    }

    /**
     * Unlike bytesToHex this returns lower case and returns null for a null or empty array.
     * Example: {1, (byte)0xAB} gives "01ab".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Gives exactly two lower-case hex digits for one byte; for example 5 becomes "05" and -1
     * becomes "ff".
     */
    public static String byteToHex(byte data) {
        StringBuilder sb = new StringBuilder("");
        int i = data & 0xFF;
        String hex = Integer.toHexString(i);
        if(hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if(hex.length() < 2) {
            sb.append(0);
        }
        sb.append(hex);
        return sb.toString();
    }

    /**
     * @purpose : 把16进制字符串转换成字节数组
     * @param hexStr
     * @return
     */
    public static byte[] hexToBytes(String hexStr) {
        // Returns null for null or empty input.
        if(null == hexStr || hexStr.equals("")) {
            return null;
        }
        if(hexStr.startsWith("0x") || hexStr.startsWith("0X")) {
            hexStr = hexStr.substring(2);
        }
        // An odd length is padded on the left, so "ABC" becomes "0ABC" and decodes to {0x0A,
        // 0xBC}.
        if(hexStr.length() % 2 == 1) {
            hexStr = "0" + hexStr;
        }
        // Upper-casing is required because hexCharToByte looks characters up in an upper-case
        // table.
        hexStr = hexStr.toUpperCase();
        int len = hexStr.length()/2;
        char[] array = hexStr.toCharArray();
        byte[] bs = new byte[len];
        for (int i =0; i< len; i++) {
            // Each byte is built from two characters, the first shifted into the high four bits;
            // "3F" gives 0x30 | 0x0F = 0x3F.
            byte high = (byte) (hexCharToByte(array[i*2])<< 4);
            byte low = hexCharToByte(array[i*2+1]);
            bs[i] = (byte)(high | low);
        }
        return bs;

    }

    //将16进制字符转换成对应的数值,非法字符返回-1
    private static byte hexCharToByte(char hexChar) {
        String cd = "0123456789ABCDEF";
        return (byte)cd.indexOf(hexChar);
    }

    /**
     * 将十六进制字符串转换成short类型
     * 传进来的字符串必须是两个字符，且不能含"0x"或"0X"，
     * 最高位为1时按负数处理，不合法时返回-1
     * @param text
     * @return
     */
    public static short hexToShort(String text){
        // Only exactly two hex digits are accepted.
        if(text != null && text.length() == 2 && !text.contains("0x") && !text.contains("0X") && text.matches("[0-9a-fA-F]{2}")){
            int ret = Integer.parseInt(text, 16);
            // Bit 7 marks a negative value: adding 0xFF00 sign-extends it to 16 bits, so "80"
            // gives 128 + 0xFF00, which casts to -128, while "7F" stays 127.
            return (short)((ret&0x80) > 0 ? ret + 0xFF00 : ret);
        }else{
            return -1;
        }
    }

    /**
     * 将16进制字符串转换成long类型
     * @param text
     * @return
     */
    public static long hexToLong(String text){
        // Throws RuntimeException on null, empty input or any character that is not a hex digit.
        if (text == null || text.length() < 1) {
            throw new RuntimeException("字符串不合法");
        }
        long ret = 0;
        long at = 1;
        String sign;
        for (int i = 0, max = text.length(); i < max; i++) {
            sign = text.substring(i, i+1);
            if ("A".equalsIgnoreCase(sign)) {
                at = 10;
            } else if ("B".equalsIgnoreCase(sign)) {
                at = 11;
            } else if ("C".equalsIgnoreCase(sign)) {
                at = 12;
            } else if ("D".equalsIgnoreCase(sign)) {
                at = 13;
            } else if ("E".equalsIgnoreCase(sign)) {
                at = 14;
            } else if ("F".equalsIgnoreCase(sign)) {
                at = 15;
            } else if ("0".equals(sign)) {
                at = 0;
            } else if ("1".equals(sign)) {
                at = 1;
            } else if ("2".equals(sign)) {
                at = 2;
            } else if ("3".equals(sign)) {
                at = 3;
            } else if ("4".equals(sign)) {
                at = 4;
            } else if ("5".equals(sign)) {
                at = 5;
            } else if ("6".equals(sign)) {
                at = 6;
            } else if ("7".equals(sign)) {
                at = 7;
            } else if ("8".equals(sign)) {
                at = 8;
            } else if ("9".equals(sign)) {
                at = 9;
            } else {
                throw new RuntimeException("字符串不合法");
            }
            // Shifts the digit's value to its place by multiplying by 16 once for each character
            // to its right. Example: "1A" gives 1*16 + 10 = 26.
            for (int j = 0; j < max - i - 1; j++) {
                at = at * 16;
            }
            ret += at;
            at = 1;
        }
        return ret;
    }
    
    /**
     * 获取sdcard的文件路径
     * @return
     */
    public static String getSdcardPath() {
        String mount = new String();
        try {
            // /mnt/sdcard wins whenever it exists as a directory; the mount table is read only if
            // it does not.
            File devFile = new File("/mnt/sdcard");
            if(devFile.exists() && devFile.isDirectory()) {
                return "/mnt/sdcard";
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // Reads the whole output of `mount`, skipping secure and asec entries; the second
            // space-separated field of the last line containing "fat" becomes the result.
            Process process = Runtime.getRuntime().exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);
            String line;
            String [] temp;
            //读完全部的行，取最后一个fat挂载点
            while((line = br.readLine()) != null) {
                if(line.contains("secure") || line.contains("asec"))
                    continue;
                if(line.contains("fat")) {
                    temp = line.split(" ");
                    if(temp != null && temp.length > 1)
                        mount = temp[1];
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Empty string when neither check finds a path.
        return mount;
    }
    
    /**
     * 操作vend应用程序之查找指定文件夹下是否存在vend交易应程序
     * @return
     */
    public static String findVendApkPath() {
        String result = null;
        String sdcardPath = null;
        String fileName = null;
        try {
            // Looks only at files directly under the storage path, not in subfolders.
            sdcardPath = getSdcardPath();
            File sdcardFile = new File(sdcardPath);
            //判断sdcard是不是存在的
            if(!sdcardFile.exists())
                return result;

            //获取sdcard上所有的文件
            File [] sdFileArr = sdcardFile.listFiles();
            // If listFiles returns null, the loop throws, the catch below handles it, and null is
            // returned.
            for(int i = 0; i < sdFileArr.length; i++) {
                if(sdFileArr[i].isFile()){   //判断是文件还是文件夹
                    fileName = sdFileArr[i].getName().toLowerCase();
                    if(fileName.endsWith(".apk") && fileName.contains("vend")) {
                        // The match is case-insensitive, but the returned path keeps the file's
                        // own name, with a slash added only if the base path lacks one.
                        return sdcardPath.endsWith("/") ? sdcardPath + sdFileArr[i].getName() : sdcardPath + "/" + sdFileArr[i].getName();
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no matching file is found or the storage path does not exist.
        return result;
    }
    
    /**
     * 操作vend应用程序之删除指定文件夹下vend交易应用程序
     * @return
     */
    public static boolean deleteVendApks() {
        // Unlike findVendApkPath, this keeps scanning and deletes every matching file.
        boolean result = false;
        String sdcardPath = null;
        String fileName = null;
        try {
            sdcardPath = getSdcardPath();
            File sdcardFile = new File(sdcardPath);
            //判断sdcard是不是存在的
            if(!sdcardFile.exists())
                return result;

            //获取sdcard上所有的文件
            File [] sdFileArr = sdcardFile.listFiles();
            for(int i = 0; i < sdFileArr.length; i++) {
                if(sdFileArr[i].isFile()){   //判断是文件还是文件夹
                    fileName = sdFileArr[i].getName().toLowerCase();
                    if(fileName.endsWith(".apk") && fileName.contains("vend")) {
                        // True once at least one deletion succeeds; later failures do not reset
                        // it.
                        if(sdFileArr[i].delete())
                            result = true;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Checks two fixed USB mount directories first, then the same last-fat-mount scan as
     * getSdcardPath.
     */
    public static String getStoragePath() {
    	 String usbPath = new String();
         try {
             File devFile = new File("/mnt/usb_storage");
             if(devFile.exists() && devFile.isDirectory()) {
                     return "/mnt/usb_storage";
             }
             File devFile2 = new File("/mnt/storage");
             if(devFile2.exists() && devFile2.isDirectory()) {
                     return "/mnt/storage";
             }

             Process process = Runtime.getRuntime().exec("mount");
             InputStream is = process.getInputStream();
             InputStreamReader ir = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(ir);
             String line;
             String [] temp;
             //读完全部的行，取最后一个fat挂载点
             while((line = br.readLine()) != null) {
                 if(line.contains("secure") || line.contains("asec"))
                     continue;
                 if(line.contains("fat")) {
                     temp = line.split(" ");
                     if(temp != null && temp.length > 1)
                         usbPath = temp[1];
                 }
             }
             br.close();
         } catch (FileNotFoundException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }catch(Exception e) {
             e.printStackTrace();
         }
         try {
             // A result that is empty or shorter than five characters is replaced by the
             // platform's external storage directory.
             if (TextUtils.isEmpty(usbPath)
                     || usbPath.length() < 5) {
                 File sdfile = Environment.getExternalStorageDirectory();
                 if(null != sdfile) {
                     usbPath = sdfile.getAbsolutePath();
                 }
             }
         }catch (Exception e) {
         }
         return usbPath;
    }
}
