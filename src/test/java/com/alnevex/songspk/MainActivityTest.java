/*
 * Tests MainActivity's own behaviour: the starting section with its five language tabs, the
 * two-press exit on back, the prompt shown on later launches with its Later, Never and Like
 * buttons, the version check against the simulated site, and the drawer items that start other
 * activities. Each launchMain() builds a new activity over the same preferences. A test can
 * therefore follow prompt answers and other stored state from one launch to the next.
 */
package com.alnevex.songspk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnevex.songspk.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsLatestAlbumsWithTheLanguageTabs() throws Exception {
        MainActivity activity = launchMain();
        assertEquals("Latest Albums", title(activity));
        assertEquals(Arrays.asList("Hindi", "Pop", "Remix", "Marathi", "Punjabi"),
                tabs(activity.getWindow().getDecorView()));
    }

    @Test
    public void backOnceToastsAndTwiceWithinThreeSecondsExits() throws Exception {
        MainActivity activity = launchMain();
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Idling 3001 ms goes just past the three-second window. The next press then counts as a
        // first press again, and only the press after it finishes the activity.
        ShadowLooper.idleMainLooper(3001, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse("the first press has expired", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookPromptFollowsLaterNeverAndLike() throws Exception {
        launchMain();
        assertNull("no prompt on the first launch after the intro", facebookPrompt());
        launchMain();
        // Later keeps the prompt for the next launch, and Never stops it.
        clickPrompt(DialogInterface.BUTTON_NEUTRAL);
        launchMain();
        clickPrompt(DialogInterface.BUTTON_NEGATIVE);
        // ShadowDialog.reset() clears the dialogs already shown, so a prompt from an earlier
        // launch is not found again.
        ShadowDialog.reset();
        launchMain();
        assertNull("Never stops the prompt", facebookPrompt());

        // Setting "fbLiked" to 1 brings the prompt back on the next launch, as clickPrompt
        // asserts. Like then opens the app's page and stops the prompt for good.
        prefs().edit().putInt("fbLiked", 1).commit();
        MainActivity activity = launchMain();
        clickPrompt(DialogInterface.BUTTON_POSITIVE);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://m.facebook.com/000000000000000", facebook.getDataString());
        ShadowDialog.reset();
        launchMain();
        assertNull("Like stops the prompt", facebookPrompt());
    }

    /**
     * The prompt is the first showing dialog of the support library's AlertDialog type. That test
     * keeps it apart from framework dialogs such as the update dialog.
     */
    private static android.support.v7.app.AlertDialog facebookPrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return (android.support.v7.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void clickPrompt(int button) throws Exception {
        android.support.v7.app.AlertDialog prompt = facebookPrompt();
        assertNotNull("Like us on Facebook", prompt);
        prompt.getButton(button).performClick();
        idle();
    }

    @Test
    public void versionCheckOffersANewerVersionOnly() throws Exception {
        // Version code 1 matches the app's own "1.0 (1)", so no dialog appears. Code 2 is newer,
        // so the update dialog shows, and Update opens the download address.
        site.setVersionCode(1);
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        site.setVersionCode(2);
        MainActivity activity = launchMain();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("Update", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ignore", update.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Later", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://updates.example/XTunes.APK",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerOpensDownloadsSettingsAndFeedback() throws Exception {
        MainActivity activity = launchMain();
        chooseDrawer(activity, R.id.downloads);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        chooseDrawer(activity, R.id.settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        chooseDrawer(activity, R.id.feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The feedback e-mail goes through a chooser, and its body is Utils.genConfig's text,
        // including the version line.
        assertEquals(Utils.genConfig(activity), email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0 (1)"));
        // None of these drawer items changes the current section's title.
        assertEquals("Latest Albums", title(activity));
    }
}
