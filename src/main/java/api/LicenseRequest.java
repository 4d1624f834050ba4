/*
 * Holds one licence request as eight string properties, each with a plain getter and setter and no
 * checks or defaults, so any property left unset stays null.
 */
package api;

/**
 * Body of the licence server's request; the JSON names are the property names.
 */
public class LicenseRequest {
    /**
     * The property names are the wire names as they stand, packageVersion in camel case and the
     * rest in lower case, so renaming a getter or setter changes the request body.
     */
    private String packageVersion;
    private String phonemodel;
    private String osversion;
    private String deviceid;
    private String serial;
    private String apntoken;
    private String token;
    /**
     * Each of the three token properties is set on its own; setting one never fills or clears
     * another.
     */
    private String devicetoken;

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getPhonemodel() {
        return phonemodel;
    }

    public void setPhonemodel(String phonemodel) {
        this.phonemodel = phonemodel;
    }

    public String getOsversion() {
        return osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getApntoken() {
        return apntoken;
    }

    public void setApntoken(String apntoken) {
        this.apntoken = apntoken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDevicetoken() {
        return devicetoken;
    }

    public void setDevicetoken(String devicetoken) {
        this.devicetoken = devicetoken;
    }
}
