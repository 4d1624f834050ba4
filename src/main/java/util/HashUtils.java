/*
 * digest gets a fresh MessageDigest on every call, so concurrent callers share no digest state.
 * The text encoding is fixed to UTF-8, not the platform default.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.support2.AesCrypto;

public class HashUtils {
    /**
     * SHA-256 of the UTF-8 text, as upper-case hex.
     */
    public static String digest(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return AesCrypto.bytesToHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
