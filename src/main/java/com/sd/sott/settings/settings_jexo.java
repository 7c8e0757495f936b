/*
 * Shows a page whose body is the full text of the asset jexo.txt, read as UTF-8 once in onCreate.
 * The back arrow closes the page with the flip transition.
 */
package com.sd.sott.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sott.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class settings_jexo extends Activity {
    private TextView tvTitle, tvContent;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_jexo);

        ivBack = findViewById(R.id.ivBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);

        ivBack.setOnClickListener(new BackClickListener());
        loadContentFromAssets();
    }

    class BackClickListener implements View.OnClickListener {
        private final settings_jexo activity = settings_jexo.this;

        @Override
        public void onClick(View v) {
            activity.finish();
            // Must follow finish so the exit plays the flip animations.
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    private void loadContentFromAssets() {
        StringBuilder content = new StringBuilder();
        try {
            InputStream is = getAssets().open("jexo.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            
            // Lines are joined with "\n" because readLine removes terminators. An empty asset
            // yields an empty string, so the view is left blank.
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            
            reader.close();
            is.close();
            
            tvContent.setText(content.toString());
        } catch (IOException e) {
            e.printStackTrace();
            tvContent.setText("加载失败，请重试");
        }
    }
}
