/*
 * Returns the 32-byte SHA-256 digest of a byte array, using a new MessageDigest per call; if
 * SHA-256 is missing, it throws the unchecked IllegalStateException.
 */
package esign.sdk.internal.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * 计算byte[]数组的SHA-256摘要
     */
    public static byte[] digest(byte[] source) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(source);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
