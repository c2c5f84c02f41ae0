/*
 * Gathers the login data a mobile assistant sends into one object. Every field but the endpoint is
 * final and set only by the constructor, so these values can't change once the object is built.
 * The endpoint starts at WsEndpoint.NONE and is the one value a caller may set afterwards.
 */
package obvatia.dto;

import java.io.Serializable;

/** Who logs in from a mobile assistant: the app and its version, the user, the plant or business unit and the device. */
public class DTOMobileDeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appCode;
    private final String appVersion;
    private final String mobileUser;
    private final String password;
    private final String plantCode;
    private final String mobileDeviceCode;
    private final String buCode;
    /**
     * A primitive long, so a device that is not known yet is marked with a number rather than with
     * null.
     */
    private final long mobileDeviceID;
    /**
     * Defaults to NONE, so getWsEndpoint returns null only after setWsEndpoint(null).
     */
    private WsEndpoint wsEndpoint = WsEndpoint.NONE;

    public DTOMobileDeviceInfo(String appCode, String appVersion, String mobileUser, String password, String plantCode,
            String mobileDeviceCode, String buCode, long mobileDeviceID) {
        this.appCode = appCode;
        this.appVersion = appVersion;
        this.mobileUser = mobileUser;
        this.password = password;
        this.plantCode = plantCode;
        this.mobileDeviceCode = mobileDeviceCode;
        this.buCode = buCode;
        this.mobileDeviceID = mobileDeviceID;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMobileUser() {
        return mobileUser;
    }

    public String getPassword() {
        return password;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }

    public String getBuCode() {
        return buCode;
    }

    /** The ID of the mobile device, -1 when it is not known yet. */
    public long getMobileDeviceID() {
        return mobileDeviceID;
    }

    public WsEndpoint getWsEndpoint() {
        return wsEndpoint;
    }

    /**
     * Stores the value as given; null is not refused.
     */
    public void setWsEndpoint(WsEndpoint wsEndpoint) {
        this.wsEndpoint = wsEndpoint;
    }
}
