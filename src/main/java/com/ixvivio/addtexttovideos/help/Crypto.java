package com.ixvivio.addtexttovideos.help;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the ad-settings server's reply: Base64 of a 16-byte IV followed by AES/CBC/PKCS5
 * cipher text, under the first 16 bytes of the SHA-256 of the app's package name.
 */
public class Crypto {

    public static String Decrypt(Context context, String text)
            throws PackageManager.NameNotFoundException, GeneralSecurityException {
        String packageName = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).packageName;
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(packageName.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
