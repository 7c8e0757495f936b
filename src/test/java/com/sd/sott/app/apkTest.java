/*
 * Robolectric tests of the app detail screen apk. Each test builds apk from an intent whose extras
 * are all strings, then reads its texts, the download button and the screenshot flipper. Installed
 * apps are registered with the shadow package manager so that the button's label and the version
 * text can be checked against them.
 */
package com.sd.sott.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sd.sott.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class apkTest {

    /** The detail screen as app's list starts it: every extra a string. */
    private static apk open(String... keysAndValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), apk.class);
        // The arguments are read as key, value pairs: index 0 is a key, index 1 its value, and so
        // on, so callers pass an even count.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Robolectric.buildActivity(apk.class, intent).setup().get();
    }

    private static String text(apk activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Registers a package under the given name and version, so apk finds it installed when it
     * looks up the apkid extra.
     */
    private static void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void detailShowsTheExtrasWithDefaultsForMissingOnes() {
        // The name is given with spaces around it and is expected trimmed. A zuozei of the text
        // null, a blank jexo_text and a missing API level each show their default text.
        apk activity = open("text", "  Jump小鸟 ", "apkid", "com.example.niao", "apkbuild", "1.2",
            "daxou", "2.5 MB", "zuozei", "null", "build", "手机、平板", "jexo_text", " ", "extra", "无需联网");
        assertEquals("Jump小鸟", text(activity, R.id.tvAppName2));
        assertEquals("包名: com.example.niao", text(activity, R.id.tvPackage));
        assertEquals("版本: 1.2", text(activity, R.id.tvVersion));
        assertEquals("大小: 2.5 MB", text(activity, R.id.tvSize));
        assertEquals("上传者: 未知", text(activity, R.id.tvUploader));
        assertEquals("支持设备: 手机、平板", text(activity, R.id.tvDevice));
        assertEquals("最低支持: 未知", text(activity, R.id.tvApi));
        assertEquals("暂无简介", text(activity, R.id.tvDesc));
        assertEquals("无需联网", text(activity, R.id.tvExtra));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extraLayout).getVisibility());
        assertEquals("下载", text(activity, R.id.btnDownload));

        // With no https extra, the button only reports the missing link in a toast.
        activity.findViewById(R.id.btnDownload).performClick();
        assertEquals("下载链接不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadStartsTheDownloadScreen() {
        // The https extra becomes download_url, and the name becomes app_name, in the intent for
        // apk_xazi.
        apk activity = open("text", "Jump小鸟", "https", "http://127.0.0.1:1/apks/niao.apk");
        activity.findViewById(R.id.btnDownload).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(apk_xazi.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/apks/niao.apk", started.getStringExtra("download_url"));
        assertEquals("Jump小鸟", started.getStringExtra("app_name"));
    }

    @Test
    public void buttonFollowsTheInstalledVersionComparedByNumbers() {
        // Versions are compared by their numbers. Installed 1.1 against offered 1.2 gives the
        // update label and appends the installed version to the version text.
        install("com.example.old", "1.1");
        apk older = open("apkid", "com.example.old", "apkbuild", "1.2");
        assertEquals("更新", text(older, R.id.btnDownload));
        assertEquals("版本: 1.2 (已安装: 1.1)", text(older, R.id.tvVersion));

        // Installed 1.10 against offered 1.9: as numbers 10 is above 9, so the app counts as
        // current and the button opens it, although the strings sort the other way.
        install("com.example.newer", "1.10");
        assertEquals("打开", text(open("apkid", "com.example.newer", "apkbuild", "1.9"), R.id.btnDownload));

        // 1.2 and 1.2.0 compare as equal, and when they are equal the version text has no
        // installed suffix.
        install("com.example.same", "1.2");
        apk same = open("apkid", "com.example.same", "apkbuild", "1.2.0");
        assertEquals("打开", text(same, R.id.btnDownload));
        assertEquals("版本: 1.2.0", text(same, R.id.tvVersion));
    }

    @Test
    public void screenshotsStepAndOpenFullSize() {
        // The test expects only png1 and png2 to become pages. Among the extras, png and pngA
        // carry no number, and png3 is empty.
        apk activity = open("png1", "http://127.0.0.1:1/1.png", "png2", "http://127.0.0.1:1/2.png",
            "png", "http://127.0.0.1:1/x.png", "pngA", "http://127.0.0.1:1/y.png", "png3", "");
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        assertEquals(2, flipper.getChildCount());
        assertEquals("1/2", text(activity, R.id.tvIndicator));
        // Next and previous move the indicator between 1/2 and 2/2.
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("2/2", text(activity, R.id.tvIndicator));
        activity.findViewById(R.id.btnPrev).performClick();
        assertEquals("1/2", text(activity, R.id.tvIndicator));

        // Tapping a screenshot opens a dialog that holds the full-size image view.
        flipper.getChildAt(0).performClick();
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.ivFullImage);
        assertNotNull(full);
    }
}
