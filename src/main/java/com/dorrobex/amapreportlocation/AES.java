package com.dorrobex.amapreportlocation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the upload body: AES/ECB/PKCS5Padding under the key's UTF-8 bytes, as Base64 text.
 */
public class AES {

    public String encrypt(String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
