/*
 * Robolectric tests of the home screen main and the banner page main_png, against the local store
 * server that is started before each test and stopped after it. startMain waits until the category
 * list has rows or the error text is visible. The tests then check the category rows, the update
 * dialog and its version comparison, and the banner flipper. They also check the connection error
 * with its refresh and help, the exit dialog, and the way main_png lays out its image.
 */
package com.sd.sott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sd.sott.app.apk_xazi;
import com.sd.sott.app.app;
import com.sd.sott.stub.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class mainTest {
    private server shop;

    @Before
    public void startStore() throws Exception {
        shop = store.start();
    }

    @After
    public void stopStore() {
        shop.stop();
    }

    /**
     * setup runs the whole lifecycle, but loading is asynchronous, so the helper returns only
     * after one of the two outcomes.
     */
    private main startMain() throws Exception {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.listContainer);
        TextView error = activity.findViewById(R.id.tvError);
        store.waitFor(() -> list.getChildCount() > 0 || error.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Clicks a dialog button, then runs what the click posted on the main looper.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void homeListsTheStoreCategoriesAndOpensOne() throws Exception {
        main activity = startMain();
        LinearLayout list = activity.findViewById(R.id.listContainer);
        // The store has three categories, listed in its order.
        assertEquals(3, list.getChildCount());
        assertEquals("游戏", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText());
        assertEquals("阅读", ((TextView) list.getChildAt(2).findViewById(R.id.tvName)).getText());
        ImageView imageIcon = list.getChildAt(0).findViewById(R.id.ivIcon);
        // The first category's icon is fetched, so the test waits for a bitmap. The second is
        // expected to keep the launcher icon.
        store.waitFor(() -> imageIcon.getDrawable() instanceof BitmapDrawable);
        ImageView emojiIcon = list.getChildAt(1).findViewById(R.id.ivIcon);
        assertEquals(R.drawable.ic_launcher, shadowOf(emojiIcon.getDrawable()).getCreatedFromResId());

        // A row opens app with the category's id and name as extras.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("category_id"));
        assertEquals("工具", started.getStringExtra("category_name"));
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() throws Exception {
        main activity = startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the app's default version, the dialog offers the server's 1.1.0. Accepting it
        // downloads the store's own APK through apk_xazi.
        assertTrue(message(dialog).contains("最新版本: 1.1.0"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(apk_xazi.class.getName(), started.getComponent().getClassName());
        assertEquals(shop.getUrl() + "apks/sott.apk", started.getStringExtra("download_url"));
    }

    @Test
    public void versionComparisonGoesByNumbers() throws Exception {
        // 1.10.0 is newer than the store's 1.1.0 although it sorts before it as text
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.sd.sott").versionName = "1.10.0";
        startMain();
        // An installed version above the server's gets the mismatch message instead of an update
        // offer.
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("当前版本与服务器版本不匹配"));

        // reset clears the last dialog, so the null check below sees only what the second start
        // showed.
        ShadowAlertDialog.reset();
        // Installed 1.1 equals the server's 1.1.0 as numbers, so no dialog is shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.sd.sott").versionName = "1.1";
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannersStepByHandAndByThemselvesAndOpenTheirPages() throws Exception {
        main activity = startMain();
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        TextView indicator = activity.findViewById(R.id.tvIndicator);
        // There are two banners. Next and previous move the indicator, and then the test waits for
        // the flipper to advance to 2/2 on its own.
        assertEquals(View.VISIBLE, flipper.getVisibility());
        assertEquals("1/2", indicator.getText().toString());
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("2/2", indicator.getText().toString());
        activity.findViewById(R.id.btnPrev).performClick();
        assertEquals("1/2", indicator.getText().toString());
        store.waitFor(() -> indicator.getText().toString().equals("2/2"));

        // The first banner opens main_png with its image, text and link. The second opens its link
        // directly with ACTION_VIEW.
        flipper.getChildAt(0).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(main_png.class.getName(), page.getComponent().getClassName());
        assertEquals(shop.getUrl() + "banners/1.png", page.getStringExtra("image_url"));
        assertEquals("新游戏上架：Jump小鸟", page.getStringExtra("text"));
        assertEquals("http://official-site.example/news", page.getStringExtra("link"));

        flipper.getChildAt(1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://official-site.example", browser.getDataString());
    }

    @Test
    public void unreachableStoreShowsTheErrorAndRefreshLoadsAgain() throws Exception {
        // With the server stopped, the error text starts with the connection failure line, and the
        // refresh button and help hint are shown.
        shop.stop();
        main activity = startMain();
        TextView error = activity.findViewById(R.id.tvError);
        assertTrue(error.getText().toString().startsWith("服务器连接失败\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRefresh).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHelpHint).getVisibility());

        // A new server is started before refresh. Refreshing loads again, and the error is hidden
        // once the three categories arrive.
        shop = store.start();
        activity.findViewById(R.id.btnRefresh).performClick();
        LinearLayout list = activity.findViewById(R.id.listContainer);
        store.waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void storeAnswering404ShowsTheStatus() throws Exception {
        // Pointing sott.server at a missing path makes api throw HTTP 404, which main shows at the
        // end of its error text.
        System.setProperty("sott.server", shop.getUrl() + "nothing/");
        main activity = startMain();
        assertTrue(((TextView) activity.findViewById(R.id.tvError)).getText().toString().endsWith("HTTP 404"));
    }

    @Test
    public void helpLeadsToTheDownloadsAndTheNetworkSettings() throws Exception {
        shop.stop();
        main activity = startMain();
        // The help dialog's neutral button opens the wireless settings. Its positive button opens
        // a second dialog whose positive and negative buttons each open a different download page.
        activity.findViewById(R.id.tvHelpHint).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.tvHelpHint).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        click(choices, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://official-site.example", shadowOf(activity).getNextStartedActivity().getDataString());
        click(choices, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://download-share.example/share", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        main activity = startMain();
        // Exit asks first: the negative button leaves main open, and the positive one finishes it.
        activity.findViewById(R.id.exit).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.exit).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerPageShowsItsImageTextAndLink() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), main_png.class)
            .putExtra("image_url", shop.getUrl() + "banners/1.png")
            .putExtra("text", "新游戏上架")
            .putExtra("link", "http://official-site.example/news");
        // Only create is run, so the image can arrive before the view has been laid out.
        ActivityController<main_png> controller = Robolectric.buildActivity(main_png.class, intent).create();
        main_png activity = controller.get();
        ImageView image = activity.findViewById(R.id.ivAdImage);
        store.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The image arrived before the first layout: its height follows the width once there is one.
        controller.start().postCreate(null).resume().visible();
        store.waitFor(() -> image.getHeight() > 0);
        // The height is the width × 60 / 160, so a width of 320 gives a height of 120.
        assertEquals(image.getWidth() * 60 / 160, image.getHeight());
        TextView text = activity.findViewById(R.id.tvAdText);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("新游戏上架", text.getText().toString());
        // The link button opens the link extra in a view intent.
        activity.findViewById(R.id.btnAdLink).performClick();
        assertEquals("http://official-site.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
