/*
 * Computes an MD5 digest and renders bytes as lowercase hex, two characters per byte. md5Hex
 * therefore returns 32 characters, or null if MD5 is unavailable.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public final static String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * 把byte转成十六进制字符串表示形式
     *
     * @param b
     *            需要转换的byte
     * @return 两位十六进制字符串
     */
    public static String byteToHex(byte b) {
        int n = b;
        // Java bytes are signed, so negatives are moved into 0-255 before the value is split into
        // high and low nibble: -1 becomes 255, giving "ff", and 10 gives "0a".
        if(n < 0) {
            n = 256 + n;
        }
        int d1 = n/16;
        int d2 = n%16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }

    /**
    *
    * 把byte[]数组转成十六进制字符串表示形式
    *
    * @param b
    *          需要转换的byte[]数组
    * @return String
    */
    public static String bytesToHex(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHex(b[i]));
        }
        return resultSb.toString();
    }


    /**
    *
    * 计算byte[]数组的MD5值
    *
    * @param source 源byte[]数组
    * @return 十六进制的MD5字符串，算法不可用时为null
    */
    public static String md5Hex(byte[] source) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            s = bytesToHex(md.digest(source));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return s;
    }
}
