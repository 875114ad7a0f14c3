/*
 * Drives the screen end to end against a local ActivationLockService started for each test. open
 * points the app at that service through the activationlock.server property, starts the activity
 * through Launcher and waits for the first captcha. Each test then clicks as a user would and
 * calls settle, so the loaders' work and what they post to the main looper finish before the test
 * checks views, toasts and the latest dialog. codeOf lets a test type the right captcha code.
 * Stopping the service, or pointing the property elsewhere, makes loads fail.
 */
package me.empirical.ios.activationlock;

import static me.empirical.ios.activationlock.Launcher.dialogText;
import static me.empirical.ios.activationlock.Launcher.fragment;
import static me.empirical.ios.activationlock.Launcher.settle;
import static me.empirical.ios.activationlock.Launcher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import me.empirical.ios.activationlock.utils.CaptchaLoader;
import me.empirical.ios.activationlock.utils.ResultLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ActivationLockService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckActivityTest {

    private ActivationLockService service;
    private CheckActivity activity;
    private MainFragment fragment;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port.
        service = new ActivationLockService(0);
        // This must be set before start, because the first captcha is fetched while the view is
        // created.
        System.setProperty("activationlock.server", service.address());
        activity = start();
        fragment = fragment(activity);
        // Waits for the first captcha, so every test begins with one shown.
        settle();
    }

    @After
    public void stop() {
        service.stop();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /**
     * Types both fields, clicks check and waits until the result dialog or error is shown.
     */
    private void check(String serial, String code) throws Exception {
        fragment.serialNumber.setText(serial);
        fragment.captchaCode.setText(code);
        activity.findViewById(R.id.checkButton).performClick();
        settle();
    }

    @Test
    public void opensWithACaptchaFromTheService() {
        assertNotNull(activity.findViewById(R.id.serialNumber));
        assertNotNull(activity.findViewById(R.id.checkButton));
        assertEquals(View.VISIBLE, fragment.renewImageButton.getVisibility());
        assertEquals(View.GONE, fragment.progressBarCaptcha.getVisibility());
        assertEquals(View.VISIBLE, fragment.captchaCodeImageView.getVisibility());
        assertNotNull(((BitmapDrawable) fragment.captchaCodeImageView.getDrawable()).getBitmap());
        // A non-null code means the id shown came from this service and has not been used by a
        // check yet.
        assertNotNull(service.codeOf(fragment.captchaId));
    }

    @Test
    public void renewFetchesANewCaptcha() throws Exception {
        String first = fragment.captchaId;
        fragment.captchaCode.setText("ABCDE");
        fragment.renewImageButton.performClick();
        settle();
        assertNotEquals(first, fragment.captchaId);
        assertNotNull(service.codeOf(fragment.captchaId));
        // A renew also clears any code the user typed for the old image.
        assertEquals("", fragment.captchaCode.getText().toString());
    }

    @Test
    public void checkShowsALockedDevice() throws Exception {
        // The lower-cased code still passes, because the service compares codes ignoring case.
        check("F2LQ8XYZ1234", service.codeOf(fragment.captchaId).toLowerCase());
        assertEquals(string(R.string.activationTitle) + " ON", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        String[] lines = dialogText(android.R.id.message).split("\n");
        assertEquals("Office phone", lines[0]);
        assertEquals(string(R.string.serialNumberMessage) + " F2LQ8XYZ1234", lines[1]);
        // The third line is the server time formatted as a date, ending in a four-digit year.
        assertTrue(lines[2].matches(".*\\d{4}"));
    }

    @Test
    public void checkShowsAnUnlockedDeviceWithNoName() throws Exception {
        check("C02K7DEF9012", service.codeOf(fragment.captchaId));
        assertEquals(string(R.string.activationTitle) + " OFF", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        // A device with no display name shows the deviceNormName text on the first line.
        assertTrue(dialogText(android.R.id.message).startsWith(string(R.string.deviceNormName) + "\n"));
    }

    @Test
    public void wrongCodeMarksTheCaptchaField() throws Exception {
        // '?' is not in the service's letter set, so this code never matches and the answer is
        // 403.
        check("F2LQ8XYZ1234", "?????");
        assertEquals(string(R.string.wrongCodeEditText), fragment.captchaInputLayout.getError().toString());
        assertEquals(string(R.string.badCaptchaMessage), dialogText(android.R.id.message));
    }

    @Test
    public void emptySerialMarksTheSerialField() throws Exception {
        // An empty serial is not a key in the service's device table, so the answer is 400.
        check("", service.codeOf(fragment.captchaId));
        assertEquals(string(R.string.wrongSerialEditText), fragment.serialNumberInputLayout.getError().toString());
        assertEquals(string(R.string.badNumberMessage), dialogText(android.R.id.message));
    }

    @Test
    public void noNetworkAsksForIt() throws Exception {
        // A null active network stands for being offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fragment.renewImageButton.performClick();
        // settle returns the toasts shown while it ran.
        assertTrue(settle().contains(string(R.string.internet_required)));
    }

    @Test
    public void fifthFailureInARowAsksToContactTheDeveloper() throws Exception {
        // With the service down, each renew fails. A new loader is made on every click, so the
        // failure count is kept outside any one CaptchaLoader.
        service.stop();
        for (int i = 1; i <= 5; i++) {
            fragment.renewImageButton.performClick();
            // Failures 1 to 4 ask the user to press renew again, and the fifth asks them to
            // contact the developer.
            assertEquals(List.of(string(i < 5 ? R.string.click_renew_button : R.string.contact_developer)), settle());
        }
        assertEquals(View.GONE, fragment.captchaCodeImageView.getVisibility());
    }

    @Test
    public void captchaThatIsNotJsonOrNoImageIsAFailure() throws Exception {
        // Two bodies are tried: one that parses as JSON but whose image is expected not to load,
        // and one that is not JSON at all. Each must count as a failed load.
        for (String body : new String[] {"{\"captchaContext\":{\"id\":\"1\"},\"image\":\"data:image/jpeg;base64,AAAAAAAA\"}", "<html>"}) {
            HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            bad.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes());
                exchange.close();
            });
            bad.start();
            System.setProperty("activationlock.server", "http://localhost:" + bad.getAddress().getPort());
            fragment.renewImageButton.performClick();
            assertEquals(List.of(string(R.string.click_renew_button)), settle());
            // Stopped inside the loop, so each pass gets its own server on a new free port.
            bad.stop(0);
            assertEquals(View.GONE, fragment.captchaCodeImageView.getVisibility());
        }
    }

    @Test
    public void datesAndJsonThatCannotBeRead() {
        // A null date and epoch zero both format to an empty string.
        assertEquals("", ResultLoader.formatDateToString(null));
        assertEquals("", ResultLoader.formatDateToString(new Date(0)));
        // 1700000000000 ms falls in 2023, and the formatted text ends with the year.
        assertTrue(ResultLoader.formatDateToString(new Date(1700000000000L)).endsWith("2023"));
        // Text that cannot be parsed gives null instead of an exception, for both parsers.
        assertNull(CaptchaLoader.prepareResultObject("not json"));
        assertNull(ResultLoader.prepareResultJson("{\"statusCode\":"));
    }
}
