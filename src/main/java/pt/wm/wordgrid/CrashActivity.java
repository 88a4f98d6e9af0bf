/*
 * Shows a localized error screen after a crash, with a single close button. Tapping the button
 * plays the click sound and restarts the app at SplashActivity through CustomActivityOnCrash.
 */
package pt.wm.wordgrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.utils.MediaUtils;

public class CrashActivity extends Activity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_crash);

        findViewById(R.id.mainButtonContainerLinearLayout).setOnClickListener(this);

        ((TextView) findViewById(R.id.crashErrorTextView)).setText(App.getLocalizedString(R.string.errorGeneral));
        ((TextView) findViewById(R.id.popupButtonTextView)).setText(App.getLocalizedString(R.string.close));
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.mainButtonContainerLinearLayout:
                MediaUtils.playClick();
                // Passes the library's current config along with the SplashActivity intent for the
                // restart.
                CustomActivityOnCrash.restartApplicationWithIntent(this, new Intent(this, SplashActivity.class), CustomActivityOnCrash.getConfig());
                break;
        }
    }
}
