package com.galvivo.base;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 해시와 AES 암복호화.
 * <p>
 * AES is AES/CBC/PKCS5Padding with a 128-bit key: the first 16 bytes of the given hash of the key
 * text. Each encryption draws a random IV and puts it before the cipher text; the result is
 * Base64.
 */
public class Crypto {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int AES_KEY_LENGTH = 16;
    private static final int AES_IV_LENGTH = 16;

    /** 해시 종류 */
    public enum CryptoHashType {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256");

        private final String algorithm;

        CryptoHashType(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * @return the hash of data as lower-case hex
     */
    public static String createHash(CryptoHashType hashType, byte[] data) {
        byte[] digest = digest(hashType, data);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Two hex digits per byte; the mask drops sign extension, so byte -1 (0xff) gives
            // "ff", not a negative digit.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Encrypts text (UTF-8) with a key made from keyText by hashType.
     *
     * @return Base64 (no line breaks) of IV + cipher text
     */
    public static String encryptAES(CryptoHashType hashType, String keyText, String text) throws GeneralSecurityException {
        // Base64 output is ASCII, so reading it as UTF-8 gives the same characters.
        return new String(encryptAES(hashType, keyText, text.getBytes(UTF8), Base64.NO_WRAP), UTF8);
    }

    /**
     * Reverses {@link #encryptAES(CryptoHashType, String, String)}.
     */
    public static String decryptAES(CryptoHashType hashType, String keyText, String encoded) throws GeneralSecurityException {
        // Must use the same hash type and key text as encryption, or doFinal fails on the padding
        // or returns other bytes.
        return new String(decryptAES(hashType, keyText, encoded.getBytes(UTF8), Base64.NO_WRAP), UTF8);
    }

    /**
     * @param base64Flags android.util.Base64 flags for the output
     * @return Base64 of IV + cipher text, as bytes
     */
    public static byte[] encryptAES(CryptoHashType hashType, String keyText, byte[] data, int base64Flags) throws GeneralSecurityException {
        // A fresh IV for every call, so the same text and key encrypt differently each time.
        byte[] iv = new byte[AES_IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(hashType, keyText), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);

        // 16 IV bytes, then the cipher text. A 5-byte text pads to 16, giving 32 bytes and 44
        // Base64 characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encode(out, base64Flags);
    }

    /**
     * Reverses {@link #encryptAES(CryptoHashType, String, byte[], int)}.
     */
    public static byte[] decryptAES(CryptoHashType hashType, String keyText, byte[] encoded, int base64Flags) throws GeneralSecurityException {
        byte[] in = Base64.decode(encoded, base64Flags);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        // The first 16 decoded bytes are the IV; input shorter than that throws before anything is
        // decrypted.
        cipher.init(Cipher.DECRYPT_MODE, aesKey(hashType, keyText), new IvParameterSpec(in, 0, AES_IV_LENGTH));
        return cipher.doFinal(in, AES_IV_LENGTH, in.length - AES_IV_LENGTH);
    }

    private static SecretKeySpec aesKey(CryptoHashType hashType, String keyText) {
        byte[] hash = digest(hashType, keyText.getBytes(UTF8));
        // MD5 gives exactly 16 bytes; SHA-1 (20) and SHA-256 (32) are cut to their first 16.
        return new SecretKeySpec(Arrays.copyOf(hash, AES_KEY_LENGTH), "AES");
    }

    private static byte[] digest(CryptoHashType hashType, byte[] data) {
        try {
            // The JCA name comes from the enum, for example "SHA-256" for SHA256.
            return MessageDigest.getInstance(hashType.algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // MD5, SHA-1 and SHA-256 are on every Android and Java platform.
            throw new IllegalStateException(e);
        }
    }
}
