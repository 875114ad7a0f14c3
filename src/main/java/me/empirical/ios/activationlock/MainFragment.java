/*
 * Builds the check form and starts the loaders that do the network work. A CaptchaLoader starts
 * when the view is made and on each press of the renew button. A ResultLoader starts on the check
 * button. Each loader is given the activity and this fragment and writes its results back through
 * the public fields. This class never writes captchaId: it is filled after a captcha loads, and a
 * check sends it back so the typed code is matched to that image.
 */
package me.empirical.ios.activationlock;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.empirical.ios.activationlock.utils.CaptchaLoader;
import me.empirical.ios.activationlock.utils.ResultLoader;

/**
 * Holds the serial and captcha fields. The loaders update these views directly, so they are
 * public. A captcha is fetched when the view is made and on the renew button.
 */
public class MainFragment extends Fragment {

    public ProgressBar progressBarCaptcha;
    public ImageButton renewImageButton;
    public ImageView captchaCodeImageView;
    public EditText captchaCode;
    public EditText serialNumber;
    public TextInputLayout captchaInputLayout;
    public TextInputLayout serialNumberInputLayout;
    /**
     * Null until a captcha has loaded, so a check made before that sends a null id.
     */
    public String captchaId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        progressBarCaptcha = view.findViewById(R.id.progressBarCaptcha);
        renewImageButton = view.findViewById(R.id.renewImageButton);
        captchaCodeImageView = view.findViewById(R.id.captchaCodeImageView);
        captchaCode = view.findViewById(R.id.captchaCode);
        serialNumber = view.findViewById(R.id.serialNumber);
        captchaInputLayout = view.findViewById(R.id.captchaInputLayout);
        serialNumberInputLayout = view.findViewById(R.id.serialNumberInputLayout);

        renewImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
        view.findViewById(R.id.checkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultLoader resultLoader = new ResultLoader();
                resultLoader.setActivity((CheckActivity) getActivity());
                resultLoader.setMainFragment(MainFragment.this);
                // The argument order is captcha id, typed code, then serial, and the text is read
                // at click time, not when the view is made.
                resultLoader.execute(captchaId, captchaCode.getText().toString(), serialNumber.getText().toString());
            }
        });
        // The listeners are set first, so the buttons work while this first captcha is still
        // loading.
        loadCaptcha();
        return view;
    }

    /**
     * A new loader is made on each call, since an AsyncTask instance can be executed only once.
     */
    private void loadCaptcha() {
        CaptchaLoader captchaLoader = new CaptchaLoader();
        captchaLoader.setActivity((CheckActivity) getActivity());
        captchaLoader.setMainFragment(this);
        captchaLoader.execute();
    }
}
