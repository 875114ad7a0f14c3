/*
 * Holds the id naming one captcha, sent back with each check.
 */
package me.empirical.ios.activationlock.json;

public class CaptchaContext {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
