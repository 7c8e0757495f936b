/*
 * Shows a store home screen that loads its content from a JSON response, offers version updates,
 * and shows a banner carousel above a list of category cards. LoadDataTask drives each load:
 * onPreExecute hides the error panel and shows the progress bar, doInBackground returns either the
 * response text or a string prefixed with "ERROR:", and onPostExecute parses the text into
 * categoryList, adList and imageList. The carousel, the cards and their click listeners then read
 * those lists. adList and imageList share indexes with the ViewFlipper children, and one Timer
 * advances the carousel every four seconds on the UI thread. When loading fails, the content is
 * replaced by an error text with refresh and help actions.
 */
package com.sd.sott;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sd.sott.app.apk_xazi;
import com.sd.sott.app.app;
import com.sd.sott.app.app_xoso;
import com.sd.sott.npc.npc;
import com.sd.sott.settings.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class main extends Activity {
    
    // UI控件
    private LinearLayout listContainer;
    private ProgressBar progressBar;
    private TextView tvError;
    private TextView tvTitle;
    private ImageView ivSettings;
    
    // 广告相关
    private ViewFlipper viewFlipper;
    /**
     * Shows the carousel position as "current/total", written by updateIndicator.
     */
    private TextView tvIndicator;
    private TextView btnPrev;
    private TextView btnNext;
    private Button btnRefresh;      // 刷新按钮
    private TextView tvHelpHint;    // 帮助提示
    /**
     * Holds at most one auto-slide timer at a time: startAutoSlide and resetTimer cancel the old
     * one before scheduling, and onDestroy cancels the last one.
     */
    private Timer slideTimer;
    /**
     * Read in onPostExecute for "ad_enabled" (default true) to decide whether the carousel is
     * shown at all.
     */
    private SharedPreferences prefs;
    
    // 数据列表
    private ArrayList<HashMap<String, String>> categoryList = new ArrayList<>();
    /**
     * Entry i describes the same banner as imageList entry i and ViewFlipper child i;
     * setupImageSlider and the ad click handlers depend on this alignment.
     */
    private ArrayList<HashMap<String, String>> adList = new ArrayList<>();
    /**
     * Banner image URLs; its size decides whether the arrows and the timer do anything (they need
     * two or more).
     */
    private ArrayList<String> imageList = new ArrayList<>();
    
    // 版本更新相关
    private String latestVersion;
    /**
     * Filled from the "official_apps.android4" entry of the response and passed to the update
     * dialog.
     */
    private String downloadUrl;
    
    // 基础URL
    private String baseUrl = "";

    // ==================== Activity生命周期 ====================
    
    protected void onResume() {
        super.onResume();
        // The npc singleton runs only while this screen is in the foreground: started here,
        // stopped in onPause.
        npc.getInstance().start();
    }
    
    protected void onPause() {
        super.onPause();
        npc.getInstance().stop();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView; Android rejects window features requested after content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // initViews must run before initListeners, because the listeners are attached to the
        // fields it fills.
        initViews();
        initListeners();
        
        // Assigned before loadData so that the task's onPostExecute can read "ad_enabled" from it.
        prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        loadData();
    }
    
    // ==================== 初始化方法 ====================
    
    private void initViews() {
        listContainer = (LinearLayout) findViewById(R.id.listContainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvError = (TextView) findViewById(R.id.tvError);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivSettings = (ImageView) findViewById(R.id.settings);
        
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        btnPrev = (TextView) findViewById(R.id.btnPrev);
        btnNext = (TextView) findViewById(R.id.btnNext);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        tvHelpHint = (TextView) findViewById(R.id.tvHelpHint);
        
        // These animations apply both to arrow clicks and to timer-driven slides.
        viewFlipper.setInAnimation(this, R.drawable.flip_in);
        viewFlipper.setOutAnimation(this, R.drawable.flip_out);
    }
    
    private void initListeners() {
        // The arrows and the settings icon are used without null checks, while refresh, help, exit
        // and the xoso icon are looked up with checks so a layout lacking them still loads.
        btnPrev.setOnClickListener(new PreviousClickListener());
        btnNext.setOnClickListener(new NextClickListener());
        
        // 刷新按钮点击监听
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(new RefreshClickListener());
        }
        
        // 帮助提示点击监听
        if (tvHelpHint != null) {
            tvHelpHint.setOnClickListener(new HelpClickListener());
        }
        
        ImageView ivExit = (ImageView) findViewById(R.id.exit);
        if (ivExit != null) {
            ivExit.setOnClickListener(new ExitClickListener());
        }
        
        ImageView ivXoso = (ImageView) findViewById(R.id.xoso);
        if (ivXoso != null) {
            ivXoso.setOnClickListener(new XoSoClickListener());
        }
        
        ivSettings.setOnClickListener(new SettingsClickListener());
    }
    
    private class PreviousClickListener implements View.OnClickListener {
        public void onClick(View v) {
            showPreviousImage();
        }
    }
    
    private class NextClickListener implements View.OnClickListener {
        public void onClick(View v) {
            showNextImage();
        }
    }
    
    private class RefreshClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Starts a new load; the parse methods clear the lists and views first, so a refresh
            // rebuilds the screen rather than appending to it.
            new LoadDataTask().execute();
        }
    }
    
    private class HelpClickListener implements View.OnClickListener {
        public void onClick(View v) {
            showHelpDialog();
        }
    }
    
    // 显示帮助对话框
    private void showHelpDialog() {
        // Help dialog offering three paths: download choices, dismiss, or the system wireless
        // settings.
        new AlertDialog.Builder(this)
            .setTitle("没法访问了？")
            .setMessage(
                "如果无法访问，可能是：\n\n" +
                "你没有开网\n" +
                "网络环境不咋地\n" +
                "福建/四川/哈尔滨地区的，那就是完全用不了\n" +
                "也可能是换后端了\n\n" +
                "是否前往下载最新版本？"
            )
            .setPositiveButton("下载新版本", new DownloadPromptListener())
            .setNegativeButton("稍后", null)
            .setNeutralButton("检查网络", new NetworkSettingsListener())
            .show();
    }
    
    // 下载提示监听器
    private class DownloadPromptListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            showDownloadOptions();
        }
    }
    
    // 显示下载选项
    private void showDownloadOptions() {
        new AlertDialog.Builder(this)
            .setTitle("选择下载方式")
            .setMessage("请选择下载新版本的方式：")
            .setPositiveButton("官方网站", new OfficialSiteListener())
            .setNegativeButton("蓝奏云", new LanzouListener())
            .setNeutralButton("取消", null)
            .show();
    }
    
    // 官方网站监听器
    private class OfficialSiteListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Opened in the browser through openUrl, which shows a toast if nothing can handle it.
            String officialUrl = "http://official-site.example";
            openUrl(officialUrl);
        }
    }
    
    // 蓝奏云监听器
    private class LanzouListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            String lanzouUrl = "https://download-share.example/share";
            openUrl(lanzouUrl);
        }
    }
    
    // 打开URL
    private void openUrl(String url) {
        // Any failure, such as no installed app handling ACTION_VIEW for the URI, is shown as a
        // toast naming the URL instead of crashing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接: " + url, Toast.LENGTH_SHORT).show();
        }
    }
    
    // 网络设置监听器
    private class NetworkSettingsListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Opens the system wireless settings screen; if that cannot be started, the user
                // is told to open it by hand.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(main.this, "请手动打开网络设置", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    // 检查网络是否可用
    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and is connected or connecting; used
        // before each request and again to choose the error text.
        ConnectivityManager connectivityManager = 
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }
    
    // 显示网络错误信息
    private void showNetworkError(String errorMessage) {
        // Hides the carousel, its controls and the list, then shows the error text plus refresh
        // and help; this is the single failure state for every load error.
        progressBar.setVisibility(View.GONE);
        listContainer.setVisibility(View.GONE);
        viewFlipper.setVisibility(View.GONE);
        tvIndicator.setVisibility(View.GONE);
        btnPrev.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        
        tvError.setVisibility(View.VISIBLE);
        if (btnRefresh != null) {
            btnRefresh.setVisibility(View.VISIBLE);
        }
        if (tvHelpHint != null) {
            tvHelpHint.setVisibility(View.VISIBLE);
        }
        
        // The text depends on the device's current state: without a network it asks the user to
        // check settings, otherwise it appends the detail, e.g. " timeout" from "ERROR: timeout".
        if (!isNetworkAvailable()) {
            tvError.setText("无网络连接\n请检查网络设置后点击刷新");
        } else {
            tvError.setText("服务器连接失败\n" + errorMessage);
        }
    }
    
    // 隐藏网络错误信息
    private void hideNetworkError() {
        // Undoes the error panel; called in onPreExecute so a refresh starts from a clean screen.
        tvError.setVisibility(View.GONE);
        if (btnRefresh != null) {
            btnRefresh.setVisibility(View.GONE);
        }
        if (tvHelpHint != null) {
            tvHelpHint.setVisibility(View.GONE);
        }
    }

    // ==================== 图片轮播方法 ====================
    
    private void showNextImage() {
        // With zero or one banner there is nothing to flip, so the arrows do nothing.
        if (imageList.size() <= 1) return;
        
        viewFlipper.showNext();
        updateIndicator();
        // Restarts the four-second countdown so an automatic slide does not follow right after a
        // manual one.
        resetTimer();
    }
    
    private void showPreviousImage() {
        if (imageList.size() <= 1) return;
        
        viewFlipper.showPrevious();
        updateIndicator();
        resetTimer();
    }
    
    private void updateIndicator() {
        // getDisplayedChild is zero-based, so +1 gives a human count, e.g. child 2 of 5 shows
        // "3/5".
        int current = viewFlipper.getDisplayedChild() + 1;
        int total = imageList.size();
        tvIndicator.setText(current + "/" + total);
    }
    
    private void resetTimer() {
        // Drops the current timer before startAutoSlide creates a fresh one.
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        startAutoSlide();
    }
    
    private void startAutoSlide() {
        // No timer is created for zero or one banner; otherwise any existing timer is cancelled so
        // only one ever fires.
        if (imageList.size() <= 1) return;
        
        if (slideTimer != null) {
            slideTimer.cancel();
        }
        
        slideTimer = new Timer();
        AutoSlideTask task = new AutoSlideTask();
        long interval = 4000;
        // The first slide comes 4000 ms after scheduling, then one every 4000 ms.
        slideTimer.schedule(task, interval, interval);
    }
    
    private class AutoSlideTask extends TimerTask {
        public void run() {
            // TimerTask runs on the timer's own background thread, and views may only be changed
            // on the UI thread, hence runOnUiThread.
            runOnUiThread(new SlideRunnable());
        }
        
        private class SlideRunnable implements Runnable {
            public void run() {
                // Rechecks the list size because a reload may have cleared imageList between
                // scheduling and running.
                if (viewFlipper != null && imageList.size() > 1) {
                    viewFlipper.showNext();
                    updateIndicator();
                }
            }
        }
    }

    // ==================== 版本比较方法 ====================
    
    private String getCurrentVersion() {
        // Reads versionName of the installed package; on any failure it reports "1.0.0" so version
        // comparison still has a value.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }
    
    /**
     * Compares dot-separated numeric parts left to right, treating missing parts as 0; e.g. "1.2"
     * vs "1.2.1" ties on 1 and 2, then 0 < 1 gives true, and "1.10" vs "1.9" gives false since 10
     * > 9. Equal versions return false, and any part that is not an integer makes the whole result
     * false.
     */
    private boolean isVersionLower(String currentVersion, String latestVersion) {
        try {
            String[] currentParts = currentVersion.split("\\.");
            String[] latestParts = latestVersion.split("\\.");
            
            int maxLength = Math.max(currentParts.length, latestParts.length);
            
            for (int i = 0; i < maxLength; i++) {
                int currentNum = 0;
                int latestNum = 0;
                
                if (i < currentParts.length) {
                    currentNum = Integer.parseInt(currentParts[i]);
                }
                
                if (i < latestParts.length) {
                    latestNum = Integer.parseInt(latestParts[i]);
                }
                
                if (currentNum < latestNum) {
                    return true;
                } else if (currentNum > latestNum) {
                    return false;
                }
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Shown when the server version is higher; the positive button hands the download URL to the
     * download screen.
     */
    private void showUpdateDialog(String latestVersion, String downloadUrl) {
        String currentVersion = getCurrentVersion();
        
        new AlertDialog.Builder(this)
            .setTitle("新版本！")
            .setMessage("当前版本: " + currentVersion + "\n最新版本: " + latestVersion + "\n\n是否立即更新？\n(如果出现了bug是不更新导致的将不做受理)")
            .setPositiveButton("更新", new ApkDownloadListener(downloadUrl))
            .setNegativeButton("稍后", null)
            .show();
    }
    
    /**
     * Shown when the installed version is higher than the server's, only as a warning with no
     * action.
     */
    private void showTestVersionDialog(String latestVersion) {
        String currentVersion = getCurrentVersion();
        
        new AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("当前版本: " + currentVersion + "\n云端版本: " + latestVersion + "\n\n当前版本与服务器版本不匹配！")
            .setPositiveButton("ok", null)
            .show();
    }
    
    private class ApkDownloadListener implements DialogInterface.OnClickListener {
        private final String downloadUrl;
        
        public ApkDownloadListener(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
        
        public void onClick(DialogInterface dialog, int which) {
            // The download screen receives the URL as "download_url" and a fixed display name as
            // "app_name".
            Intent intent = new Intent(main.this, apk_xazi.class);
            intent.putExtra("download_url", downloadUrl);
            intent.putExtra("app_name", "苏打商店");
            startActivity(intent);
        }
    }

    // ==================== 图片加载内部类 ====================
    
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        
        public LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }
        
        /**
         * Fetches the URL with 10-second connect and read timeouts and decodes the body into a
         * Bitmap; any error is logged and null is returned, which onPostExecute ignores so the
         * view keeps what it already showed.
         */
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;
            java.net.HttpURLConnection conn = null;
            
            try {
                java.net.URL imageUrl = new java.net.URL(url);
                conn = (java.net.HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                
                java.io.InputStream is = conn.getInputStream();
                bitmap = android.graphics.BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                
            } catch (Exception e) {
                Log.e("IMAGE_DEBUG", "图片加载错误: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
            
            return bitmap;
        }
        
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    // ==================== 数据加载和解析内部类 ====================
    
    private class LoadDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Runs on the UI thread before the request: clears any earlier error and shows only the
         * progress bar.
         */
        protected void onPreExecute() {
            hideNetworkError();
            progressBar.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            viewFlipper.setVisibility(View.GONE);
            tvIndicator.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }
        
        protected String doInBackground(Void... voids) {
            // Errors are returned as strings beginning with "ERROR:" rather than thrown, so
            // onPostExecute can tell them apart from JSON text.
            if (!isNetworkAvailable()) {
                return "ERROR: 网络不可用，请检查网络连接";
            }
            
            try {
                // The response object is turned into text here and parsed again on the UI thread
                // in onPostExecute.
                return api.getInstance().getFullResponse().toString();
            } catch (Exception e) {
                Log.e("MAIN_DEBUG", "请求失败: " + e.getMessage());
                return "ERROR: " + e.getMessage();
            }
        }
        
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            
            // "ERROR:" is six characters, so substring(6) leaves the detail with its leading
            // space.
            if (result.startsWith("ERROR:")) {
                showNetworkError(result.substring(6));
                return;
            }
            
            try {
                JSONObject response = new JSONObject(result);
                
                // A missing "success" key throws and ends in the "data parse error" branch below;
                // a false value shows a load-failure message.
                boolean success = response.getBoolean("success");
                if (!success) {
                    showNetworkError("数据加载失败");
                    return;
                }
                
                // Must be set before parseCategories, which prefixes relative icon paths with it;
                // the fallback applies only when the key is absent.
                baseUrl = response.optString("base_url", "http://203.0.113.10/苏打商店/");
                
                if (response.has("official_apps")) {
                    JSONObject officialApps = response.getJSONObject("official_apps");
                    if (officialApps.has("android4")) {
                        JSONObject app = officialApps.getJSONObject("android4");
                        latestVersion = app.optString("version", "1.0.0");
                        downloadUrl = app.optString("download_url", "");
                        
                        String currentVersion = getCurrentVersion();
                        Log.d("MAIN_DEBUG", "当前版本: " + currentVersion + ", 服务器版本: " + latestVersion);
                        
                        // Higher server version opens the update dialog, lower opens the mismatch
                        // warning, and equal or unparseable versions show nothing; e.g. installed
                        // "1.2.0" against server "1.3" offers the update.
                        if (isVersionLower(currentVersion, latestVersion)) {
                            showUpdateDialog(latestVersion, downloadUrl);
                        } else if (isVersionLower(latestVersion, currentVersion)) {
                            showTestVersionDialog(latestVersion);
                        }
                    }
                }
                
                // Both methods use getJSONArray, so a response lacking "categories" or "banners"
                // throws and the whole load is reported as a parse error.
                parseCategories(response);
                parseAds(response);
                
                // The carousel appears only when ads are enabled (true unless set otherwise) and
                // at least one banner was parsed.
                boolean adEnabled = prefs.getBoolean("ad_enabled", true);
                if (!adEnabled || imageList.size() == 0) {
                    viewFlipper.setVisibility(View.GONE);
                    tvIndicator.setVisibility(View.GONE);
                    btnPrev.setVisibility(View.GONE);
                    btnNext.setVisibility(View.GONE);
                } else {
                    // Slides are built before updateIndicator reads the displayed child and before
                    // the timer starts flipping them.
                    setupImageSlider();
                    viewFlipper.setVisibility(View.VISIBLE);
                    tvIndicator.setVisibility(View.VISIBLE);
                    btnPrev.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    updateIndicator();
                    startAutoSlide();
                }
                
                // An empty category list replaces the whole screen with the error panel, which
                // also hides the carousel just set up.
                if (categoryList.size() == 0) {
                    showNetworkError("没有找到任何分类");
                    return;
                }
                
                addCategoriesToContainer();
                listContainer.setVisibility(View.VISIBLE);
                
            } catch (Exception e) {
                Log.e("MAIN_DEBUG", "解析JSON错误: " + e.getMessage());
                showNetworkError("数据解析错误");
            }
        }
        
        /**
         * "id" and "name" are required (getString throws without them). For "image" icons a
         * relative path is joined to baseUrl, e.g. "icons/a.png" becomes baseUrl + "icons/a.png",
         * while paths starting with "http" (including "https") stay as they are. For "emoji" icons
         * "icon_value" is preferred, then "icon_emoji", then a folder emoji; other types store no
         * icon key.
         */
        private void parseCategories(JSONObject response) throws Exception {
            categoryList.clear();
            JSONArray categories = response.getJSONArray("categories");
            
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                
                item.put("id", category.getString("id"));
                item.put("name", category.getString("name"));
                item.put("icon_type", category.optString("icon_type", ""));
                
                if ("image".equals(category.optString("icon_type"))) {
                    String iconUrl = category.optString("icon_url", "");
                    if (!iconUrl.isEmpty() && !iconUrl.startsWith("http")) {
                        iconUrl = baseUrl + iconUrl;
                    }
                    item.put("icon_url", iconUrl);
                } else if ("emoji".equals(category.optString("icon_type"))) {
                    String emoji = category.optString("icon_value", "");
                    if (!emoji.isEmpty()) {
                        item.put("icon_emoji", emoji);
                    } else {
                        item.put("icon_emoji", category.optString("icon_emoji", "📁"));
                    }
                }
                
                categoryList.add(item);
                Log.d("MAIN_DEBUG", "添加分类: " + category.getString("name"));
            }
        }
        
        /**
         * "url" is required, "text" and "link" default to empty; each URL goes into both lists in
         * the same order so their indexes stay aligned.
         */
        private void parseAds(JSONObject response) throws Exception {
            imageList.clear();
            adList.clear();
            JSONArray banners = response.getJSONArray("banners");
            
            for (int i = 0; i < banners.length(); i++) {
                JSONObject banner = banners.getJSONObject(i);
                HashMap<String, String> adItem = new HashMap<>();
                adItem.put("url", banner.getString("url"));
                adItem.put("text", banner.optString("text", ""));
                adItem.put("link", banner.optString("link", ""));
                
                adList.add(adItem);
                imageList.add(banner.getString("url"));
                
                Log.d("MAIN_DEBUG", "添加广告图片: " + banner.getString("url"));
            }
        }
        
        /**
         * Inflates one card per category, passing listContainer only for layout parameters
         * (attachToRoot false) and then adding it explicitly; removeAllViews first prevents
         * duplicates on refresh.
         */
        private void addCategoriesToContainer() {
            listContainer.removeAllViews();
            
            for (int i = 0; i < categoryList.size(); i++) {
                LayoutInflater inflater = getLayoutInflater();
                View categoryView = inflater.inflate(R.layout.main_app, listContainer, false);
                
                LinearLayout cardItem = (LinearLayout) categoryView.findViewById(R.id.cardItem);
                ImageView ivIcon = (ImageView) categoryView.findViewById(R.id.ivIcon);
                TextView tvName = (TextView) categoryView.findViewById(R.id.tvName);
                
                // The map is captured by the card's listener, so each card opens its own category.
                final HashMap<String, String> category = categoryList.get(i);
                tvName.setText(category.get("name"));
                
                setupCategoryIcon(ivIcon, category);
                
                cardItem.setOnClickListener(new CategoryClickListener(category));
                
                listContainer.addView(categoryView);
            }
        }
        
        private class CategoryClickListener implements View.OnClickListener {
            private final HashMap<String, String> category;
            
            public CategoryClickListener(HashMap<String, String> category) {
                this.category = category;
            }
            
            /**
             * The category screen gets the name and id under "category_name" and "category_id".
             */
            public void onClick(View v) {
                Intent intent = new Intent(main.this, app.class);
                intent.putExtra("category_name", category.get("name"));
                intent.putExtra("category_id", category.get("id"));
                startActivity(intent);
                overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
            }
        }
        
        /**
         * Only "image" categories with a non-empty URL load an icon asynchronously; all others,
         * emoji ones included, show the launcher icon because "icon_emoji" is not read here.
         */
        private void setupCategoryIcon(ImageView ivIcon, HashMap<String, String> category) {
            if ("image".equals(category.get("icon_type")) && category.containsKey("icon_url")) {
                String iconUrl = category.get("icon_url");
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    new LoadImageTask(ivIcon).execute(iconUrl);
                } else {
                    ivIcon.setImageResource(R.drawable.ic_launcher);
                }
            } else {
                ivIcon.setImageResource(R.drawable.ic_launcher);
            }
        }
        
        /**
         * Builds one full-size ImageView per banner in list order, so child i matches adList i;
         * images arrive asynchronously, so a slide stays blank until its download finishes or
         * fails.
         */
        private void setupImageSlider() {
            viewFlipper.removeAllViews();
            
            for (int i = 0; i < imageList.size(); i++) {
                final HashMap<String, String> adInfo = adList.get(i);
                
                ImageView bannerImage = new ImageView(main.this);
                bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bannerImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                bannerImage.setOnClickListener(new AdClickListener(adInfo));
                
                new LoadImageTask(bannerImage).execute(imageList.get(i));
                viewFlipper.addView(bannerImage);
            }
        }
        
        private class AdClickListener implements View.OnClickListener {
            private final HashMap<String, String> adInfo;
            
            public AdClickListener(HashMap<String, String> adInfo) {
                this.adInfo = adInfo;
            }
            
            public void onClick(View v) {
                handleAdClick(adInfo);
            }
        }
        
        /**
         * A non-empty text opens the image-and-text screen with the image URL, text and, if
         * present, the link; otherwise a non-empty link opens in a viewer app; with neither, the
         * click does nothing.
         */
        private void handleAdClick(final HashMap<String, String> adInfo) {
            String text = adInfo.get("text");
            String link = adInfo.get("link");
            
            if (text != null && !text.isEmpty()) {
                Intent intent = new Intent(main.this, main_png.class);
                intent.putExtra("image_url", adInfo.get("url"));
                intent.putExtra("text", text);
                
                if (link != null && !link.isEmpty()) {
                    intent.putExtra("link", link);
                }
                
                startActivity(intent);
                overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
            } else if (link != null && !link.isEmpty()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(link);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(main.this, "无法打开链接", 
                        Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // ==================== 其他按钮监听器 ====================
    
    private class ExitClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Asks for confirmation; only the positive button finishes the activity.
            new AlertDialog.Builder(main.this)
                .setTitle("退出")
                .setMessage("确定要退出苏打商店吗？")
                .setPositiveButton("确定", new ConfirmExitListener())
                .setNegativeButton("取消", null)
                .show();
        }
        
        private class ConfirmExitListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }
    }
    
    private class XoSoClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Opens app_xoso with no extras, using the same flip transition as other screens.
            Intent intent = new Intent(main.this, app_xoso.class);
            startActivity(intent);
            overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }
    
    private class SettingsClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(main.this, settings.class);
            startActivity(intent);
            overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }
    
    // ==================== 数据加载主方法 ====================
    
    private void loadData() {
        // Single entry point for the first load; refresh starts the same task directly.
        new LoadDataTask().execute();
    }

    // ==================== 生命周期方法 ====================
    
    protected void onDestroy() {
        // Cancels the timer so its task stops posting slides after the activity is gone, and also
        // stops the flipper's built-in flipping.
        super.onDestroy();
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        if (viewFlipper != null) {
            viewFlipper.stopFlipping();
        }
    }
}
