/*
 * Checks the settings screens under Robolectric by clicking their views and asserting on the
 * shared "app_prefs" preferences, the clipboard and the intents each click starts. The first test
 * turns banners off, then runs the stub store and a fresh main screen to show the banner flipper
 * hidden once the list has loaded.
 */
package com.sd.sott.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sd.sott.R;
import com.sd.sott.a;
import com.sd.sott.main;
import com.sd.sott.store;
import com.sd.sott.stub.server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class settingsTest {
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

    /**
     * Takes the next intent from the shadow's queue of started activities, so each call uses up
     * one intent and calls must follow the order of the clicks.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bannerSwitchTakesEffectOnMainsNextLoadAndRowsOpenTheirScreens() throws Exception {
        settings activity = Robolectric.buildActivity(settings.class).setup().get();
        Switch banners = activity.findViewById(R.id.swAd);
        assertTrue(banners.isChecked());
        banners.performClick();
        // With a default of true, false here can only come from a stored false, so the click wrote
        // the setting.
        assertFalse(prefs.getBoolean("ad_enabled", true));

        activity.findViewById(R.id.layoutGuanyin).performClick();
        assertEquals(settings_guanyin.class.getName(), started(activity));
        activity.findViewById(R.id.layoutJexo).performClick();
        assertEquals(settings_jexo.class.getName(), started(activity));

        // The stub store must start before main is built, because store.start sets sott.server to
        // the stub's address.
        server shop = store.start();
        main home = Robolectric.buildActivity(main.class).setup().get();
        LinearLayout list = home.findViewById(R.id.listContainer);
        // Runs the main looper for up to 500 rounds of 20 ms, about 10 seconds, until three rows
        // appear; the server stops only after the list has loaded.
        store.waitFor(() -> list.getChildCount() == 3);
        shop.stop();
        // The banner flipper stays hidden because "ad_enabled" was set to false above.
        assertEquals(View.GONE, home.findViewById(R.id.viewFlipper).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndUpdateLogAndItsRowsWork() {
        settings_guanyin activity = Robolectric.buildActivity(settings_guanyin.class).setup().get();
        assertEquals("版本 1.0.0", text(activity, R.id.tvVersion));
        assertTrue(text(activity, R.id.tvUpdateLog).startsWith("1.0.0\n- 首页分类与轮播图\n"));

        activity.findViewById(R.id.layoutJoinGroup).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.layoutSponsor).performClick();
        assertEquals(settings_zanzui.class.getName(), started(activity));
        activity.findViewById(R.id.layoutWebsite).performClick();
        assertEquals("http://official-site.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // commit writes synchronously, so the flag is stored before the click reads it.
        prefs.edit().putBoolean("permission_agreed", true).commit();
        activity.findViewById(R.id.layoutUserAgreement).performClick();
        // With a default of true, false shows that the agreement row stored false instead of
        // clearing the key.
        assertFalse(prefs.getBoolean("permission_agreed", true));
        assertEquals(a.class.getName(), started(activity));
    }

    @Test
    public void introductionAndSponsorScreens() {
        settings_jexo intro = Robolectric.buildActivity(settings_jexo.class).setup().get();
        assertTrue(text(intro, R.id.tvContent).startsWith("苏打商店是一款为安卓4设备准备的应用商店。\n"));

        settings_zanzui sponsor = Robolectric.buildActivity(settings_zanzui.class).setup().get();
        assertNotNull(((ImageView) sponsor.findViewById(R.id.ivWechat)).getDrawable());
        assertNotNull(((ImageView) sponsor.findViewById(R.id.ivAlipay)).getDrawable());
        sponsor.findViewById(R.id.ivBack).performClick();
        // The back arrow only finishes the screen and starts nothing.
        assertTrue(sponsor.isFinishing());
    }
}
