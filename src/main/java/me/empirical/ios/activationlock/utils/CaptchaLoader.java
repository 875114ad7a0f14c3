/*
 * Loads one captcha on a worker thread and shows it in the fragment's captcha views. onPreExecute
 * shows a spinner, doInBackground sends a GET to the captcha endpoint and turns the JSON reply
 * into a CaptchaResponse holding the id and decoded bitmap, and onPostExecute either displays the
 * image or shows an error toast. A failed load of any kind becomes a null result. A static counter
 * shared by all instances tracks consecutive failures and switches the message after five in a
 * row. setActivity and setMainFragment must both be called before execute.
 */
package me.empirical.ios.activationlock.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import me.empirical.android.amazon.librarypromoconten.amazon.NetUtils;
import me.empirical.ios.activationlock.CheckActivity;
import me.empirical.ios.activationlock.MainFragment;
import me.empirical.ios.activationlock.R;
import me.empirical.ios.activationlock.json.ResponseJson;

public class CaptchaLoader extends AsyncTask<Object, Void, CaptchaResponse> {

    private CheckActivity activity;
    private MainFragment mainFragment;
    private static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/600.2.5 (KHTML, like Gecko) Version/8.0.2 Safari/600.2.5";

    /**
     * Shared by every loader instance and used only by prepareResultObject to read the reply.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Static, so the count survives across task instances, since each AsyncTask runs only once. It
     * goes back to 0 on a good captcha or after the fifth failure in a row.
     */
    private static int countBadTimeResponse = 0;

    /**
     * Must be set before execute, because onPreExecute dereferences mainFragment at once.
     */
    public void setMainFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the request. The spinner stays up and the old image stays
        // hidden until onPostExecute sets them again.
        mainFragment.progressBarCaptcha.setVisibility(View.VISIBLE);
        mainFragment.renewImageButton.setVisibility(View.INVISIBLE);
        mainFragment.captchaCodeImageView.setVisibility(View.GONE);
        super.onPreExecute();
    }

    @Override
    protected CaptchaResponse doInBackground(Object... args) {
        CaptchaResponse cap = null;
        // Without a connection no request is made. The toast is posted with runOnUiThread because
        // this method runs on a worker thread.
        if (NetUtils.checkInetConnection(activity)) {
            Log.d("doInBackground", "if runned!");
            // The base host can be overridden with a system property. The rnd parameter carries
            // the current time in milliseconds, so each request URL is different.
            String urlToGetData = System.getProperty("activationlock.server", "https://fmipalcweb.icloud.com") + "/fmipalcservice/client/getCaptchaImage?rnd=" + (new Date()).getTime();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlToGetData);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty( "Origin", "https://www.icloud.com" );
                conn.setRequestProperty( "Referer", "https://www.icloud.com/activationlock/" );
                conn.setRequestProperty( "Content-Type", "text/plain" );
                conn.setRequestProperty( "Cache-Control", "max-age=0" );

                conn.setRequestProperty("User-Agent", USER_AGENT);

                int responseCode = conn.getResponseCode();
                // Any status other than 200 gives a null result, which onPostExecute counts as a
                // failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String dataString = getJsonFromInputStream(conn);
                    // prepareResultObject returns null when the JSON cannot be read. The
                    // dereference that follows then throws a NullPointerException, which the
                    // RuntimeException catch below turns into a null result. A reply with no
                    // captcha context or no image ends the same way.
                    ResponseJson responseJson = prepareResultObject(dataString);
                    cap = new CaptchaResponse();
                    cap.setCaptchaId(responseJson.getCaptchaContext().getId());
                    String dirtyStringImage = responseJson.getImage();
                    String escapeString = "data:image/jpeg;base64,";
                    // Strips the data-URI prefix so only the Base64 payload is left. None of the
                    // prefix's characters are regex metacharacters, so replaceAll matches it
                    // literally.
                    String stringImage = dirtyStringImage.replaceAll(escapeString, "");
                    Bitmap imageBitmap = decodeString(stringImage);
                    cap.setCaptchaImage(imageBitmap);
                } else {
                    cap = null;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                cap = null;
            } finally {
                // Runs on every path once a connection was opened, including the error paths.
                if (conn != null) conn.disconnect();
            }
        } else {
            // Resources are read on the worker thread; only the Toast itself has to be posted to
            // the UI thread.
            final String errorMessage = activity.getResources().getString(R.string.internet_required);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
            cap = null;
        }
        return cap;
    }

    /**
     * Reads the whole body line by line and appends a newline after each line, so a non-empty body
     * always ends with one. The reader is closed even if a read throws. Bytes are decoded with the
     * platform default charset.
     */
    private String getJsonFromInputStream(HttpURLConnection conn) throws IOException {
        BufferedReader br=new BufferedReader(new InputStreamReader((conn.getInputStream())));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line=br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image, and onPostExecute
     * treats a null image as a failure.
     */
    private Bitmap decodeString(String stringImage) {
        byte[] decodedString = Base64.decode(stringImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    protected void onPostExecute(CaptchaResponse captchaResponse) {
        boolean success;
        Resources res = activity.getResources();

        if (captchaResponse == null) {
            success = false;
        } else {
            success = true;
        }

        // A load counts as good only with a non-null response, a non-empty id and a non-null
        // image; an id of "" is a failure. For example, four failures in a row show
        // click_renew_button, the fifth shows contact_developer and resets the count to 0.
        if (success && (captchaResponse.getCaptchaId() != null && captchaResponse.getCaptchaId().length() > 0) && captchaResponse.getCaptchaImage()!=null) {
            countBadTimeResponse = 0;
        } else {
            countBadTimeResponse++;
            success = false;
        }

        if (success) {
            mainFragment.progressBarCaptcha.setVisibility(View.GONE);
            mainFragment.renewImageButton.setVisibility(View.VISIBLE);
            mainFragment.captchaCodeImageView.setVisibility(View.VISIBLE);
            // Clears any code typed for the previous image.
            mainFragment.captchaCode.setText("");
            mainFragment.captchaCodeImageView.setImageBitmap(captchaResponse.getCaptchaImage());
            // The id is kept on the fragment and is replaced by the next successful load.
            mainFragment.captchaId = captchaResponse.getCaptchaId();
        } else {
            mainFragment.progressBarCaptcha.setVisibility(View.GONE);
            mainFragment.renewImageButton.setVisibility(View.VISIBLE);
            mainFragment.captchaCodeImageView.setVisibility(View.GONE);
            mainFragment.captchaCode.setText("");
            String errorMessage = res.getString(R.string.click_renew_button);
            if (countBadTimeResponse >= 5) {
                errorMessage = res.getString(R.string.contact_developer);
                countBadTimeResponse = 0;
            }
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(captchaResponse);
    }

    /**
     * Returns null after logging when the JSON cannot be parsed or mapped, so callers must handle
     * null. The warning's log tag holds the full JSON text.
     */
    public static ResponseJson prepareResultObject(String jsonString) {
        ResponseJson responseJson = null;
        try {
            responseJson = mapper.readValue(jsonString, ResponseJson.class);
        }catch (JsonParseException e) {
            Log.w("jsonString: " + jsonString, jsonString);
            Log.w("parse error", e);
        }catch (JsonMappingException e) {
            Log.w("jsonString: " + jsonString, jsonString);
            Log.w("mapping error : " + e.getMessage(), "");
        } catch (IOException e) {
            Log.w("jsonString: " + jsonString, jsonString);
            Log.w("IO error", e);
        }

        return responseJson;
    }

    /**
     * @return the activity
     */
    public CheckActivity getActivity() {
        return activity;
    }

    /**
     * @param activity the activity to set
     */
    public void setActivity(CheckActivity activity) {
        // Must be set before execute: doInBackground uses it for the connectivity check and
        // onPostExecute for resources and toasts.
        this.activity = activity;
    }
}
