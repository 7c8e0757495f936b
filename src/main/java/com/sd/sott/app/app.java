/*
 * Shows the apps of one category, chosen by the "category_name" and "category_id" intent extras,
 * as a scrolling list with icons. onCreate calls initScreen, which sets the layout, calls initList
 * to bind the shared views and create the bitmap cache, then starts LoadAppTask. That task fetches
 * the app array through the api singleton on a background thread and wraps it as a JSON string.
 * Back on the UI thread it parses each entry into a string map in appList, attaches AppAdapter and
 * opens apk with a row's map as extras when tapped. Each adapter row starts a LoadImageTask, which
 * reads the shared LruCache before downloading and stores what it downloads.
 */
package com.sd.sott.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sd.sott.R;
import com.sd.sott.api;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class app extends Activity {
    private ListView listView;
    private ProgressBar progressBar;
    private TextView tvTitle;
    private ImageView ivBack;
    /**
     * One map per app with fixed keys set by parseApps; the adapter and the click listener both
     * index it by list position, so it must stay in step with the adapter.
     */
    private ArrayList<HashMap<String, String>> appList = new ArrayList<>();
    /**
     * Empty until onPostExecute fills it, which must happen before parseApps prefixes relative
     * icon and screenshot paths with it.
     */
    private String baseUrl = "";
    private String categoryId;
    private String categoryName;
    private TextView tvError;
    /**
     * Shown in tvError when a successful load yields zero apps.
     */
    String emptyText = "这个分类下还没有应用";
    /**
     * Keyed by the full icon URL and measured in kilobytes; it is created in initList and used
     * from both the UI thread and image tasks.
     */
    private LruCache<String, Bitmap> memoryCache;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which initScreen
        // calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initScreen();
    }

    /**
     * Builds the category list and starts its load. app_xoso builds its search screen here instead
     * and shares the list, its rows, the icon loader and the cache through initList.
     */
    void initScreen() {
        setContentView(R.layout.app);
        // Runs after setContentView because findViewById needs the inflated layout; the views it
        // binds are used by LoadAppTask as soon as it starts.
        initList();
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        categoryName = getIntent().getStringExtra("category_name");
        categoryId = getIntent().getStringExtra("category_id");
        if (categoryName != null && categoryName.length() > 0) {
            tvTitle.setText(categoryName);
        } else {
            tvTitle.setText("应用列表");
        }
        Log.d("APP_DEBUG", "加载分类: " + categoryName + ", ID: " + categoryId);
        // Started last so categoryId and categoryName are set before loadApps reads them in the
        // background.
        new LoadAppTask().execute();
    }

    void initList() {
        // Cache sizes are in kilobytes; use an eighth of the available heap
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB of icons.
        final int cacheSize = maxMemory / 8;
        memoryCache = new BitmapMemoryCache(cacheSize);
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvError = (TextView) findViewById(R.id.tvError);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new BackClickListener());
    }

    /**
     * Called from LoadAppTask.doInBackground off the UI thread; any exception it throws becomes
     * the "ERROR:" result shown to the user.
     */
    JSONArray loadApps() throws Exception {
        return api.getInstance().getAppsByCategory(categoryId, categoryName);
    }
    
    private void addToCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a URL is kept; null is skipped because LruCache rejects null
        // values and sizeOf would fail on it.
        if (getFromCache(key) == null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }
    
    private Bitmap getFromCache(String key) {
        return memoryCache.get(key);
    }
    
    class BitmapMemoryCache extends LruCache<String, Bitmap> {
        
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Reports kilobytes to match the cache's maxSize unit; a 96x96 ARGB_8888 icon is 36864
            // bytes, counted as 36.
            return bitmap.getByteCount() / 1024;
        }
        BitmapMemoryCache(int maxSize) {
            super(maxSize);
        }
    }
    
    class BackClickListener implements View.OnClickListener {
        private final app activity = app.this;
        
        @Override
        public void onClick(View v) {
            activity.finish();
            // Called right after finish so the flip animation replaces the default exit
            // transition.
            activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
        }
    }
    
    class LoadAppTask extends AsyncTask<Void, Void, String> {
        private final app activity = app.this;
        
        @Override
        protected void onPreExecute() {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.tvError.setVisibility(View.GONE);
            activity.listView.setVisibility(View.GONE);
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONArray apps = activity.loadApps();
                String baseUrl = api.getInstance().getBaseUrl();
                JSONObject wrapper = new JSONObject();
                // The wrapper carries the array and base URL across threads as one string, e.g.
                // {"success":true,"apps":[...],"base_url":"..."}.
                wrapper.put("success", true);
                wrapper.put("apps", apps);
                wrapper.put("base_url", baseUrl);
                return wrapper.toString();
            } catch (Exception e) {
                Log.e("APP_DEBUG", "请求失败: " + e.getMessage());
                // The "ERROR: " prefix is how onPostExecute tells failure from JSON; a null
                // message yields "ERROR: null".
                return "ERROR: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            activity.progressBar.setVisibility(View.GONE);
            // The error text is shown as is, prefix included, and the list stays hidden from
            // onPreExecute.
            if (result.startsWith("ERROR:")) {
                activity.tvError.setText(result);
                activity.tvError.setVisibility(View.VISIBLE);
                return;
            }
            try {
                JSONObject root = new JSONObject(result);
                boolean success = root.getBoolean("success");
                if (!success) {
                    activity.tvError.setText("数据加载失败");
                    activity.tvError.setVisibility(View.VISIBLE);
                    return;
                }
                // If getBaseUrl returned null, put removed the key, so the fallback address is
                // used.
                activity.baseUrl = root.optString("base_url", "http://203.0.113.10/shop/");
                parseApps(root);
                // With no apps, no adapter is set and the list stays hidden.
                if (activity.appList.size() > 0) {
                    AppAdapter adapter = new AppAdapter();
                    activity.listView.setAdapter(adapter);
                    activity.listView.setVisibility(View.VISIBLE);
                    activity.listView.setOnItemClickListener(new ItemClickListener());
                } else {
                    activity.tvError.setText(activity.emptyText);
                    activity.tvError.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e("APP_DEBUG", "解析JSON错误: " + e.getMessage());
                activity.tvError.setText("数据解析错误");
                activity.tvError.setVisibility(View.VISIBLE);
            }
        }
        
        private void parseApps(JSONObject root) throws Exception {
            // Cleared so a repeated load does not append duplicates. A missing "id" or "name"
            // makes getString throw, ending the parse with "数据解析错误" while keeping the rows already
            // added.
            activity.appList.clear();
            JSONArray apps = root.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject appObj = apps.getJSONObject(i);
                HashMap<String, String> appMap = new HashMap<>();
                appMap.put("id", appObj.getString("id"));
                appMap.put("text", appObj.getString("name"));
                appMap.put("category", appObj.optString("category", ""));
                // Server fields are stored under different keys, and apk receives exactly these
                // keys as extras, so renaming one changes what the detail screen gets.
                appMap.put("apkid", appObj.optString("package", ""));
                appMap.put("zuozei", appObj.optString("author", "未知"));
                appMap.put("apkbuild", appObj.optString("version", "未知"));
                appMap.put("daxou", appObj.optString("size", "未知"));
                appMap.put("jexo_text", appObj.optString("description", ""));
                appMap.put("intro", appObj.optString("intro", ""));
                appMap.put("extra", appObj.optString("extra", ""));
                appMap.put("api", appObj.optString("min_android", ""));
                JSONArray devices = appObj.optJSONArray("supported_devices");
                // "build" is only present when the array is non-empty; ["A","B"] becomes "A、B".
                if (devices != null && devices.length() > 0) {
                    StringBuilder deviceList = new StringBuilder();
                    for (int j = 0; j < devices.length(); j++) {
                        if (j > 0) {
                            deviceList.append("、");
                        }
                        deviceList.append(devices.getString(j));
                    }
                    appMap.put("build", deviceList.toString());
                }
                // Relative paths are resolved against the server base URL
                String iconUrl = appObj.optString("icon_url", "");
                // startsWith("http") also matches https; "icons/a.png" becomes baseUrl +
                // "icons/a.png".
                if (!iconUrl.isEmpty() && !iconUrl.startsWith("http")) {
                    iconUrl = activity.baseUrl + iconUrl;
                }
                appMap.put("ic", iconUrl);
                appMap.put("https", appObj.optString("download_url", ""));
                appMap.put("created_at", appObj.optString("created_at", ""));
                JSONArray screenshots = appObj.optJSONArray("screenshots");
                if (screenshots != null && screenshots.length() > 0) {
                    for (int j = 0; j < screenshots.length(); j++) {
                        String screenshot = screenshots.getString(j);
                        if (!screenshot.startsWith("http")) {
                            screenshot = activity.baseUrl + screenshot;
                        }
                        // Screenshots are numbered from 1, so the third becomes "png3"; relative
                        // and empty entries get the base URL prefix.
                        appMap.put("png" + (j + 1), screenshot);
                    }
                }
                activity.appList.add(appMap);
                Log.d("APP_DEBUG", "添加应用: " + appObj.getString("name"));
            }
        }
        
        class ItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight onto appList because the list has no header views.
                HashMap<String, String> app = activity.appList.get(position);
                Intent intent = new Intent(activity, apk.class);
                for (String key : app.keySet()) {
                    // Every value goes over as a string extra; keys that parseApps skipped, such
                    // as "build" or "png1", are simply absent.
                    intent.putExtra(key, app.get(key));
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(R.drawable.flip_in, R.drawable.flip_out);
            }
        }
    }
    
    private class AppAdapter extends BaseAdapter {
        private final app activity = app.this;
        
        @Override
        public int getCount() {
            return activity.appList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return activity.appList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating only when convertView is null and keeping the found views in the tag
                // avoids repeated lookups for recycled rows.
                convertView = activity.getLayoutInflater().inflate(R.layout.app_apk, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvSize = (TextView) convertView.findViewById(R.id.tvSize);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> app = activity.appList.get(position);
            holder.tvName.setText(app.get("text"));
            holder.tvSize.setText(app.containsKey("daxou") ? app.get("daxou") : "未知大小");
            String iconUrl = app.containsKey("ic") ? app.get("ic") : null;
            // The tag lets a finished image task check the view was not recycled meanwhile
            String uniqueId = iconUrl != null ? iconUrl : String.valueOf(position);
            holder.ivIcon.setTag(uniqueId);
            // The placeholder is set first so a recycled row never shows the previous app's icon
            // while loading.
            holder.ivIcon.setImageResource(R.drawable.ic_launcher);
            if (iconUrl != null && iconUrl.length() > 0) {
                // A recycled row may still have a download running for its old app; cancelling
                // means its onPostExecute is not run, so it cannot set the bitmap.
                if (holder.currentTask != null) {
                    holder.currentTask.cancel(true);
                }
                // LoadImageTask is an inner class of the activity, not of the adapter, so it needs
                // the outer instance qualifier.
                holder.currentTask = activity.new LoadImageTask(holder.ivIcon, uniqueId);
                // Plain execute uses AsyncTask's serial executor on current Android versions, so
                // icons download one after another.
                holder.currentTask.execute(iconUrl);
            }
            return convertView;
        }
        
        private class ViewHolder {
            TextView tvName;
            TextView tvSize;
            ImageView ivIcon;
            LoadImageTask currentTask;
        }
    }
    
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final app activity = app.this;
        /**
         * Held weakly so a pending download does not keep a discarded row view alive.
         */
        private final WeakReference<ImageView> imageViewRef;
        private final String imageId;
        private String currentUrl;
        
        LoadImageTask(ImageView imageView, String id) {
            imageViewRef = new WeakReference<>(imageView);
            imageId = id;
        }
        
        @Override
        protected Bitmap doInBackground(String... params) {
            currentUrl = params[0];
            // LruCache synchronizes internally, so reading it here from the background thread is
            // allowed.
            Bitmap cachedBitmap = activity.getFromCache(currentUrl);
            // Recycled bitmaps cannot be drawn, so they are treated as cache misses and fetched
            // again.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                return cachedBitmap;
            }
            return downloadFromNetwork();
        }
        
        private Bitmap downloadFromNetwork() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(currentUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Each timeout is 10 seconds; on failure null is returned and the placeholder icon
                // stays.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                InputStream input = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                conn.disconnect();
                if (bitmap != null) {
                    activity.addToCache(currentUrl, bitmap);
                }
                return bitmap;
            } catch (Exception e) {
                Log.e("IMAGE_DEBUG", "图片加载错误: " + e.getMessage());
                return null;
            } finally {
                // Disconnects on the exception path too, where the stream was never closed.
                if (conn != null) conn.disconnect();
            }
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView imageView = imageViewRef.get();
            // Drops the result if the view was collected, decoding failed or the task was
            // cancelled.
            if (imageView != null && result != null && !isCancelled()) {
                Object currentId = imageView.getTag();
                // If the view was rebound to another URL, its tag no longer matches and the stale
                // bitmap is discarded; rows sharing a URL share an id.
                if (imageId.equals(currentId)) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }
}
