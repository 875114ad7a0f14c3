package me.empirical.ios.activationlock.json;

/**
 * The captcha the service hands out: its context and the image as a data URL.
 */
public class ResponseJson {

    private CaptchaContext captchaContext;
    private String image;

    public CaptchaContext getCaptchaContext() {
        return captchaContext;
    }

    public void setCaptchaContext(CaptchaContext captchaContext) {
        this.captchaContext = captchaContext;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
