/*
 * Shows the sponsor page from its layout. Only the back arrow is given a click handler, and both
 * the arrow and the system back key close the page with the flip transition.
 */
package com.sd.sott.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sott.R;

public class settings_zanzui extends Activity {
    private ImageView ivBack;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_zanzui);

        initViews();
        setupClickListeners();
    }

    /**
     * Looks up the views from the layout; only ivBack is later given behaviour.
     */
    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        ImageView ivWechat = findViewById(R.id.ivWechat);
        ImageView ivAlipay = findViewById(R.id.ivAlipay);
    }

    private void setupClickListeners() {
        // The arrow's handler finishes the activity and then sets the flip transition.
        ivBack.setOnClickListener(new BackClickListener());
    }

    class BackClickListener implements View.OnClickListener {
        private final settings_zanzui activity = settings_zanzui.this;

        @Override
        public void onClick(View v) {
            activity.finish();
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the transition set afterwards replaces the default
        // exit animation.
        super.onBackPressed();
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
}
