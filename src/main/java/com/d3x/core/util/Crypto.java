package com.d3x.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric AES-GCM encryption of text, with a key made from a password
 */
public class Crypto {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param password The password the key is made from
     */
    public Crypto(String password) {
        byte[] hash = Try.call(() -> MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        this.key = new SecretKeySpec(hash, "AES");
    }

    /**
     * @param text The plain text
     * @return The random IV and cipher text, as Base64 text
     */
    public String encrypt(String text) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = Try.call(() -> cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * @param text The Base64 text that encrypt gives
     * @return The plain text
     * @throws RuntimeException when the text is not cipher text of this key
     */
    public String decrypt(String text) {
        byte[] bytes = Base64.getDecoder().decode(text);
        byte[] iv = Arrays.copyOf(bytes, IV_LENGTH);
        byte[] plain = Try.call(() -> cipher(Cipher.DECRYPT_MODE, iv).doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
