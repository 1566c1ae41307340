package quasavo.com.babymonitor.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the session key and for the picture and sound packets.
 */
public class CipherHelper {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final int KEY_LENGTH = 16;
    private static final int SIZE_LENGTH = 4;

    private CipherHelper() {
    }

    /**
     * A new random AES-128 session key.
     */
    public static byte[] getRandomBytes() {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static SecretKeySpec convertAESKey(byte[] key) {
        return new SecretKeySpec(key, ALGORITHM);
    }

    public static byte[] encrypt(SecretKeySpec key, byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, key, data);
    }

    /**
     * Returns null when the data does not decrypt with the key.
     */
    public static byte[] decrypt(SecretKeySpec key, byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, key, data);
    }

    /**
     * The encrypted data behind its length, so that a receiver can hand over its whole buffer.
     */
    public static byte[] encryptAndSize(SecretKeySpec key, byte[] data) {
        byte[] encrypted = encrypt(key, data);
        return ByteBuffer.allocate(SIZE_LENGTH + encrypted.length)
                .putInt(encrypted.length)
                .put(encrypted)
                .array();
    }

    /**
     * Reads what encryptAndSize wrote at the start of buffer; null when it does not decrypt.
     */
    public static byte[] decryptAndSize(SecretKeySpec key, byte[] buffer) {
        int size = ByteBuffer.wrap(buffer).getInt();
        if (size <= 0 || size > buffer.length - SIZE_LENGTH) {
            return null;
        }
        return decrypt(key, Arrays.copyOfRange(buffer, SIZE_LENGTH, SIZE_LENGTH + size));
    }

    private static byte[] doFinal(int mode, SecretKeySpec key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Logger.e(e);
            return null;
        }
    }
}
