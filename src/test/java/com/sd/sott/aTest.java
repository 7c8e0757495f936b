/*
 * Robolectric tests of the consent screen a. Each test builds a with setup, then either answers
 * the agreement dialog or presets the stored flag. It then checks the permission_agreed
 * preference, the next activity started and whether a is finishing.
 */
package com.sd.sott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class aTest {
    /**
     * This is the same preferences file that a reads, so a test can preset or inspect its consent
     * flag.
     */
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

    /**
     * Returns the dialog that a showed, after checking that it carries the agreement text and
     * cannot be cancelled, so only its buttons can end it.
     */
    private AlertDialog agreement(a activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.agreement), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void firstStartAsksAndAgreeingOpensMain() {
        a activity = Robolectric.buildActivity(a.class).setup().get();
        agreement(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the asserts read the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("permission_agreed", false));
        assertEquals(main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeingCloses() {
        a activity = Robolectric.buildActivity(a.class).setup().get();
        agreement(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Refusing starts no activity and leaves the flag unset.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("permission_agreed", false));
    }

    @Test
    public void storedConsentGoesStraightToMain() {
        // commit writes synchronously, so the flag is in place before onCreate reads it during
        // setup.
        prefs.edit().putBoolean("permission_agreed", true).commit();
        a activity = Robolectric.buildActivity(a.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
