/*
 * Checks an RSA signature made with SHA-256 over raw bytes, taking the key and the signature as
 * Base64 text. Any decode, key or verify failure is logged and gives false instead of an
 * exception.
 */
package com.netease.ntunisdk.base.utils;

import android.util.Base64;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class Crypto {
    private Crypto() {
    }

    /** True when sign (Base64) is an SHA256withRSA signature of data by publicKey (Base64 X.509). */
    public static boolean rsaVerify(byte[] data, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The decoded key must be an X.509 SubjectPublicKeyInfo encoding.
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            signature.update(data);
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            UniSdkUtils.w("Crypto", "rsaVerify: " + e);
            return false;
        }
    }
}
