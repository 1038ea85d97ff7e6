package com.cylanex.manager.views;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The coding of requests when the CODDING_LEVEL setting asks for the cipher level: AES with one
 * key for what goes to the server (toServer) and another for what comes from it.
 */
public class CView {
    public static final String UP = "cylanex-up", DOWN = "cylanex-down";

    private static SecretKeySpec key(boolean toServer) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest((toServer ? UP : DOWN).getBytes("UTF-8"));
        return new SecretKeySpec(k, "AES");
    }

    public byte[] encrypt(String text, boolean toServer) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(toServer));
        return c.doFinal(text.getBytes("UTF-8"));
    }

    public String decrypt(String hex, boolean toServer) throws Exception {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key(toServer));
        return new String(c.doFinal(b), "UTF-8");
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
