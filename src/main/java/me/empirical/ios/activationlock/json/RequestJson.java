package me.empirical.ios.activationlock.json;

/**
 * The body of a check: the serial number with the code read from the captcha of the given context.
 */
public class RequestJson {

    private String deviceId;
    private String captchaCode;
    private CaptchaContext captchaContext;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCaptchaCode() {
        return captchaCode;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public CaptchaContext getCaptchaContext() {
        return captchaContext;
    }

    public void setCaptchaContext(CaptchaContext captchaContext) {
        this.captchaContext = captchaContext;
    }
}
