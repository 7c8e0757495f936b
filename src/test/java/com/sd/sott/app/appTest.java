/*
 * Robolectric tests of the category list app and the search screen app_xoso, against the local
 * store server that is started before each test and stopped after it. Loading is asynchronous, so
 * each check first waits until the list has an adapter or the error text is visible. Rows exist as
 * views only after the shadow list populates them.
 */
package com.sd.sott.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sd.sott.R;
import com.sd.sott.store;
import com.sd.sott.stub.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class appTest {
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
     * Starts app with the category's name and id, the same extras main sends when a category row
     * is tapped.
     */
    private app openCategory(String id, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), app.class)
            .putExtra("category_name", name)
            .putExtra("category_id", id);
        app activity = Robolectric.buildActivity(app.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        TextView error = activity.findViewById(R.id.tvError);
        // Either outcome ends the wait: an adapter when results arrive, or a visible error when
        // the request fails or the category is empty.
        store.waitFor(() -> list.getAdapter() != null || error.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * populateItems must run first, so that the row views exist to read.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void categoryListsOnlyItsAppsAndOpensOneWithItsExtras() throws Exception {
        app activity = openCategory("1", "游戏");
        ListView list = activity.findViewById(R.id.listView);
        // Only the two apps of category 1 are listed.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Jump小鸟", name(list, 0));
        assertEquals("2.5 MB", ((TextView) list.getChildAt(0).findViewById(R.id.tvSize)).getText().toString());
        assertEquals("jump跳棋", name(list, 1));

        // The tap passes the app's fields to apk as string extras under the detail screen's keys.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(apk.class.getName(), started.getComponent().getClassName());
        assertEquals("Jump小鸟", started.getStringExtra("text"));
        assertEquals("com.example.niao", started.getStringExtra("apkid"));
        assertEquals("1.2", started.getStringExtra("apkbuild"));
        assertEquals("2.5 MB", started.getStringExtra("daxou"));
        assertEquals("手机、平板", started.getStringExtra("build"));
        assertEquals(shop.getUrl() + "apks/niao.apk", started.getStringExtra("https"));
        // relative icon and screenshot paths are resolved against the store's base_url
        assertEquals(shop.getUrl() + "icons/niao.png", started.getStringExtra("ic"));
        assertEquals(shop.getUrl() + "screenshots/niao2.png", started.getStringExtra("png2"));
    }

    @Test
    public void emptyCategorySaysSo() throws Exception {
        TextView error = openCategory("3", "阅读").findViewById(R.id.tvError);
        assertEquals("这个分类下还没有应用", error.getText().toString());
    }

    @Test
    public void failedRequestShowsItsError() throws Exception {
        // Stopping the server first makes the request fail, so the error text starts with ERROR:.
        shop.stop();
        TextView error = openCategory("1", "游戏").findViewById(R.id.tvError);
        assertTrue(error.getText().toString().startsWith("ERROR:"));
    }

    @Test
    public void searchListsTheMatchingAppsIgnoringCaseAndOpensOne() throws Exception {
        app_xoso activity = Robolectric.buildActivity(app_xoso.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        EditText keyword = activity.findViewById(R.id.etKeyword);
        View search = activity.findViewById(R.id.btnSearch);

        // An empty keyword only shows a toast: the progress bar stays hidden and nothing loads, so
        // the list still has no adapter.
        search.performClick();
        assertEquals("请输入要搜索的应用名称", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(list.getAdapter());

        // Upper-case JUMP matches both names because app_xoso lower-cases the keyword and each
        // name before comparing them.
        keyword.setText("JUMP");
        search.performClick();
        store.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("jump跳棋", name(list, 1));
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(apk.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.tiaoqi", started.getStringExtra("apkid"));
        assertEquals(shop.getUrl() + "apks/tiaoqi.apk", started.getStringExtra("https"));

        // A keyword that matches no name shows app_xoso's own empty text instead of the category
        // one.
        keyword.setText("地图");
        search.performClick();
        TextView error = activity.findViewById(R.id.tvError);
        store.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("没有找到相关应用", error.getText().toString());
    }
}
