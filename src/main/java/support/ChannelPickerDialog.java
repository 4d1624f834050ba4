package support;

import java.security.NoSuchAlgorithmException;

import util.HashUtils;

/**
 * Channel picking for a registration: the device token handed to the login is the hash of the
 * token the registration received.
 */
public class ChannelPickerDialog {

    /**
     * The same token always gives the same 64-digit hex string. A null token throws
     * NullPointerException.
     */
    public static String hashToken(String token) throws NoSuchAlgorithmException {
        return HashUtils.digest(token);
    }
}
