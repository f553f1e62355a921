/*
 * Robolectric tests of the first-run path, where a fresh MainActivity start hands off to
 * IntroActivity and that screen's Done or Skip button sets "newApp" to false and starts
 * MainActivity again. Done also writes one "lang_N" flag per language from the toggles on the
 * intro's last page; Skip writes none. The same flags are then changed from the settings screen
 * and read back through the language tabs that a new MainActivity builds. The last test starts the
 * messaging service with intent extras and checks what each posted notification shows and which
 * screen or link it opens.
 */
package com.alnevex.songspk;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.alnevex.songspk.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchTest extends AppTest {

    /** The intro as the first launch of MainActivity starts it. */
    private static IntroActivity intro() throws Exception {
        // setup() runs create, start and resume. The main screen's next started activity must be
        // the intro, and that same intent is replayed into a new IntroActivity so the intro starts
        // exactly as main asked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only activities started after this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        idle();
        return intro;
    }

    private static void assertOpensMain(IntroActivity intro) {
        // Reading with true as the fallback proves "newApp" was written as false and is not merely
        // missing; the intro must also start main and finish itself.
        assertFalse(prefs().getBoolean("newApp", true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void firstLaunchIntroSavesTheCheckedLanguages() throws Exception {
        IntroActivity intro = intro();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // The language toggles are clicked only after the pager has moved to its last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        intro.findViewById(R.id.rb2).performClick();
        intro.findViewById(R.id.rb4).performClick();
        intro.findViewById(R.id.done).performClick();
        idle();
        assertOpensMain(intro);
        // Each flag is read with the opposite of its expected value as the fallback, so a missing
        // key fails. For lang_1 the expectation is false with fallback true, and for lang_0 it is
        // true with fallback false. So rb2 and rb4 cleared lang_1 and lang_3, and Done wrote true
        // for the other three.
        for (int i = 0; i < 5; i++) {
            assertEquals("lang_" + i, i != 1 && i != 3, prefs().getBoolean("lang_" + i, i == 1 || i == 3));
        }
        // With lang_1 (Pop) and lang_3 (Marathi) off, a new main shows three of its five tabs and
        // keeps their order.
        View albums = section(launchMain(), "0");
        assertEquals(Arrays.asList("Hindi", "Remix", "Punjabi"), tabs(albums));
    }

    @Test
    public void doneAfterRotatingTheIntroStillSavesTheLanguages() throws Exception {
        // The intro is built directly, without main, and recreate() then destroys and rebuilds it
        // as a configuration change does. The rebuilt instance must still show the toggles and
        // save them on Done.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        IntroActivity intro = controller.recreate().get();
        idle();
        intro.findViewById(R.id.rb2).performClick();
        intro.findViewById(R.id.done).performClick();
        assertOpensMain(intro);
        assertFalse(prefs().getBoolean("lang_1", true));
        assertTrue(prefs().getBoolean("lang_0", false));
    }

    @Test
    public void skipOpensMainAndLeavesTheLanguages() throws Exception {
        IntroActivity intro = intro();
        intro.findViewById(R.id.skip).performClick();
        idle();
        assertOpensMain(intro);
        // Skip must leave no key starting with "lang_" in the preferences.
        for (String key : prefs().getAll().keySet()) {
            assertFalse(key, key.startsWith("lang_"));
        }
    }

    @Test
    public void settingsLanguagesAndAboutFacebook() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The settings fragment sits in android.R.id.content, and its ListView has one row per
        // preference, which click() finds by identity.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Tapping the lang_1 row turns it off. A new main then drops only the Pop tab and shows
        // four of the five tabs.
        click(list, fragment.findPreference("lang_1"));
        assertFalse(prefs().getBoolean("lang_1", true));
        View albums = section(launchMain(), "0");
        assertEquals(Arrays.asList("Hindi", "Remix", "Marathi", "Punjabi"), tabs(albums));

        click(list, fragment.findPreference("about"));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        ArrayList<View> rows = new ArrayList<>();
        // The about dialog's row is found by its about_facebook text in the dialog's view tree.
        // rows.get(0) throws if no view has that text.
        about.getWindow().getDecorView().findViewsWithText(rows,
                settings.getString(R.string.about_facebook), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        Intent facebook = shadowOf(settings).getNextStartedActivity();
        // The row must open the app's page in a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://m.facebook.com/000000000000000", facebook.getDataString());
    }

    /**
     * Rows are matched with ==, because the adapter's item for a row is the Preference object
     * itself. performItemClick needs a row view, so getView builds one with no recycled view. If
     * no row holds the preference, the method throws an AssertionError.
     */
    private static void click(ListView list, Object preference) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference);
    }

    /** A push as the host delivers it; returns the notification it posts. */
    private static Notification push(String... extras) throws Exception {
        // The extras are taken as key/value pairs, so ("intent", "link", "title", "New album")
        // becomes intent=link and title=New album. An odd count throws at extras[i + 1]. The
        // method waits until the notification under id 0 is a different object from the one it saw
        // before. Each push therefore has to post a new Notification under id 0.
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification before = notifications.getNotification(0);
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        waitFor(() -> notifications.getNotification(0) != before);
        return notifications.getNotification(0);
    }

    private static Intent opens(Notification notification) {
        // The shadow of the notification's PendingIntent gives back the intent that a tap would
        // send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesPostANotificationThatOpensTheirTarget() throws Exception {
        // A "link" push opens its URL in a VIEW intent and carries no big picture.
        Notification link = push("intent", "link", "title", "New album", "body", "Out now",
                "link", "https://example.com/new");
        assertEquals("New album", link.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Out now", link.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, opens(link).getAction());
        assertEquals("https://example.com/new", opens(link).getDataString());
        assertNull(link.extras.get(Notification.EXTRA_PICTURE));

        // An "fb" push opens its own link if it has one, and otherwise the app's page.
        Intent fb = opens(push("intent", "fb", "title", "t", "body", "b",
                "link", "https://m.facebook.com/post/1"));
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://m.facebook.com/post/1", fb.getDataString());
        assertEquals("without a link, the app's page", "https://m.facebook.com/000000000000000",
                opens(push("intent", "fb", "title", "t", "body", "b")).getDataString());

        // A "news" push with "img" opens main and carries the downloaded picture. A push without
        // any "intent" extra also opens main.
        Notification main = push("intent", "news", "title", "t", "body", "b",
                "img", "https://www.mahamp3.me/covers/bm1.jpg");
        assertEquals(MainActivity.class.getName(), opens(main).getComponent().getClassName());
        assertNotNull(main.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("a push with no target opens the app", MainActivity.class.getName(),
                opens(push("title", "Plain", "body", "b")).getComponent().getClassName());
    }
}
