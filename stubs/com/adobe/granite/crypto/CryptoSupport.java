/*
 * Stand-in for the crypto service that the host provides, which cannot be had here. It really
 * protects and unprotects, with AES-GCM under a key made for each instance.
 */
package com.adobe.granite.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class CryptoSupport {

    private static final String PREFIX = "protected:";

    private final SecretKey key;

    /**
     * The key is made anew for each instance, so protected text cannot be unprotected by another
     * instance or after a restart, unlike the host's crypto service, whose key persists.
     */
    public CryptoSupport() throws GeneralSecurityException {
        key = KeyGenerator.getInstance("AES").generateKey();
    }

    public boolean isProtected(final String text) {
        return text != null && text.startsWith(PREFIX);
    }

    public String protect(final String text) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return PREFIX + Base64.getEncoder().encodeToString(out);
    }

    public String unprotect(final String text) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text.substring(PREFIX.length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
