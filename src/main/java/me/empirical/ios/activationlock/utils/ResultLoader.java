/*
 * Submits a serial number with a captcha id and the typed captcha answer, then reports the
 * activation lock state. onPreExecute shows a modal progress dialog. doInBackground waits, posts
 * the request as JSON, and parses a 200 reply into a ResultJson, turning failure into null.
 * onPostExecute maps the reply's status field to a captcha-error dialog, a serial-number-error
 * dialog, a result dialog with device name, serial and formatted server time, or a failure toast.
 * A static counter of consecutive bad replies changes the toast after five failures in a row.
 */
package me.empirical.ios.activationlock.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.empirical.android.amazon.librarypromoconten.amazon.NetUtils;
import me.empirical.ios.activationlock.CheckActivity;
import me.empirical.ios.activationlock.MainFragment;
import me.empirical.ios.activationlock.R;
import me.empirical.ios.activationlock.json.CaptchaContext;
import me.empirical.ios.activationlock.json.RequestJson;
import me.empirical.ios.activationlock.json.ResultJson;

public class ResultLoader extends AsyncTask<Object, Void, ResultJson> {

	private CheckActivity activity;
	private MainFragment mainFragment;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, but only when the activity is still
     * alive.
     */
    private ProgressDialog progressDialog;

	private static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/600.2.5 (KHTML, like Gecko) Version/8.0.2 Safari/600.2.5";

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Static blocks run in textual order, so the time zone of timeFormat is set before dateFormat
     * is built. Locale and time zone are captured once, when the class loads.
     */
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
    static {timeFormat.setTimeZone(TimeZone.getDefault());}
    private static final DateFormat dateFormat = prepDateFormat(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()));
    static {dateFormat.setTimeZone(TimeZone.getDefault());}

    /**
     * Separate from CaptchaLoader's counter of the same name; each class counts only its own
     * failures.
     */
    private static int countBadTimeResponse = 0;

	/**
	 * Must be set before execute, since onPreExecute uses it at once.
	 */
	public void setMainFragment(MainFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	@Override
	protected void onPreExecute() {
		// Indeterminate, with an empty title; it is shown before the fixed delay in doInBackground
		// starts.
		this.progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.descriprionLoading), true);
		// None of the code here makes the captcha image visible again. Only the renew button comes
		// back, so a new captcha must be loaded before another check.
		mainFragment.progressBarCaptcha.setVisibility(View.INVISIBLE);
		mainFragment.renewImageButton.setVisibility(View.INVISIBLE);
		mainFragment.captchaCodeImageView.setVisibility(View.GONE);
		super.onPreExecute();
	}

	@Override
	protected ResultJson doInBackground(Object... args) {
		// Arguments must be three Strings in this order: captcha id, captcha answer, serial
		// number. Fewer arguments or other types throw here.
		String captchaId = (String) args[0];
		String captchaCode = (String) args[1];
		String serialNumber = (String) args[2];

        try {
            Log.d("checkInetConnection", "sleep!");
            // A fixed five-second pause on the worker thread comes before any network work. If
            // interrupted, the pause ends early and the request still goes out.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log.w("checkInetConnection", e.getMessage());
        }


        // The request body is built before the connectivity check, so it exists even when no
        // request is sent.
        RequestJson recJson = new RequestJson();
        recJson.setDeviceId(serialNumber);
        recJson.setCaptchaCode(captchaCode);
        CaptchaContext capContext = new CaptchaContext();
        capContext.setId(captchaId);
        recJson.setCaptchaContext(capContext);

        ResultJson result = null;
        if (NetUtils.checkInetConnection(activity)) {
            Log.d("doInBackground", "if runned!");
            // Uses the same host property and default as CaptchaLoader.
            String urlToGetData = System.getProperty("activationlock.server", "https://fmipalcweb.icloud.com") + "/fmipalcservice/client/checkActivationLock";
            HttpURLConnection conn = null;
            try {
                String requestBody = this.prepareRequest(recJson);
                // The length counts UTF-8 bytes, not characters; a serial containing "é" adds two
                // bytes for one character.
                byte[] postData = requestBody.getBytes( Charset.forName( "UTF-8" ));
                int postDataLength = postData.length;

                URL url = new URL(urlToGetData);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Redirects are not followed, so a 3xx reply is not 200 and yields null.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("User-Agent", USER_AGENT);

                conn.setRequestProperty( "Origin", "https://www.icloud.com" );
                conn.setRequestProperty( "Referer", "https://www.icloud.com/activationlock/" );
                conn.setRequestProperty( "Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and reads the reply.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                wr.close();

                int responseCode = conn.getResponseCode();
                // Only a 200 reply is parsed. The "403" and "400" checks in onPostExecute read the
                // statusCode field inside that JSON body, not the HTTP status.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String dataString = getJsonFromInputStream(conn);
                    result = prepareResultJson(dataString);
                } else {
                    result = null;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        } else {
            final Resources res = activity.getResources();
            final String errorMessage = res.getString(R.string.internet_required);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
            result = null;
        }
        return result;
	}

    /**
     * Serializes with the shared mapper, using RequestJson's own property mapping.
     */
    private String prepareRequest(RequestJson requestJson) throws IOException {
        StringWriter writer = new StringWriter();
        mapper.writeValue(writer, requestJson);
        return writer.toString();
    }

    /**
     * Joins the lines with a newline after each one and closes the reader even on failure;
     * decoding uses the platform default charset.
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

	@SuppressWarnings("deprecation")
    @Override
	protected void onPostExecute(ResultJson result) {
        boolean isDestroyed;

        boolean success;

        // isDestroyed exists only from API 17; on older versions isFinishing stands in for it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = activity.isDestroyed();
        } else {
            isDestroyed = activity.isFinishing();
        }

        // When the activity is gone nothing is touched: the dialog is not dismissed, the counter
        // does not change, and super is not called.
        if (!isDestroyed) {
            dismissProgressDialog();
            Resources res = activity.getResources();
            if (result == null) {
                success = false;
            } else {
                success = true;
            }

            // The 403 and 400 branches return early, so they leave the failure counter unchanged
            // and skip super.onPostExecute.
            if (result != null && result.getStatusCode() != null && result.getStatusCode().equals("403")) {
                showMessageWrongCaptchaCode();
                return;
            }

            if (result != null && result.getStatusCode() != null && result.getStatusCode().equals("400")) {
                showMessageWrongDeviceId();
                return;
            }

            // All five fields are required; a reply with no server time, for instance, counts as a
            // failure like a null reply.
            if (success && (result.getLocked() != null) && (result.getStatusCode() != null)
                    && result.getDeviceId() != null && result.getServerTimeAsEpoch() != null) {
                countBadTimeResponse = 0;
            } else {
                countBadTimeResponse++;
                success = false;
            }

            if (success) {
                String serialNumberMessage = activity.getResources().getString(R.string.serialNumberMessage);
                String message = "";
                String title = activity.getResources().getString(R.string.activationTitle);
                // Already checked non-null above, so unboxing here cannot throw.
                if (result.getLocked()) {
                    title += " ON";
                } else {
                    title += " OFF";
                }

                // Falls back to a generic name when the reply has no display name.
                String deviceDisplayName = res.getString(R.string.deviceNormName);
                if (result.getDeviceDisplayName() != null) {
                    deviceDisplayName = result.getDeviceDisplayName();
                }

                Long time = result.getServerTimeAsEpoch();
                String dateToUser = formatDateToString(new Date(time));
                // Three lines: device name, the serial label followed by the device id, then the
                // time and date from formatDateToString.
                message += deviceDisplayName + "\n"
                        + serialNumberMessage + " " + result.getDeviceId() + "\n"
                        + dateToUser;

                // An empty listener is enough, because the button click dismisses the dialog; with
                // setCancelable(false), it is the only way to close it.
                DialogInterface.OnClickListener positoveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.okButton, positoveButtonListener);
                builder.setCancelable(false);
                builder.show();
                mainFragment.renewImageButton.setVisibility(View.VISIBLE);
                mainFragment.captchaCode.setText("");
            } else {
                mainFragment.renewImageButton.setVisibility(View.VISIBLE);
                String errorMessage = res.getString(R.string.click_renew_button);
                // Same threshold as CaptchaLoader: the fifth failure in a row shows
                // contact_developer and resets the count to 0.
                if (countBadTimeResponse >= 5) {
                    errorMessage = res.getString(R.string.contact_developer);
                    countBadTimeResponse = 0;
                }
                mainFragment.captchaCode.setText("");
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
	}

    /**
     * Returns null after logging on any parse, mapping or IO error; doInBackground passes that
     * null on as a failure.
     */
    public static ResultJson prepareResultJson(String jsonString) {
        ResultJson resultJson = null;
        try {
            resultJson = mapper.readValue(jsonString, ResultJson.class);
        } catch (JsonParseException e) {
            Log.w("jsonString: " + jsonString, jsonString);
            Log.w("parse error", e);
        }catch (JsonMappingException e) {
            Log.w("jsonString: " + jsonString, jsonString);
            Log.w("mapping error : " + e.getMessage(), "");
        } catch (IOException e) {
            Log.w("jsonString: " + jsonString, jsonString);
            Log.w("IO error", e);
        }

        return resultJson;
    }

    /**
     * Returns "" for null or for epoch 0; otherwise it returns the medium time, a space, then the
     * short date with a four-digit year.
     */
    public static String formatDateToString(Date date) {
        if (date == null) return "";
        if (date.getTime() == 0) return "";
        String formatedTime = timeFormat.format(date);
        String formatedDate = dateFormat.format(date);
        return formatedTime + " " + formatedDate;
    }

    /**
     * Widens every run of y to yyyy, so "M/d/yy" becomes "M/d/yyyy" and a single "y" also becomes
     * "yyyy". Formats that are not SimpleDateFormat come back unchanged.
     */
    private static DateFormat prepDateFormat(DateFormat f){
        if ( f instanceof SimpleDateFormat) {
            final SimpleDateFormat sdf = (SimpleDateFormat) f;
            final String pattern = sdf.toPattern().replaceAll("y+", "yyyy");
            sdf.applyPattern(pattern);
            f = sdf;
        }
        return f;
    }

    /**
     * Puts the error on the captcha input layout and clears the typed code.
     */
    private void showMessageWrongCaptchaCode() {
        mainFragment.renewImageButton.setVisibility(View.VISIBLE);
        mainFragment.captchaCode.setText("");
        mainFragment.captchaInputLayout.setError(activity.getResources().getString(R.string.wrongCodeEditText));
        String message = activity.getResources().getString(R.string.badCaptchaMessage);

        DialogInterface.OnClickListener positoveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okButton, positoveButtonListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Puts the error on the serial number input layout; the typed captcha code is also cleared.
     */
    private void showMessageWrongDeviceId() {
        mainFragment.renewImageButton.setVisibility(View.VISIBLE);
        mainFragment.captchaCode.setText("");
        mainFragment.serialNumberInputLayout.setError(activity.getResources().getString(R.string.wrongSerialEditText));
        String message = activity.getResources().getString(R.string.badNumberMessage);

        DialogInterface.OnClickListener positoveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okButton, positoveButtonListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The null check covers the case where onPreExecute never ran; isShowing avoids dismissing a
     * dialog that is already closed.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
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
		// Must be set before execute: onPreExecute, the connectivity check and every dialog and
		// toast use it.
		this.activity = activity;
	}
}
