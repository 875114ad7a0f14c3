/*
 * Holds one captcha load result, the server's captcha id and its decoded bitmap; CaptchaLoader
 * fills it and its onPostExecute checks both for null.
 */
package me.empirical.ios.activationlock.utils;

import android.graphics.Bitmap;

public class CaptchaResponse {

    private String captchaId;
    private Bitmap captchaImage;

    public String getCaptchaId() {
        return captchaId;
    }

    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }

    public Bitmap getCaptchaImage() {
        return captchaImage;
    }

    public void setCaptchaImage(Bitmap captchaImage) {
        this.captchaImage = captchaImage;
    }

}
