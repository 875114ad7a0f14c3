/*
 * Holds a check's answer as read from JSON. Every field is boxed, so any field the answer leaves
 * out stays null instead of taking a zero or false default.
 */
package me.empirical.ios.activationlock.json;

/**
 * The answer to a check. Only statusCode is there when the check was refused.
 */
public class ResultJson {

    private String statusCode;
    /**
     * Null, not false, when the answer carries no lock state.
     */
    private Boolean locked;
    private String deviceId;
    /**
     * The tests' service leaves this out when a device has no name, and the screen then shows the
     * deviceNormName text in its place.
     */
    private String deviceDisplayName;
    /**
     * Milliseconds since the epoch, as the tests' service fills it from
     * System.currentTimeMillis().
     */
    private Long serverTimeAsEpoch;

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }

    public Long getServerTimeAsEpoch() {
        return serverTimeAsEpoch;
    }

    public void setServerTimeAsEpoch(Long serverTimeAsEpoch) {
        this.serverTimeAsEpoch = serverTimeAsEpoch;
    }
}
