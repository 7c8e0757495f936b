/*
 * Downloads an APK from the URL passed in the launching intent, shows progress, then hands the
 * finished file to the system package installer. onCreate reads the intent extras, and
 * startDownload starts a worker thread that streams the HTTP response into a timestamped temporary
 * file under a subfolder of the public Downloads directory. The worker posts progress, completion
 * and error steps to the main thread through the shared handler. After the stream ends, it names
 * the file after the label read from the APK, falling back to the intent's app name or a
 * timestamp, and renames it without overwriting an existing file. The volatile flags
 * isDownloading, isCancelled and isFinished are shared by both threads and decide whether retry,
 * cancel, destroy and install may act.
 */
package com.sd.sott.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.sott.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class apk_xazi extends Activity {

    private static final String TAG = "apk_xazi";
    /**
     * Created while the activity is constructed on the main thread, so runnables the worker posts
     * here run where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Set on the UI thread by cancelDownload and polled by the worker after each read; volatile so
     * the worker sees the change without locking.
     */
    private volatile boolean isCancelled = false;
    /**
     * True from startDownload until the worker finishes or fails, or cancelDownload runs; it
     * blocks a second worker from starting.
     */
    private volatile boolean isDownloading = false;
    /**
     * Set only once the file has its final name, so cancelDownload keeps a completed outputFile.
     */
    private volatile boolean isFinished = false;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvStatus;
    private TextView tvSizeInfo;
    private Button btnCancel;
    private Button btnRetry;
    private String downloadUrl;
    private String appName;
    private File tempFile;
    /**
     * Chosen by the worker after the download; it may carry a numeric suffix to avoid overwriting
     * an existing file.
     */
    private File outputFile;
    private DownloadThread downloadThread;
    /**
     * Both values are in milliseconds (15 s); the read timeout applies to each blocking read, not
     * to the whole transfer.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.apk_xazi);

        initViews();

        downloadUrl = getIntent().getStringExtra("download_url");
        appName = getIntent().getStringExtra("app_name");

        // Without a URL, no listeners are attached and no thread starts; the dialog's only button
        // finishes the activity.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            showErrorDialog("没有收到下载链接");
            return;
        }

        setupListeners();
        startDownload();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvProgress = (TextView) findViewById(R.id.tvProgress);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvSizeInfo = (TextView) findViewById(R.id.tvSizeInfo);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnRetry = (Button) findViewById(R.id.btnRetry);
    }

    private void setupListeners() {
        btnCancel.setOnClickListener(new CancelClickListener(this));
        btnRetry.setOnClickListener(new RetryClickListener(this));
    }

    private void startDownload() {
        if (isDownloading) {
            return;
        }

        isDownloading = true;
        // Reset so that a retry after a failure starts from a clean state.
        isCancelled = false;
        isFinished = false;
        btnRetry.setVisibility(View.GONE);
        tvStatus.setText("正在连接...");
        tvProgress.setText("0%");
        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        // A new thread is made for every attempt because a Thread object can be started only once.
        downloadThread = new DownloadThread(this);
        downloadThread.start();
    }

    private void retryDownload() {
        // The retry button is made visible only by ErrorRunnable, after the worker has cleared
        // isDownloading.
        if (isDownloading) {
            Toast.makeText(this, "下载中，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "重新下载...", Toast.LENGTH_SHORT).show();
        startDownload();
    }

    private void cancelDownload() {
        // The flags are set first so the worker stops at its next chunk; the loop relies on
        // polling isCancelled, not on the interrupt.
        isCancelled = true;
        isDownloading = false;

        if (downloadThread != null) {
            downloadThread.interrupt();
        }

        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }

        // outputFile is removed only while the download is unfinished; once isFinished is true,
        // the completed APK stays on disk.
        if (!isFinished && outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }

        Toast.makeText(this, "下载已取消", Toast.LENGTH_SHORT).show();

        // finish runs 500 ms later through the handler, after this click handler has returned and
        // the toast has been queued.
        handler.postDelayed(new FinishAfterCancel(this), 500);
    }

    /**
     * Removes the characters \ / : * ? " < > | and trims the result, so "My:App?" becomes "MyApp".
     * Null or empty input returns null, and a name made only of these characters becomes an empty
     * string.
     */
    private String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    }

    /**
     * Reads the label from an archive that is not installed. On API 24 and later, the archive path
     * is written into sourceDir and publicSourceDir before the lookup. Any exception is logged and
     * gives null, the same as an archive that does not parse.
     */
    private String getRealAppName(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
                    packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
                }
                return pm.getApplicationLabel(packageInfo.applicationInfo).toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "解析应用名失败", e);
        }
        return null;
    }

    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            showErrorDialog("文件不存在，无法安装");
            return;
        }

        Log.d(TAG, "准备安装: " + apkFile.getAbsolutePath() + ", 大小: " + apkFile.length());

        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = Uri.fromFile(apkFile);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);

            handler.postDelayed(new FinishAfterInstall(this), 3000);

        } catch (Exception e) {
            // If the installer cannot be started, the dialog shows the saved path so the user can
            // still find the file.
            Log.e(TAG, "安装失败", e);
            showErrorDialog("安装失败: " + e.getMessage() + "\n文件保存在: " + apkFile.getPath());
        }
    }

    /**
     * Uses binary units with one decimal: 1536 gives "1.5 KB", 5242880 gives "5.0 MB", and zero or
     * a negative size gives "0 B".
     */
    private String formatSize(long size) {
        if (size <= 0) return "0 B";
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        return String.format("%.1f MB", size / (1024.0 * 1024));
    }

    /**
     * Not cancelable, so only the button closes it, and that button finishes the activity.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("下载失败")
                .setMessage(message)
                .setPositiveButton("确定", new DismissClickListener(this))
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only a download still in progress, which also deletes its partial files.
        if (isDownloading && !isFinished && !isCancelled) {
            cancelDownload();
        }
    }

    // 取消按钮点击
    class CancelClickListener implements View.OnClickListener {
        private final apk_xazi activity;

        CancelClickListener(apk_xazi activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.cancelDownload();
        }
    }

    // 重试按钮点击
    class RetryClickListener implements View.OnClickListener {
        private final apk_xazi activity;

        RetryClickListener(apk_xazi activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.retryDownload();
        }
    }

    // 取消后关闭 Activity
    class FinishAfterCancel implements Runnable {
        private final apk_xazi activity;

        FinishAfterCancel(apk_xazi activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.finish();
        }
    }

    // 安装后关闭 Activity
    class FinishAfterInstall implements Runnable {
        private final apk_xazi activity;

        FinishAfterInstall(apk_xazi activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.finish();
        }
    }

    // 错误对话框确定按钮
    class DismissClickListener implements DialogInterface.OnClickListener {
        private final apk_xazi activity;

        DismissClickListener(apk_xazi activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    // 下载线程
    private class DownloadThread extends Thread {
        private final apk_xazi activity;

        DownloadThread(apk_xazi activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Declared outside the try so the finally block can close whichever of them was
            // opened.
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                // 创建存储目录
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "苏打商店");
                if (!dir.exists()) {
                    // A failure here goes to the catch below and is shown to the user as a
                    // download error.
                    boolean created = dir.mkdirs();
                    if (!created) {
                        throw new Exception("无法创建目录: " + dir.getPath());
                    }
                }

                // 临时文件
                String tempFileName = "downloading_" + System.currentTimeMillis() + ".tmp";
                // The timestamp gives each attempt a new file; it is stored on the activity so
                // cancelDownload and the catch block can delete it.
                tempFile = new File(dir, tempFileName);
                Log.d(TAG, "临时文件: " + tempFile.getPath());

                // 连接服务器
                URL url = new URL(downloadUrl);
                // The cast holds only for http or https URLs; any other scheme fails here and is
                // reported through the catch block.
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 4.4; Mobile)");

                int responseCode = conn.getResponseCode();
                // Any status other than 200 counts as a failure, and its message reads as "HTTP"
                // followed by the code, for example "HTTP 404".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + responseCode);
                }

                // 获取真实文件大小
                int realFileSize = conn.getContentLength();

                is = conn.getInputStream();
                fos = new FileOutputStream(tempFile);

                byte[] buffer = new byte[8192];
                int len;
                long totalDownloaded = 0;
                // getContentLength returns -1 when the length is unknown; in that case only the
                // running byte count is shown.
                boolean showSizeInfo = realFileSize > 0;

                while ((len = is.read(buffer)) != -1) {
                    // Checked after each read and before the write, so data read after a cancel is
                    // never written.
                    if (activity.isCancelled) {
                        throw new Exception("下载已取消");
                    }

                    fos.write(buffer, 0, len);
                    totalDownloaded += len;

                    // 更新界面
                    if (showSizeInfo) {
                        // The multiplication is done in long to avoid overflow: 3000000 of 6000000
                        // bytes gives 300000000 / 6000000 = 50.
                        int progress = (int) (totalDownloaded * 100 / realFileSize);
                        String sizeInfo = formatSize(totalDownloaded) + " / " + formatSize(realFileSize);

                        // One runnable is posted for every buffer read, so the main thread
                        // receives a post for every chunk of up to 8192 bytes.
                        activity.handler.post(new ProgressRunnable(activity, progress, sizeInfo));
                    } else {
                        // With an unknown length, the running total replaces the percent text, and
                        // tvSizeInfo is left unchanged.
                        final String sizeInfo = formatSize(totalDownloaded);
                        activity.handler.post(new DownloadedSizeRunnable(activity, sizeInfo));
                    }
                }

                // 关闭流
                fos.flush();
                fos.close();
                is.close();
                conn.disconnect();

                // Catches a cancel that arrived after the last read returned.
                if (activity.isCancelled) {
                    tempFile.delete();
                    return;
                }

                // 解析应用名
                final String realAppName = activity.getRealAppName(tempFile);
                String finalFileName = null;

                if (realAppName != null && !realAppName.isEmpty()) {
                    String safeName = activity.sanitizeFileName(realAppName);
                    finalFileName = safeName + ".apk";
                } else if (activity.appName != null && !activity.appName.isEmpty()) {
                    String safeName = activity.sanitizeFileName(activity.appName);
                    finalFileName = safeName + ".apk";
                } else {
                    finalFileName = "app_" + System.currentTimeMillis() + ".apk";
                }

                // 重命名文件，同名时追加序号
                File parentDir = tempFile.getParentFile();
                activity.outputFile = new File(parentDir, finalFileName);

                // If "Foo.apk" exists, the loop tries "Foo_1.apk", then "Foo_2.apk", and so on;
                // baseName always comes from finalFileName, so suffixes never stack.
                int suffix = 1;
                while (activity.outputFile.exists()) {
                    String baseName = finalFileName.substring(0, finalFileName.lastIndexOf('.'));
                    String ext = finalFileName.substring(finalFileName.lastIndexOf('.'));
                    activity.outputFile = new File(parentDir, baseName + "_" + suffix + ext);
                    suffix++;
                }

                // 重命名失败时改为复制
                boolean renameSuccess = tempFile.renameTo(activity.outputFile);
                if (!renameSuccess) {
                    Log.e(TAG, "重命名失败，尝试复制");
                    copyFile(tempFile, activity.outputFile);
                    tempFile.delete();
                }

                // Set on the worker thread; from here on, cancelDownload and onDestroy leave
                // outputFile in place.
                activity.isFinished = true;
                activity.isDownloading = false;

                File finalFile = activity.outputFile;
                Log.d(TAG, "下载完成，文件: " + finalFile.getAbsolutePath() +
                        ", 大小: " + finalFile.length());

                // 回到主线程更新界面并安装
                activity.handler.post(new InstallRunnable(activity, finalFile));

            } catch (Exception e) {
                // Every failure, including the exception thrown on cancel, clears isDownloading so
                // a retry is allowed and the retry button appears.
                activity.isDownloading = false;
                Log.e(TAG, "下载失败", e);
                if (activity.tempFile != null && activity.tempFile.exists()) {
                    activity.tempFile.delete();
                }
                activity.handler.post(new ErrorRunnable(activity, e));
            } finally {
                // Closing failures are ignored because the normal path may have already closed
                // these.
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        /**
         * Copies in 8 KB chunks and closes both streams in finally; the caller deletes the source
         * afterwards.
         */
        private void copyFile(File src, File dst) throws IOException, FileNotFoundException {
            InputStream in = new FileInputStream(src);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(dst);
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null) out.close();
            }
        }

        // 更新进度的 Runnable
        class ProgressRunnable implements Runnable {
            private final apk_xazi activity;
            private final int progress;
            private final String sizeInfo;

            ProgressRunnable(apk_xazi activity, int progress, String sizeInfo) {
                this.activity = activity;
                this.progress = progress;
                this.sizeInfo = sizeInfo;
            }

            @Override
            public void run() {
                // Runs on the main thread and updates the percent text, status, size line and bar
                // together.
                activity.tvProgress.setText(progress + "%");
                activity.tvStatus.setText("下载中...");
                if (activity.tvSizeInfo != null) {
                    activity.tvSizeInfo.setText(sizeInfo);
                }
                if (activity.progressBar != null) {
                    activity.progressBar.setProgress(progress);
                }
            }
        }

        // 显示已下载大小的 Runnable
        class DownloadedSizeRunnable implements Runnable {
            private final apk_xazi activity;
            private final String sizeInfo;

            DownloadedSizeRunnable(apk_xazi activity, String sizeInfo) {
                this.activity = activity;
                this.sizeInfo = sizeInfo;
            }

            @Override
            public void run() {
                // With no known total, the downloaded size takes the place the percent normally
                // uses.
                activity.tvStatus.setText("下载中...");
                activity.tvProgress.setText(sizeInfo);
            }
        }

        // 安装文件的 Runnable
        class InstallRunnable implements Runnable {
            private final apk_xazi activity;
            private final File apkFile;

            InstallRunnable(apk_xazi activity, File apkFile) {
                this.activity = activity;
                this.apkFile = apkFile;
            }

            @Override
            public void run() {
                // Skips the UI update and the install if a cancel happened between the post and
                // this run.
                if (activity.isCancelled) return;
                activity.tvStatus.setText("下载完成");
                activity.tvProgress.setText("100%");
                if (activity.progressBar != null) {
                    activity.progressBar.setProgress(100);
                }
                activity.installApk(apkFile);
            }
        }

        // 错误显示的 Runnable
        class ErrorRunnable implements Runnable {
            private final apk_xazi activity;
            private final Exception e;

            ErrorRunnable(apk_xazi activity, Exception e) {
                this.activity = activity;
                this.e = e;
            }

            @Override
            public void run() {
                // Shows the exception message and reveals the retry button, which is the only way
                // to reach retryDownload.
                activity.tvStatus.setText("下载失败: " + e.getMessage());
                activity.btnRetry.setVisibility(View.VISIBLE);
            }
        }
    }
}
