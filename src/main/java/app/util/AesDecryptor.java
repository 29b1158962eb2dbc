/*
 * Decrypts Base64 text with AES in ECB mode with PKCS5 padding, using a key string cut or padded
 * to 16 bytes; getInstance creates one shared instance lazily.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    public static AesDecryptor instance;

    public static AesDecryptor getInstance() {
        if (instance == null) {
            synchronized (AesDecryptor.class) {
                if (instance == null) {
                    instance = new AesDecryptor();
                }
            }
        }

        return instance;
    }

    public String decrypt(String key, String ciphertext)
            throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] rawKey = key.getBytes("utf8");
        SecretKeySpec sKeySpec = new SecretKeySpec(rawKey, "AES");

        // The UTF-8 key bytes are copied into a 16-byte AES-128 key: a 10-byte key leaves bytes 10
        // to 15 as zero, and a 20-byte key drops its last 4 bytes.
        byte[] raw = sKeySpec.getEncoded();
        byte[] raw2 = new byte[16];
        for (int i = 0; (i < raw.length) && (i < 16); i++) {
            raw2[i] = raw[i];
        }

        SecretKeySpec skeySpec = new SecretKeySpec(raw2, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        byte[] bytes = Base64Util.decode(ciphertext);
        byte[] original = cipher.doFinal(bytes);

        // The decrypted bytes are read as UTF-8 text.
        return new String(original, "utf8");
    }
}
