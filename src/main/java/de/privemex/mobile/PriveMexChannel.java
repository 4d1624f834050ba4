package de.privemex.mobile;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.support2.StringUtils;
import app.support2.TaggedValue;

/**
 * One telegram server channel, stored in shared preferences under keys prefixed by its uuid. The
 * server data is a list of addresses "[ws://|wss://|http://|https://]host[:port]" separated by
 * commas, semicolons or blanks; the registration data (token, device token,
 * encryption key, password) is filled by the channel picker and the login, and cleared by
 * resetRegistration.
 */
public class PriveMexChannel implements Parcelable {

    /**
     * Server side source: MOBILEEVENT reads /mobile, NETIO and WINDOW read a named channel.
     */
    public enum ChannelType { MOBILEEVENT, NETIO, WINDOW }

    /**
     * NONE connects without credentials, USERNAME sends user name and password, SERIAL sends the
     * device serial and the password the login returned.
     */
    public enum AuthType { NONE, USERNAME, SERIAL }

    /**
     * Prefix of every stored key, e.g. "<uuid>.name"; final, so a copy made by copyFrom keeps its
     * own key set.
     */
    private final String uuid;
    private ChannelType type = ChannelType.MOBILEEVENT;
    private String name = "";
    private String serverData = "";
    private boolean useSsl = false;
    private AuthType authType = AuthType.NONE;
    private String username = "";
    private String password = "";
    /** seconds */
    private int keepAlive = 60;
    private String token = "";
    private String deviceToken = "";
    private String encryptionKey = "";

    public PriveMexChannel(AppSettings store, String uuid) {
        this.uuid = uuid;
        SharedPreferences prefs = store.getPreferences();
        // An unknown stored name falls back to MOBILEEVENT (and NONE for authType below) instead
        // of failing the whole load.
        try {
            type = ChannelType.valueOf(prefs.getString(uuid + ".type", type.name()));
        } catch (IllegalArgumentException e) {
            type = ChannelType.MOBILEEVENT;
        }
        try {
            authType = AuthType.valueOf(prefs.getString(uuid + ".authType", authType.name()));
        } catch (IllegalArgumentException e) {
            authType = AuthType.NONE;
        }
        // Missing keys give the same defaults as the field initializers, so an unknown uuid loads
        // as an empty, unregistered MOBILEEVENT channel.
        name = prefs.getString(uuid + ".name", "");
        serverData = prefs.getString(uuid + ".serverData", "");
        useSsl = prefs.getBoolean(uuid + ".useSsl", false);
        username = prefs.getString(uuid + ".username", "");
        password = prefs.getString(uuid + ".password", "");
        keepAlive = prefs.getInt(uuid + ".keepAlive", 60);
        token = prefs.getString(uuid + ".token", "");
        deviceToken = prefs.getString(uuid + ".deviceToken", "");
        encryptionKey = prefs.getString(uuid + ".encryptionKey", "");
    }

    /**
     * Working copy with the same uuid.
     */
    public PriveMexChannel(PriveMexChannel other) {
        this.uuid = other.uuid;
        copyFrom(other);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added to both at the
     * same position. The enum names here have no fallback.
     */
    protected PriveMexChannel(Parcel in) {
        uuid = in.readString();
        type = ChannelType.valueOf(in.readString());
        authType = AuthType.valueOf(in.readString());
        name = in.readString();
        serverData = in.readString();
        // The boolean travels as an int, 1 for true and 0 for false.
        useSsl = in.readInt() != 0;
        username = in.readString();
        password = in.readString();
        keepAlive = in.readInt();
        token = in.readString();
        deviceToken = in.readString();
        encryptionKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor field for field.
        out.writeString(uuid);
        out.writeString(type.name());
        out.writeString(authType.name());
        out.writeString(name);
        out.writeString(serverData);
        out.writeInt(useSsl ? 1 : 0);
        out.writeString(username);
        out.writeString(password);
        out.writeInt(keepAlive);
        out.writeString(token);
        out.writeString(deviceToken);
        out.writeString(encryptionKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PriveMexChannel> CREATOR = new Creator<PriveMexChannel>() {
        @Override
        public PriveMexChannel createFromParcel(Parcel source) {
            return new PriveMexChannel(source);
        }

        @Override
        public PriveMexChannel[] newArray(int size) {
            return new PriveMexChannel[size];
        }
    };

    /**
     * Takes every setting but the uuid.
     */
    public void copyFrom(PriveMexChannel other) {
        type = other.type;
        authType = other.authType;
        name = other.name;
        serverData = other.serverData;
        useSsl = other.useSsl;
        username = other.username;
        password = other.password;
        keepAlive = other.keepAlive;
        token = other.token;
        deviceToken = other.deviceToken;
        encryptionKey = other.encryptionKey;
    }

    /**
     * Writes the channel and adds its uuid to the stored channel list when it is not there yet.
     */
    public void saveTo(AppSettings store) {
        SharedPreferences prefs = store.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uuid + ".type", type.name());
        editor.putString(uuid + ".authType", authType.name());
        editor.putString(uuid + ".name", name);
        editor.putString(uuid + ".serverData", serverData);
        editor.putBoolean(uuid + ".useSsl", useSsl);
        editor.putString(uuid + ".username", username);
        editor.putString(uuid + ".password", password);
        editor.putInt(uuid + ".keepAlive", keepAlive);
        editor.putString(uuid + ".token", token);
        editor.putString(uuid + ".deviceToken", deviceToken);
        editor.putString(uuid + ".encryptionKey", encryptionKey);

        // The channel list is one comma-separated string of uuids; the scan keeps a uuid from
        // being appended twice when a channel is saved again.
        String uuids = prefs.getString(AppSettings.PREF_ChannelUuids, "");
        boolean listed = false;
        for (String s : uuids.split(",")) {
            if (s.equals(uuid)) {
                listed = true;
            }
        }
        if (!listed) {
            // An empty list splits into one empty entry, which matches no uuid; the first uuid is
            // then stored without a leading comma.
            editor.putString(AppSettings.PREF_ChannelUuids, uuids.length() == 0 ? uuid : uuids + "," + uuid);
        }
        // commit writes synchronously, so the channel and the list are stored together when saveTo
        // returns.
        editor.commit();
    }

    /**
     * A channel can connect once it names a server and, unless it is MOBILEEVENT, a channel name.
     */
    public boolean isEnabled() {
        if (StringUtils.isEmpty(serverData)) {
            return false;
        }
        // MOBILEEVENT reads /mobile and so needs no channel name; NETIO and WINDOW do.
        return type == ChannelType.MOBILEEVENT || !StringUtils.isEmpty(name);
    }

    /**
     * The login hands out the password, so a channel without one is not registered.
     */
    public boolean needsRegistration() {
        // resetRegistration empties the password, so a reset channel reports true here until the
        // next login.
        return StringUtils.isEmpty(password);
    }

    /**
     * Changes only this object; saveTo must follow for the reset to reach the preferences.
     */
    public void resetRegistration() {
        password = "";
        token = "";
        deviceToken = "";
        encryptionKey = "";
    }

    /**
     * Parses server data into host, port and secure entries. A scheme on
     * an entry sets its own secure flag; without a port, 443 is taken when secure, else 80.
     *
     * @throws IllegalArgumentException when there is no entry or an entry is malformed
     */
    public static TaggedValue[] resolveAddresses(String serverData, boolean secure) {
        List<TaggedValue> result = new ArrayList<>();
        if (serverData != null) {
            // Trimming first keeps leading blanks from producing an empty first entry, e.g. " a:1;
            // b " gives "a:1" and "b"; an all-blank string still yields one empty entry, skipped
            // below.
            for (String entry : serverData.trim().split("[,;\\s]+")) {
                if (entry.length() == 0) {
                    continue;
                }
                boolean entrySecure = secure;
                String rest = entry;
                // The scheme is compared in lower case; any scheme other than ws, wss, http or
                // https is rejected, not passed through.
                int schemeEnd = rest.indexOf("://");
                if (schemeEnd >= 0) {
                    String scheme = rest.substring(0, schemeEnd).toLowerCase();
                    if (scheme.equals("wss") || scheme.equals("https")) {
                        entrySecure = true;
                    } else if (scheme.equals("ws") || scheme.equals("http")) {
                        entrySecure = false;
                    } else {
                        throw new IllegalArgumentException("Servername ungültig: " + entry);
                    }
                    rest = rest.substring(schemeEnd + 3);
                }
                int slash = rest.indexOf('/');
                if (slash >= 0) {
                    rest = rest.substring(0, slash);
                }
                String host = rest;
                int port = entrySecure ? 443 : 80;
                int colon = rest.lastIndexOf(':');
                if (colon >= 0) {
                    host = rest.substring(0, colon);
                    try {
                        port = Integer.parseInt(rest.substring(colon + 1));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Port ungültig: " + entry);
                    }
                }
                // Rejects an empty host such as ":80" and ports outside 1 to 65535.
                if (host.length() == 0 || port < 1 || port > 65535) {
                    throw new IllegalArgumentException("Servername ungültig: " + entry);
                }
                result.add(new TaggedValue(host, port, entrySecure));
            }
        }
        // Null, blank or separator-only data all end here.
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Kein Server angegeben");
        }
        return result.toArray(new TaggedValue[0]);
    }

    public static boolean isValidServerData(String serverData) {
        try {
            // The secure flag only picks default ports, so false is as good as true for checking
            // validity.
            resolveAddresses(serverData, false);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Addresses for the login of a registration: entries without a scheme use https.
     *
     * @throws IllegalArgumentException when the token is empty or the list is not valid
     */
    public static TaggedValue[] parseServerAddresses(String token, String serverList) {
        if (StringUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Kein Token für die Anmeldung");
        }
        // Entries without a scheme are secure here, so a bare host gets port 443.
        return resolveAddresses(serverList, true);
    }

    public String getUuid() {
        return uuid;
    }

    public ChannelType getType() {
        return type;
    }

    public void setType(ChannelType type) {
        this.type = type;
    }

    /**
     * Name of the NETIO or WINDOW channel on the server.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerData() {
        return serverData;
    }

    public void setServerData(String serverData) {
        this.serverData = serverData;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Keep-alive in milliseconds, as the connection's timeout.
     */
    public int getTimeout() {
        // E.g. the default 60 seconds gives 60000 milliseconds.
        return keepAlive * 1000;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * The registration servers: the channel's own server data.
     */
    public String getServerList() {
        return serverData;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
}
