/*
 * Hosts the app under Robolectric for the tests and for manual runs. start replaces AsyncTask's
 * executor with one shared single thread. This lets settle queue an empty task and block on it,
 * which returns only after every task queued before it has finished. settle then drains the paused
 * main looper one task at a time, noting a toast whenever the count rises. CheckActivityTest
 * reuses start, fragment, settle and dialogText. run loops over input lines: it applies one
 * action, settles, prints both fields with their errors and the visibility of the captcha views,
 * saves the captcha as a PNG, and prints any dialog not printed before.
 */
package me.empirical.ios.activationlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a device would, with Robolectric as its host: starts CheckActivity, takes one
 * user action a line from standard input and prints the screen once the loaders are done. Run it
 * with ./start (see README), not as a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Static and single-threaded, so tasks from every start run in the order they were queued,
     * which settle relies on.
     */
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

    /** Starts CheckActivity with the loaders' tasks run one at a time, so settle can wait for them. */
    static CheckActivity start() {
        // Must come before buildActivity: setup creates the fragment's view, and that starts the
        // first loader.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return Robolectric.buildActivity(CheckActivity.class).setup().get();
    }

    static MainFragment fragment(CheckActivity activity) {
        // R.id.mainFragment is the fragment declared in the activity's layout.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    /** Waits for the tasks started so far, then runs what they posted; returns the toasts shown meanwhile. */
    static List<String> settle() throws Exception {
        // The empty task finishes only after every task queued before it. A task started while the
        // looper drains below is not waited for.
        tasks.submit(() -> { }).get();
        List<String> toasts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The looper is paused, so posted work runs only when this loop runs it.
        while (!looper.isIdle()) {
            int count = ShadowToast.shownToastCount();
            looper.runOneTask();
            // Counting toasts before and after each task catches a toast from any task. If one
            // task shows two toasts, only the text of the last one is recorded.
            if (ShadowToast.shownToastCount() > count) {
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        return toasts;
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        CheckActivity activity = start();
        MainFragment fragment = fragment(activity);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The dialog printed last, so the same dialog is not printed again on every pass.
        Dialog printed = null;
        // Starts empty, so the first pass only prints the state after launch.
        String line = "";
        do {
            if (line.startsWith("serial ")) {
                // substring(7) drops "serial " with its space, so "serial ABC" sets the field to
                // "ABC".
                fragment.serialNumber.setText(line.substring(7));
            } else if (line.startsWith("code ")) {
                // substring(5) drops "code " with its space.
                fragment.captchaCode.setText(line.substring(5));
            } else if (line.equals("check")) {
                activity.findViewById(R.id.checkButton).performClick();
            } else if (line.equals("renew")) {
                fragment.renewImageButton.performClick();
            } else if (line.startsWith("network ")) {
                // "network off" clears the active network. Any other "network " line restores the
                // network saved at start.
                shadowOf(connectivity).setActiveNetworkInfo(line.equals("network off") ? null : network);
            } else if (!line.isEmpty()) {
                // An unknown line prints the list of actions. An empty line only prints the screen
                // again.
                System.out.println("actions: serial TEXT, code TEXT, check, renew, network off, network on, quit");
            }
            for (String toast : settle()) {
                System.out.println("toast: " + toast);
            }
            System.out.println(field("serial", fragment.serialNumberInputLayout) + field("   code", fragment.captchaInputLayout));
            System.out.println("progress bar " + shown(fragment.progressBarCaptcha) + ", captcha image "
                    + shown(fragment.captchaCodeImageView) + ", renew button " + shown(fragment.renewImageButton));
            if (fragment.captchaCodeImageView.getVisibility() == View.VISIBLE) {
                // Relative to the working directory: the target folder must exist, or
                // FileOutputStream throws.
                File png = new File("target/captcha.png").getAbsoluteFile();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    ((BitmapDrawable) fragment.captchaCodeImageView.getDrawable()).getBitmap()
                            .compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("captcha image: " + png);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // If no dialog has been shown, dialog and printed are both null, so the first test
            // fails and isShowing is never called on null. ProgressDialogs are left out.
            if (dialog != printed && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                printed = dialog;
                System.out.println("dialog: " + dialogText(android.support.v7.appcompat.R.id.alertTitle)
                        + "\n" + dialogText(android.R.id.message));
            }
            System.out.print("> ");
            System.out.flush();
        } while ((line = in.readLine()) != null && !line.equals("quit"));
    }

    private static String field(String name, TextInputLayout layout) {
        CharSequence error = layout.getError();
        // Gives, for example, serial: "ABC" (error text), with the part in parentheses only when
        // the layout has an error.
        return name + ": \"" + layout.getEditText().getText() + "\"" + (error == null ? "" : " (" + error + ")");
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
