/*
 * Robolectric tests of the download screen apk_xazi. Each test starts it with a download_url and
 * an app_name and lets it fetch from a local server. It then checks the status texts, the file
 * left in the 苏打商店 directory under the public Downloads folder, and the install intent the screen
 * starts at the end. Partial data is expected in .tmp files in that directory while a download
 * runs.
 */
package com.sd.sott.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sd.sott.R;
import com.sd.sott.store;
import com.sd.sott.stub.server;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class apk_xaziTest {
    /**
     * Gives each test a fresh folder; the retry test has the store serve it, so the served content
     * can change between attempts.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static apk_xazi download(String url, String appName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), apk_xazi.class)
            .putExtra("download_url", url)
            .putExtra("app_name", appName);
        return Robolectric.buildActivity(apk_xazi.class, intent).setup().get();
    }

    private static String text(apk_xazi activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until apk_xazi has started an activity, checks by action and MIME type that it views
     * an APK for install, and returns it so the test can read the saved file's path.
     */
    private static Intent installIntent(apk_xazi activity) throws Exception {
        store.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    private static File downloads() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "苏打商店");
    }

    /**
     * Counts the .tmp files, the partial downloads, in the download directory.
     */
    private static int partialFiles() {
        return downloads().list((dir, name) -> name.endsWith(".tmp")).length;
    }

    @Test
    public void apkIsSavedUnderItsOwnLabelAndInstalled() throws Exception {
        server shop = store.start();
        // The name passed here differs from the saved one: the file is named after the label read
        // from the downloaded APK.
        apk_xazi activity = download(shop.getUrl() + "apks/niao.apk", "别的名字");
        File saved = new File(installIntent(activity).getData().getPath());
        shop.stop();
        assertEquals(new File(downloads(), "Jump小鸟.apk"), saved);
        // The saved file has the same length as the APK the server sends.
        assertEquals(new File("stubs/shop/apks/niao.apk").length(), saved.length());
        assertEquals("100%", text(activity, R.id.tvProgress));
        assertEquals("下载完成", text(activity, R.id.tvStatus));
    }

    @Test
    public void failedDownloadIsRetriedAndSavedUnderTheCleanedName() throws Exception {
        server shop = store.start(folder.getRoot());
        // The name holds each of \ / : * ? " < > | and must lose them all. app.bin does not exist
        // yet, so the first attempt gets a 404.
        apk_xazi activity = download(shop.getUrl() + "app.bin", "a\\b/c:d*e?f\"g<h>i|j");
        store.waitFor(() -> text(activity, R.id.tvStatus).equals("下载失败: HTTP 404"));
        // On failure the status carries the HTTP code and a retry button appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRetry).getVisibility());

        // not an APK, so no label can be read from it and the given name is used
        Files.write(new File(folder.getRoot(), "app.bin").toPath(), new byte[2048]);
        // Retry starts the download again, now against a file that exists.
        activity.findViewById(R.id.btnRetry).performClick();
        File saved = new File(installIntent(activity).getData().getPath());
        shop.stop();
        assertEquals(new File(downloads(), "abcdefghij.apk"), saved);
        // 2048 bytes is 2048 / 1024 = 2.0 KB, shown as both the received size and the total.
        assertEquals("2.0 KB / 2.0 KB", text(activity, R.id.tvSizeInfo));
    }

    @Test
    public void cancelRemovesThePartialFileAndFinishes() throws Exception {
        // A one-connection server on a free loopback port promises 100000 bytes, sends 1000 and
        // then stalls. This keeps the download in progress while the test cancels it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket client = socket.accept()) {
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(5000);
                } catch (Exception e) {
                    // the test is over
                }
            });
            peer.start();
            apk_xazi activity = download("http://127.0.0.1:" + socket.getLocalPort() + "/app.apk", "x");
            store.waitFor(() -> text(activity, R.id.tvStatus).equals("下载中..."));
            // While the download runs, exactly one partial file exists.
            assertEquals(1, partialFiles());

            activity.findViewById(R.id.btnCancel).performClick();
            assertEquals("下载已取消", ShadowToast.getTextOfLatestToast());
            // Cancelling deletes the partial file at once, but finishing waits: the screen is
            // still open right after the click and is finishing once the main looper has advanced
            // 500 ms.
            assertEquals(0, partialFiles());
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(activity.isFinishing());
            // Interrupting the peer ends its five-second sleep, so the thread does not outlive the
            // test.
            peer.interrupt();
        }
    }

    @Test
    public void missingLinkShowsTheErrorAndCloses() {
        // With no link the screen shows an error dialog, and that dialog's button closes the
        // screen.
        apk_xazi activity = download(null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有收到下载链接", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sizeTextIsInBytesKilobytesAndMegabytes() throws Exception {
        // formatSize is reached by reflection. The activity is built with no link only to have an
        // instance to call it on.
        Method formatSize = apk_xazi.class.getDeclaredMethod("formatSize", long.class);
        formatSize.setAccessible(true);
        apk_xazi activity = download(null, null);
        // Below 1024 the count is shown in bytes. 1536 / 1024 gives 1.5 KB, and 1572864 / 1048576
        // gives 1.5 MB.
        assertEquals("0 B", formatSize.invoke(activity, 0L));
        assertEquals("1023 B", formatSize.invoke(activity, 1023L));
        assertEquals("1.5 KB", formatSize.invoke(activity, 1536L));
        assertEquals("1.5 MB", formatSize.invoke(activity, 1572864L));
    }
}
