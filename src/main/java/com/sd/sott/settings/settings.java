/*
 * Shows the ad switch from the ad_enabled preference, on when it is unset, and stores each change
 * of the switch. It also opens the two detail screens from their rows. Leaving by the back icon or
 * the back key, and opening a row, all use the same flip animation.
 */
package com.sd.sott.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.sd.sott.R;

public class settings extends Activity {
    private ImageView ivBack;
    private Switch swAd;
    private LinearLayout layoutGuanyin, layoutJexo;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);

        ivBack = findViewById(R.id.ivBack);
        swAd = findViewById(R.id.swAd);
        layoutGuanyin = findViewById(R.id.layoutGuanyin);
        layoutJexo = findViewById(R.id.layoutJexo);

        // main reads ad_enabled each time it loads, so a change here shows there on its next load.
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // The switch is set before its listener is attached below, so loading the stored value is
        // not written back as a change.
        swAd.setChecked(prefs.getBoolean("ad_enabled", true));

        ivBack.setOnClickListener(new BackClickListener());
        swAd.setOnCheckedChangeListener(new AdCheckedListener());
        // One listener class serves both rows, and each instance holds the activity class that its
        // row starts.
        layoutGuanyin.setOnClickListener(new OpenClickListener(settings_guanyin.class));
        layoutJexo.setOnClickListener(new OpenClickListener(settings_jexo.class));
    }

    class BackClickListener implements View.OnClickListener {
        private final settings activity = settings.this;

        @Override
        public void onClick(View v) {
            // finish comes first, then overridePendingTransition replaces the default exit
            // animation for this close.
            activity.finish();
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    class AdCheckedListener implements CompoundButton.OnCheckedChangeListener {
        private final settings activity = settings.this;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // apply changes the in-memory preferences at once and writes them to disk in the
            // background, so the value may not be on disk when this returns.
            activity.prefs.edit().putBoolean("ad_enabled", isChecked).apply();
        }
    }

    class OpenClickListener implements View.OnClickListener {
        private final settings activity = settings.this;
        private final Class target;

        OpenClickListener(Class target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            activity.startActivity(new Intent(activity, target));
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    /**
     * The back key gets the same flip animation as the back icon's listener.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
}
