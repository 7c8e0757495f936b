/*
 * Shows one promotional screen built from the Intent extras "image_url", "text" and "link". Each
 * of the three parts is filled in only when its extra is present and non-empty. The image is
 * downloaded off the UI thread. Once the view has been laid out, its height is set from the
 * bitmap's aspect ratio, so the image fills the width without a fixed height. Both the back icon
 * and the system back key play the same exit animation.
 */
package com.sd.sott;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class main_png extends Activity {
    
    private ImageView ivBack;
    private ImageView ivAdImage;
    private TextView tvTitle;
    private TextView tvAdText;
    private Button btnAdLink;
    
    private String imageUrl;
    private String adText;
    private String adLink;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_png);
        
        initViews();
        
        // 获取传递过来的数据
        imageUrl = getIntent().getStringExtra("image_url");
        adText = getIntent().getStringExtra("text");
        adLink = getIntent().getStringExtra("link");
        
        // 加载图片
        if(imageUrl != null && !imageUrl.isEmpty()) {
            new LoadImageTask(ivAdImage).execute(imageUrl);
        }
        
        // 设置文字
        if(adText != null && !adText.isEmpty()) {
            tvAdText.setText(adText);
            tvAdText.setVisibility(View.VISIBLE);
        }
        
        // 设置链接
        if(adLink != null && !adLink.isEmpty()) {
            btnAdLink.setVisibility(View.VISIBLE);
            // The listener is attached only when a link exists, so adLink is non-null whenever the
            // click handler runs.
            btnAdLink.setOnClickListener(new AdLinkClickListener());
        }
        
        ivBack.setOnClickListener(new BackClickListener());
    }
    
    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivAdImage = (ImageView) findViewById(R.id.ivAdImage);
        tvAdText = (TextView) findViewById(R.id.tvAdText);
        btnAdLink = (Button) findViewById(R.id.btnAdLink);
    }
    
    /**
     * Matches the animation used by the back icon, so both ways of leaving look the same.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
    }
    
    class BackClickListener implements View.OnClickListener {
        private final main_png activity = main_png.this;
        
        public void onClick(View v) {
            activity.finish();
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }
    
    class AdLinkClickListener implements View.OnClickListener {
        private final main_png activity = main_png.this;
        
        /**
         * ACTION_VIEW lets the system pick a handler for the URI. If nothing can open it, such as
         * an unknown scheme, startActivity throws, and a toast is shown instead.
         */
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.adLink));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        
        public LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }
        
        /**
         * Returns null on any network or decode failure. onPostExecute then skips both the bitmap
         * and the resize.
         */
        protected Bitmap doInBackground(String... params) {
            String urlString = params[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                
                InputStream inputStream = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
                
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
                
                // 根据图片实际尺寸调整ImageView
                int imgWidth = bitmap.getWidth();
                int imgHeight = bitmap.getHeight();
                // The height-to-width ratio of the image. For example, an 800x400 bitmap gives
                // 0.5, and if the view is 1080 pixels wide, the resize step sets its height to
                // 540.
                float ratio = (float) imgHeight / imgWidth;
                
                // 等ImageView布局出宽度后再调整高度
                imageView.post(new ResizeRunnable(ratio));
            }
        }
        
        /**
         * Posted to the view's queue so that it runs after layout, when getWidth reflects the real
         * width rather than 0.
         */
        class ResizeRunnable implements Runnable {
            private final float ratio;
            
            ResizeRunnable(float ratio) {
                this.ratio = ratio;
            }
            
            public void run() {
                // 计算实际显示高度（根据ImageView宽度）
                int displayHeight = (int)(imageView.getWidth() * ratio);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Only the height is replaced, and the cast truncates any fraction. The width
                // keeps whatever the layout gave it.
                params.height = displayHeight;
                imageView.setLayoutParams(params);
            }
        }
    }
}
