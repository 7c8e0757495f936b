/*
 * Shows the details of one app package from Intent extras, with a screenshot slider and one action
 * button. onCreate copies every extra into appInfo and collects screenshot URLs from keys of the
 * form "png" plus a number. It then asks PackageManager whether the package is installed and
 * compares the installed version with the offered one. checkAppInstalled must run before
 * displayAppInfo and updateButtonState, because both read isInstalled and compareResult. The
 * button's label is the only state DownloadClickListener uses to choose between launching the
 * installed app and handing the download URL to apk_xazi.
 */
package com.sd.sott.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sd.sott.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class apk extends Activity {

    /**
     * Every extra is stored as Bundle.getString returns it, so extras that are not strings end up
     * as null values here.
     */
    private HashMap<String, String> appInfo = new HashMap<String, String>();
    /**
     * Screenshot URLs in keySet iteration order, not sorted by the number in the key. The slider
     * children and the indicator count are built from this list.
     */
    private ArrayList<String> pngList = new ArrayList<String>();
    private ImageView ivBack;
    private TextView tvAppName2;
    private TextView tvPackage;
    private TextView tvVersion;     
    private TextView tvSize;        
    private TextView tvUploader;
    private TextView tvDevice;
    private TextView tvApi;
    private TextView tvDesc;
    private TextView tvExtra;
    private ImageView ivIcon;
    private Button btnDownload;

    private ViewFlipper viewFlipper;
    private TextView tvIndicator;
    private TextView btnPrev;
    private TextView btnNext;
    private Timer slideTimer;

    private LinearLayout extraLayout;

    private ScrollView scrollView;
    
    private String appPackageName;
    private String appVersion;
    private boolean isInstalled = false;
    private String installedVersion;
    /**
     * Holds -1 if the installed version is older than the offered one, 1 if it is newer, and 0 if
     * they are equal or could not be compared. It is only set when the package is found.
     */
    private int compareResult = 0; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.apk);

        initViews();

        setupClickListeners();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                String value = extras.getString(key);
                appInfo.put(key, value);

                // For example, "png2" and "png10" pass, "pngA" fails parseInt and is skipped, and
                // a bare "png" is excluded by the length check. Entries with an empty value are
                // also dropped.
                if (key.startsWith("png") && key.length() > 3) {
                    String numStr = key.substring(3);
                    try {
                        Integer.parseInt(numStr);
                        if (value != null && value.length() > 0) {
                            pngList.add(value);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // These use "" as the default, not the display placeholder, so a missing package id makes
        // checkAppInstalled report not installed.
        appPackageName = getValue("apkid", "");
        appVersion = getValue("apkbuild", "");

        checkAppInstalled();

        displayAppInfo();

        // The slider widgets are made visible only when at least one screenshot exists.
        // Auto-advance starts here, but startAutoSlide itself does nothing unless there are two or
        // more images.
        if (pngList.size() > 0 && viewFlipper != null) {
            setupImageSlider();

            viewFlipper.setVisibility(View.VISIBLE);
            if (tvIndicator != null) tvIndicator.setVisibility(View.VISIBLE);
            if (btnPrev != null) btnPrev.setVisibility(View.VISIBLE);
            if (btnNext != null) btnNext.setVisibility(View.VISIBLE);

            updateIndicator();

            startAutoSlide();
        }

        updateButtonState();

        // Set last so the listener reads the label that updateButtonState has just applied.
        btnDownload.setOnClickListener(new DownloadClickListener());
    }
    
    private void checkAppInstalled() {
        // Also rejects the placeholder that displayAppInfo shows for a missing package id.
        if (appPackageName == null || appPackageName.isEmpty() || appPackageName.equals("未知")) {
            isInstalled = false;
            return;
        }
        
        try {
            PackageManager pm = getPackageManager();
            // Throws NameNotFoundException when the package is not installed. In that case
            // installedVersion and compareResult keep their previous values.
            PackageInfo packageInfo = pm.getPackageInfo(appPackageName, 0);
            isInstalled = true;
            installedVersion = packageInfo.versionName;
            
            compareResult = compareVersion(installedVersion, appVersion);
            
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
    }

    /**
     * Compares dotted numeric versions part by part and pads the shorter one with zeros. For
     * example, "1.2" vs "1.10" compares 2 with 10 and returns -1, and "1.0" vs "1" returns 0. Any
     * non-numeric part such as "1.0-beta" makes parseInt throw, which returns 0, so the versions
     * count as equal.
     */
    private int compareVersion(String installedVer, String latestVer) {
        if (installedVer == null || latestVer == null) return 0;
        
        try {
            
            String[] installedParts = installedVer.split("\\.");
            String[] latestParts = latestVer.split("\\.");
            
            int maxLength = Math.max(installedParts.length, latestParts.length);
            
            for (int i = 0; i < maxLength; i++) {
                int installedPart = 0;
                if (i < installedParts.length) {
                    installedPart = Integer.parseInt(installedParts[i]);
                }
                
                int latestPart = 0;
                if (i < latestParts.length) {
                    latestPart = Integer.parseInt(latestParts[i]);
                }
                
                if (installedPart < latestPart) {
                    return -1;
                } else if (installedPart > latestPart) {
                    return 1;
                }
            }
            
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An installed copy that is newer than the offered version also gets the open label, so only
     * an older copy offers an update.
     */
    private void updateButtonState() {
        if (!isInstalled) {
            btnDownload.setText("下载");
        } else {
            if (compareResult == 0) {
                btnDownload.setText("打开");
            } else if (compareResult < 0) {
                btnDownload.setText("更新");
            } else {
                btnDownload.setText("打开");
            }
        }
    }
    
    class DownloadClickListener implements View.OnClickListener {
        private final apk activity = apk.this;
        
        /**
         * The choice depends on the exact label text, so these strings must match the ones set in
         * updateButtonState. Both the update label and any other label start a download.
         */
        public void onClick(View v) {
            String buttonText = activity.btnDownload.getText().toString();
            
            if (buttonText.equals("打开")) {
                activity.openInstalledApp();
            } else if (buttonText.equals("更新")) {
                activity.startDownload();
            } else {
                activity.startDownload();
            }
        }
    }
    
    private void openInstalledApp() {
        if (appPackageName != null && !appPackageName.isEmpty()) {
            try {
                PackageManager pm = getPackageManager();
                // This returns null when the package has no launcher activity, and that case shows
                // a toast instead of throwing.
                Intent intent = pm.getLaunchIntentForPackage(appPackageName);
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "无法启动应用", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "无法获取包名", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void startDownload() {
        // The download URL is read from the "https" extra and the display name from "text".
        // appName may be null, and it is passed on as is.
        String downloadUrl = appInfo.get("https");
        String appName = appInfo.get("text");
        
        if (downloadUrl != null && downloadUrl.length() > 0) {
            Intent intent = new Intent(this, apk_xazi.class);
            intent.putExtra("download_url", downloadUrl);
            intent.putExtra("app_name", appName);
            startActivity(intent);
            // The same enter and exit animations are used by the back button and the flipper.
            overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        } else {
            Toast.makeText(this, "下载链接不存在", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Views that are null-checked elsewhere (the flipper, its indicator and arrows, the extra
     * layout's siblings) may be missing from the layout. ivBack and btnDownload are used without
     * checks.
     */
    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvAppName2 = (TextView) findViewById(R.id.tvAppName2);
        tvPackage = (TextView) findViewById(R.id.tvPackage);
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvSize = (TextView) findViewById(R.id.tvSize);
        tvUploader = (TextView) findViewById(R.id.tvUploader);
        tvDevice = (TextView) findViewById(R.id.tvDevice);
        tvApi = (TextView) findViewById(R.id.tvApi);
        tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvExtra = (TextView) findViewById(R.id.tvExtra);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        btnDownload = (Button) findViewById(R.id.btnDownload);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        btnPrev = (TextView) findViewById(R.id.btnPrev);
        btnNext = (TextView) findViewById(R.id.btnNext);
        extraLayout = (LinearLayout) findViewById(R.id.extraLayout);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        if (viewFlipper != null) {
            viewFlipper.setInAnimation(this, R.drawable.flip_in);
            viewFlipper.setOutAnimation(this, R.drawable.flip_out);
        }
    }

    private void setupClickListeners() {
        ivBack.setOnClickListener(new BackClickListener());
        
        if (btnPrev != null) {
            btnPrev.setOnClickListener(new PrevClickListener());
        }
        
        if (btnNext != null) {
            btnNext.setOnClickListener(new NextClickListener());
        }
    }

    class BackClickListener implements View.OnClickListener {
        private final apk activity = apk.this;
        
        public void onClick(View v) {
            activity.finish();
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }

    class PrevClickListener implements View.OnClickListener {
        private final apk activity = apk.this;
        
        public void onClick(View v) {
            activity.showPreviousImage();
        }
    }

    class NextClickListener implements View.OnClickListener {
        private final apk activity = apk.this;
        
        public void onClick(View v) {
            activity.showNextImage();
        }
    }

    private void showNextImage() {
        // With a single image there is nothing to flip, so the call is ignored. resetTimer
        // restarts the 4-second countdown so a manual flip is not followed at once by an automatic
        // one.
        if (viewFlipper != null && pngList.size() > 1) {
            viewFlipper.showNext();
            updateIndicator();
            resetTimer();
        }
    }

    private void showPreviousImage() {
        if (viewFlipper != null && pngList.size() > 1) {
            viewFlipper.showPrevious();
            updateIndicator();
            resetTimer();
        }
    }

    private void updateIndicator() {
        if (viewFlipper != null && tvIndicator != null) {
            // getDisplayedChild is zero-based, so with three images the first one shows "1/3".
            int currentIndex = viewFlipper.getDisplayedChild() + 1;
            int totalCount = pngList.size();
            tvIndicator.setText(String.valueOf(currentIndex) + "/" + totalCount);
        }
    }

    private void resetTimer() {
        if (slideTimer != null) {
            // A cancelled Timer cannot be reused, which is why startAutoSlide creates a new one.
            slideTimer.cancel();
            slideTimer = null;
        }
        startAutoSlide();
    }

    private void startAutoSlide() {
        // Cancels any running timer before creating a new one, so only one auto-slide schedule is
        // active. The first flip comes after 4000 ms and then every 4000 ms.
        if (viewFlipper != null && pngList.size() > 1) {
            if (slideTimer != null) {
                slideTimer.cancel();
            }
            slideTimer = new Timer();
            slideTimer.schedule(new SlideTimerTask(), 4000, 4000);
        }
    }

    class SlideTimerTask extends TimerTask {
        private final apk activity = apk.this;
        
        /**
         * TimerTask runs on the Timer's own background thread, so the flip is posted to the UI
         * thread, where views may be changed.
         */
        public void run() {

            activity.runOnUiThread(new SlideUpdateRunnable());
        }
        
        class SlideUpdateRunnable implements Runnable {
            public void run() {
                // The checks are repeated because this runs later, after the state may have
                // changed.
                if (viewFlipper != null && pngList.size() > 1) {
                    viewFlipper.showNext();
                    updateIndicator();
                }
            }
        }
    }

    /**
     * Children are added in pngList order, so the displayed-child index matches the list position
     * used by the indicator. Each image stays blank until its asynchronous download finishes.
     */
    private void setupImageSlider() {
        if (viewFlipper == null) return;

        viewFlipper.removeAllViews();

        for (int i = 0; i < pngList.size(); i++) {
            String imageUrl = pngList.get(i);

            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            imageView.setOnClickListener(new ImageClickListener(imageUrl));

            new LoadImageTask(imageView).execute(pngList.get(i));

            viewFlipper.addView(imageView);
        }
    }

    class ImageClickListener implements View.OnClickListener {
        private final apk activity = apk.this;
        private final String imageUrl;
        
        ImageClickListener(String imageUrl) {
            this.imageUrl = imageUrl;
        }
        
        public void onClick(View v) {
            activity.showImageDialog(imageUrl);
        }
    }

    /**
     * Opens a dialog that loads the full-size image on its own, so it downloads again instead of
     * reusing the slider's bitmap.
     */
    private void showImageDialog(String imageUrl) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        View dialogView = getLayoutInflater().inflate(R.layout.apk_png, null);
        ImageView ivFullImage = (ImageView) dialogView.findViewById(R.id.ivFullImage);

        new LoadImageTask(ivFullImage).execute(imageUrl);

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        // The transparent window background lets the layout's own background show around the
        // image.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ivFullImage.setOnClickListener(new DismissImageClickListener(dialog));

        // Tapping either the image or the area around it closes the dialog.
        dialogView.setOnClickListener(new DismissDialogClickListener(dialog));

        dialog.show();
    }

    class DismissImageClickListener implements View.OnClickListener {
        private final AlertDialog dialog;
        
        DismissImageClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    class DismissDialogClickListener implements View.OnClickListener {
        private final AlertDialog dialog;
        
        DismissDialogClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * Fills every field through getValue, so blank or "null" extras show a placeholder instead.
     */
    private void displayAppInfo() {

        String appName = getValue("text", "未知应用");
        tvAppName2.setText(appName);

        String pkgName = getValue("apkid", "未知");
        tvPackage.setText("包名: " + pkgName);

        String apkVersion = getValue("apkbuild", "未知");
        
        // The installed version is shown only when the two versions differ. Because compareResult
        // is also 0 when they cannot be parsed, unparseable versions hide it.
        if (isInstalled && compareResult != 0) {
            tvVersion.setText("版本: " + apkVersion + " (已安装: " + installedVersion + ")");
        } else {
            tvVersion.setText("版本: " + apkVersion);
        }
        
        String size = getValue("daxou", "未知");
        tvSize.setText("大小: " + size);

        String uploader = getValue("zuozei", "未知");
        tvUploader.setText("上传者: " + uploader);

        String buildInfo = getValue("build", "通用");
        if (buildInfo.isEmpty() || buildInfo.equals("通用")) {
            tvDevice.setText("支持设备: 通用");
        } else {
            tvDevice.setText("支持设备: " + buildInfo);
        }

        String apiInfo = getValue("api", "未知");
        tvApi.setText("最低支持: " + apiInfo);
        
        String desc = getValue("jexo_text", "");
        if (!desc.isEmpty()) {
            tvDesc.setText(desc);
        } else {
            tvDesc.setText("暂无简介");
        }

        String extra = getValue("extra", "");
        if (!extra.isEmpty()) {
            tvExtra.setText(extra);
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.GONE);
        }

        // Without an icon URL, the launcher icon resource is shown.
        if (appInfo.containsKey("ic") && appInfo.get("ic") != null && appInfo.get("ic").length() > 0) {
            LoadImageTask task = new LoadImageTask(ivIcon);
            task.execute(appInfo.get("ic"));
        } else {

            ivIcon.setImageResource(R.drawable.ic_launcher);
        }
    }

    /**
     * Returns the trimmed value, or the default when the key is absent, the value is null, blank,
     * or the literal text "null". For example, " null " trims to "null" and yields the default.
     */
    private String getValue(String key, String defaultValue) {
        if (appInfo.containsKey(key) && appInfo.get(key) != null) {
            String value = appInfo.get(key).trim();
            if (value.length() > 0 && !value.equals("null")) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Downloads one image URL off the UI thread and sets it on the given view. A failed download
     * or decode returns null, which leaves the view unchanged.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        
        public LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }
        
        protected Bitmap doInBackground(String... params) {
            String urlString = params[0];
            HttpURLConnection connection = null;
            
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Both the connect and read limits are 10 seconds, so one stalled host ends the
                // task within that time instead of blocking it without limit.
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
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Cancelling the timer stops further posts to this activity after it is destroyed.
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        
        if (viewFlipper != null) {
            viewFlipper.stopFlipping();
        }
    }
}
