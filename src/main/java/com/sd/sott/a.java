/*
 * Lets the user reach main only after consenting once: onCreate reads the permission_agreed flag
 * from app_prefs and, when it is set, opens main at once. Otherwise it shows a dialog that cannot
 * be cancelled. Its agree button stores the flag and opens main, and its disagree button only
 * closes this screen.
 */
package com.sd.sott;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

/**
 * The launcher: asks for the user's consent to the agreement once, then opens main.
 */
public class a extends Activity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Returning here keeps the agreement dialog from being built when consent is already
        // stored.
        if (prefs.getBoolean("permission_agreed", false)) {
            openMain();
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("用户协议与权限说明")
            .setMessage(R.string.agreement)
            .setPositiveButton("同意", new AgreeClickListener())
            .setNegativeButton("不同意", new DisagreeClickListener())
            .setCancelable(false)
            .show();
    }

    private void openMain() {
        startActivity(new Intent(this, main.class));
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        // Finishing after starting main takes this screen off the back stack, so back from main
        // does not return to it.
        finish();
    }

    class AgreeClickListener implements DialogInterface.OnClickListener {
        private final a activity = a.this;

        public void onClick(DialogInterface dialog, int which) {
            // The flag is written before main opens. Disagreeing writes nothing, so the next start
            // asks again.
            activity.prefs.edit().putBoolean("permission_agreed", true).apply();
            activity.openMain();
        }
    }

    class DisagreeClickListener implements DialogInterface.OnClickListener {
        private final a activity = a.this;

        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
}
