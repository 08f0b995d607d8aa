/*
 * Hashes a password with SHA-1 after wrapping it in FILLER on both sides, and returns the digest
 * as lowercase hex.
 */
package it.syreren.android.smypass.SmyPass;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncrypter {

    private static final String FILLER = "PASSWORD_FILLER_PLACEHOLDER";

    public static String encryptPassword(String password) {
        String digest = null;
        try {
            String fullPassword = FILLER + password + FILLER;

            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(fullPassword.getBytes());

            byte[] digestByte = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digestByte.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1: byte
                // 0x0A gives "10a" then "0a", byte -1 masks to 255 and gives "ff"; 20 bytes yield
                // 40 characters.
                hexString.append(Integer.toString((digestByte[i] & 0xFF) + 0x100, 16).substring(1));

            }

            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        // Null if SHA-1 is unavailable, since the exception leaves digest unset.
        return digest;
    }

}
