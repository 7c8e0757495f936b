/*
 * Shows an about screen. onCreate binds the views, attaches click handlers, writes the installed
 * version name and loads a bundled text asset into the update-log view. Each row handler is an
 * inner class that holds the outer activity. Back closes the screen, the agreement row resets a
 * stored consent flag and opens com.sd.sott.a, the group row copies a number to the clipboard, the
 * sponsor row opens settings_zanzui, and the website row fires a view intent for a web address.
 * The back arrow and the system back key both leave with the same flip transition.
 */
package com.sd.sott.settings;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.sott.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class settings_guanyin extends Activity {
    private ImageView ivBack;
    private TextView tvVersion, tvUpdateLog;
    private LinearLayout layoutUserAgreement, layoutJoinGroup, layoutSponsor, layoutWebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_guanyin);

        // initViews must run first, because the three later steps dereference the fields it fills
        // and would throw a NullPointerException if they were still null.
        initViews();
        setupClickListeners();
        setAppVersion();
        loadUpdateLog();
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        tvVersion = findViewById(R.id.tvVersion);
        tvUpdateLog = findViewById(R.id.tvUpdateLog);
        layoutUserAgreement = findViewById(R.id.layoutUserAgreement);
        layoutJoinGroup = findViewById(R.id.layoutJoinGroup);
        layoutSponsor = findViewById(R.id.layoutSponsor);
        layoutWebsite = findViewById(R.id.layoutWebsite);
    }

    private void setupClickListeners() {
        ivBack.setOnClickListener(new BackClickListener());
        layoutUserAgreement.setOnClickListener(new AgreementClickListener());
        // Only the three optional rows are null-checked, so a layout may omit them; ivBack and
        // layoutUserAgreement are used directly and must exist in the layout.
        if (layoutJoinGroup != null) {
            layoutJoinGroup.setOnClickListener(new QqGroupClickListener());
        }
        if (layoutSponsor != null) {
            layoutSponsor.setOnClickListener(new SponsorClickListener());
        }
        if (layoutWebsite != null) {
            layoutWebsite.setOnClickListener(new WebsiteClickListener());
        }
    }

    class BackClickListener implements View.OnClickListener {
        private final settings_guanyin activity = settings_guanyin.this;

        @Override
        public void onClick(View v) {
            activity.finish();
            // Called right after finish so the closing screen plays the flip animations instead of
            // the default ones.
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    class AgreementClickListener implements View.OnClickListener {
        private final settings_guanyin activity = settings_guanyin.this;

        @Override
        public void onClick(View v) {
            // 清除用户同意权限的状态
            SharedPreferences prefs = activity.getSharedPreferences("app_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Resets the consent flag in the private "app_prefs" file. apply writes to disk in the
            // background but updates the in-memory value at once, so the activity started below
            // already reads false.
            editor.putBoolean("permission_agreed", false);
            editor.apply();

            // 跳转到a.java
            Intent intent = new Intent(activity, com.sd.sott.a.class);
            // This activity is not finished, so it stays on the back stack under the one just
            // opened.
            activity.startActivity(intent);
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    class QqGroupClickListener implements View.OnClickListener {
        private final settings_guanyin activity = settings_guanyin.this;

        @Override
        public void onClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The same number appears again in the toast text, so a change to one must be made to
            // both.
            ClipData clip = ClipData.newPlainText("QQ群", "100000000");
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "QQ群号已复制: " + "100000000", Toast.LENGTH_LONG).show();
        }
    }

    class SponsorClickListener implements View.OnClickListener {
        private final settings_guanyin activity = settings_guanyin.this;

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, settings_zanzui.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    class WebsiteClickListener implements View.OnClickListener {
        private final settings_guanyin activity = settings_guanyin.this;

        @Override
        public void onClick(View v) {
            // If no installed app can handle the view intent, startActivity throws, and this catch
            // shows a short toast instead of crashing.
            try {
                // 创建Intent打开网页
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://official-site.example"));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开官网", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setAppVersion() {
        try {
            // Flag 0 asks for no extra package details. Any exception, such as the package not
            // being found, falls back to the fixed text "版本 1.0.0".
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本 " + versionName);
        } catch (Exception e) {
            e.printStackTrace();
            tvVersion.setText("版本 1.0.0");
        }
    }

    private void loadUpdateLog() {
        StringBuilder content = new StringBuilder();
        try {
            InputStream is = getAssets().open("genxin.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // readLine drops line terminators, so each line gets "\n" added back and the text ends
            // with a trailing newline. A file holding one blank line therefore gives "\n" and is
            // shown as it is; only a zero-byte file gets the placeholder.
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            is.close();
            
            if (content.length() > 0) {
                tvUpdateLog.setText(content.toString());
            } else {
                tvUpdateLog.setText("暂无更新日志");
            }
        } catch (IOException e) {
            e.printStackTrace();
            tvUpdateLog.setText("加载更新日志失败");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity, and the transition set just after it replaces the default
        // exit animation.
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
}
