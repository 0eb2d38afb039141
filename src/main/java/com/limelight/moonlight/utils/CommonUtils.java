package com.limelight.moonlight.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the real-name data before it is sent: AES (ECB, PKCS5 padding) with the key that the
 * backend shares, then Base64.
 */
public class CommonUtils {
    private static final byte[] KEY = "mlRealNameKey16B".getBytes(StandardCharsets.UTF_8);

    public static String encryptIdentifyNum(String identifyNum) {
        return encrypt(identifyNum);
    }

    public static String encryptUserName(String userName) {
        return encrypt(userName);
    }

    private static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] out = cipher.doFinal((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
