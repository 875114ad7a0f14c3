package me.empirical.ios.activationlock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's one screen. Its layout holds MainFragment, which does the work.
 */
public class CheckActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
    }
}
