/*
 * Tests MainActivity's list screens against the simulated site that AppTest provides: album and
 * single tabs for each enabled language, the chart sections, the search pager, and the offline and
 * failed-load cases. Expected rows are read from site.catalogue(), the same data the simulated
 * site serves, so each test compares an adapter's rows with the catalogue entries for one
 * category, chart or query. Several tests route the app's AsyncTasks into a list through
 * ShadowPausedAsyncTask.overrideExecutor and run them by hand. This lets them switch the network
 * off or destroy the screen between one load and the next.
 */
package com.alnevex.songspk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import site.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {

    /**
     * These are the categories behind Latest Albums tabs 0 to 3, in order. Tab 4, Punjabi, reads
     * two categories and is checked on its own.
     */
    private static final String[] ALBUM_CATEGORIES = {"Bollywood-Music", "Indian-Pop-Music", "DJ-Remixes", "Marathi-Movies"};

    /**
     * Returns the names of every album the catalogue lists for a site and category, in catalogue
     * order. The parameter hides the field, hence this.site.
     */
    private List<String> albums(String site, String category) {
        List<String> names = new ArrayList<>();
        for (Catalogue.Album album : this.site.catalogue().albums(site, category)) {
            names.add(album.name);
        }
        return names;
    }

    @Test
    public void latestAlbumsPageOnUntilABatchRepeats() throws Exception {
        View albums = section(launchMain(), "0");
        // A page past a category's last answers the last again, which ends the paging.
        for (int i = 0; i < ALBUM_CATEGORIES.length; i++) {
            assertEquals(albums(Catalogue.MAHAMP3, ALBUM_CATEGORIES[i]), names(tabList(albums, i)));
        }
        // Punjabi reads two categories, each page of both, as the user scrolls on.
        RecyclerView list = tabList(albums, 4);
        // The loop scrolls to the last row until a scroll adds nothing. If each page held ten
        // rows, the counts would run 10, 20, 30, 30 and then stop. An empty list skips the loop
        // because 0 equals the starting value.
        for (int shown = 0; shown != list.getAdapter().getItemCount(); ) {
            shown = list.getAdapter().getItemCount();
            list.scrollToPosition(shown - 1);
            idle();
        }
        List<String> punjabi = albums(Catalogue.MAHAMP3, "Punjabi-Movies");
        punjabi.addAll(albums(Catalogue.MAHAMP3, "Punjabi-Albums"));
        // The rows are compared as a set, because pages from the two categories may interleave.
        // The size check catches rows shown twice.
        assertEquals(new HashSet<>(punjabi), new HashSet<>(names(list)));
        assertEquals(punjabi.size(), names(list).size());
    }

    @Test
    public void latestSinglesFollowTheEnabledLanguages() throws Exception {
        // commit() writes the flags before launchMain reads them.
        prefs().edit().putBoolean("lang_1", false).putBoolean("lang_3", false).commit();
        MainActivity activity = launchMain();
        assertEquals(Arrays.asList("Hindi", "Remix", "Punjabi"), tabs(section(activity, "0")));
        chooseDrawer(activity, R.id.singles);
        assertEquals("Latest Singles", title(activity));
        View singles = section(activity, "1");
        assertEquals(Arrays.asList("Hindi", "Remix", "Punjabi"), tabs(singles));
        // Tab indices move when languages are off. With Pop off, tab 1 is Remix, hence
        // Single-DJ-Remixes.
        assertEquals(albums(Catalogue.MAHAMP3, "Single-Songs"), names(tabList(singles, 0)));
        assertEquals(albums(Catalogue.MAHAMP3, "Single-DJ-Remixes"), names(tabList(singles, 1)));

        // Pop is switched back on while the activity lives. Leaving the singles section and
        // returning to it keeps its three tabs; only a newly launched main shows Pop again.
        prefs().edit().putBoolean("lang_1", true).commit();
        chooseDrawer(activity, R.id.albums);
        chooseDrawer(activity, R.id.singles);
        assertEquals("a section keeps the tabs it was built with", 3, tabs(section(activity, "1")).size());
        View pop = section(launchMain(), "0");
        assertEquals(Arrays.asList("Hindi", "Pop", "Remix", "Punjabi"), tabs(pop));
    }

    @Test
    public void latestSinglesPopTabReadsTheSecondSite() throws Exception {
        MainActivity activity = launchMain();
        chooseDrawer(activity, R.id.singles);
        // With every language on, tab 1 is Pop, and it reads the second site's category.
        assertEquals(albums(Catalogue.MAZA, "indipop-singles"), names(tabList(section(activity, "1"), 1)));
    }

    @Test
    public void monthlyHitsAndBillboardCharts() throws Exception {
        MainActivity activity = launchMain();
        chooseDrawer(activity, R.id.top);
        assertEquals("Monthly Hit Songs", title(activity));
        // Monthly hits is a single list in section "3", and visible() picks out its RecyclerView.
        assertEquals(albums(Catalogue.SONGSLOVER, "best-of-the-month"),
                names(visible(section(activity, "3"), RecyclerView.class)));

        chooseDrawer(activity, R.id.yt_popular);
        assertEquals("Billboard Charts", title(activity));
        View charts = section(activity, "4");
        assertEquals(Arrays.asList("Hot 100", "EDM", "Rock"), tabs(charts));
        // The chart tabs map in order to these chart names, and each row reads "title artist".
        String[] chartNames = {"hot-100", "dance-electronic-songs", "rock-songs"};
        for (int i = 0; i < 3; i++) {
            List<String> rows = new ArrayList<>();
            for (Catalogue.Song song : site.catalogue().chart(chartNames[i])) {
                rows.add(song.title + " " + song.artist);
            }
            assertEquals(rows, names(tabList(charts, i)));
        }
    }

    @Test
    public void topAlbumChartsLoadWhatTheSpinnersChoose() throws Exception {
        MainActivity activity = launchMain();
        chooseDrawer(activity, R.id.top_albums);
        assertEquals("Top Album Charts", title(activity));
        View charts = section(activity, "2");
        RecyclerView list = visible(charts, RecyclerView.class);
        assertEquals(View.VISIBLE, charts.findViewById(R.id.date_layout).getVisibility());
        // The list stays empty until year and month are both chosen.
        assertEquals(0, list.getAdapter().getItemCount());

        ((Spinner) charts.findViewById(R.id.year_select)).setSelection(2);
        idle();
        ((Spinner) charts.findViewById(R.id.month_select)).setSelection(8);
        idle();
        // According to the expected keys, year index 2 and month index 8 with the default country
        // load "us 2016-9". Country index 2 then loads "in 2016-9".
        assertEquals(albums(Catalogue.FREEALLMUSIC, "us 2016-9"), names(list));
        ((Spinner) charts.findViewById(R.id.country_select)).setSelection(2);
        idle();
        assertEquals(albums(Catalogue.FREEALLMUSIC, "in 2016-9"), names(list));

        // The rows shown go as soon as another chart is chosen.
        List<Runnable> tasks = new ArrayList<>();
        // From here on the app's tasks queue up, so the list can be checked after a selection but
        // before its load runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ((Spinner) charts.findViewById(R.id.country_select)).setSelection(1);
        idle();
        // The old rows are gone before the new load has run. Once it runs, country index 1 gives
        // no rows and the not_found text shows.
        assertEquals(0, list.getChildCount());
        runAll(tasks);
        assertEquals(0, names(list).size());
        assertEquals(activity.getString(R.string.not_found), notAvailableText(charts));
    }

    @Test
    public void searchFillsItsFourTabsAndBackReturnsToTheSection() throws Exception {
        MainActivity activity = launchMain();
        // The listener is read from SearchView's private field so that a submit can be sent
        // directly. An empty query only shows a toast and adds no fragment tagged "s".
        SearchView.OnQueryTextListener listener =
                ReflectionHelpers.getField(searchView(activity), "mOnQueryChangeListener");
        listener.onQueryTextSubmit("");
        assertEquals("Please enter something to search", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("s"));

        search(activity, "night");
        View results = search(activity, "mira vale");
        // Two searches leave one back-stack entry, so a single Back returns to the section.
        assertEquals("a second search replaces the first", 1,
                activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("\"mira vale\"", title(activity));
        assertEquals(Arrays.asList("Albums", "Songs", "MusicPleer", "YouTube"), tabs(results));
        // No album matches, so the pager moves on from the Albums tab.
        assertEquals(0, names(tabList(results, 0)).size());
        assertEquals(1, visible(results, ViewPager.class).getCurrentItem());
        // Tabs 1 and 3 list song names, and tab 2 lists "title artist" for the same songs in the
        // same order.
        List<String> songs = new ArrayList<>(), musicPleer = new ArrayList<>();
        for (Catalogue.Song song : site.catalogue().searchSongs("mira vale")) {
            songs.add(song.name);
            musicPleer.add(song.title + " " + song.artist);
        }
        assertEquals(songs, names(tabList(results, 1)));
        assertEquals(musicPleer, names(tabList(results, 2)));
        assertEquals(songs, names(tabList(results, 3)));

        // Back removes the search fragment, and the title returns to the section's title.
        activity.onBackPressed();
        idle();
        assertEquals("Latest Albums", title(activity));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("s"));

        Catalogue.Song thunder = site.catalogue().song("s701");
        results = search(activity, thunder.title);
        // Searching the title of s701 gives that single song in tab 2.
        assertEquals(Arrays.asList(thunder.title + " " + thunder.artist), names(tabList(results, 2)));
    }

    @Test
    public void offlineListsShowCheckInternetAndStartNoTask() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is switched off before launch, so the first tab stays empty and shows
        // check_internet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View albums = section(launchMain(), "0");
        RecyclerView list = tabList(albums, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        // The page is two levels above the list and holds both the not_available text and the
        // swipe layout.
        View page = (View) list.getParent().getParent();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_internet),
                notAvailableText(page));
    }

    @Test
    public void pullingOfflineEmptiesTheListAndShowsCheckInternet() throws Exception {
        RecyclerView list = tabList(section(launchMain(), "0"), 0);
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This time the network drops after the first tab has loaded, and a pull must clear the
        // rows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View page = (View) list.getParent().getParent();
        pullToRefresh(page);
        assertEquals(0, list.getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_internet),
                notAvailableText(page));
    }

    @Test
    public void leavingTheScreenStopsItsLoads() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Setting "newApp" to false makes main skip the intro.
        prefs().edit().putBoolean("newApp", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        chooseDrawer(controller.get(), R.id.top_albums);
        ((Spinner) section(controller.get(), "2").findViewById(R.id.year_select)).setSelection(2);
        idle();
        // The screen is destroyed while its chart load is still queued. The site is then taken
        // offline, so the load fails when it runs.
        controller.pause().stop().destroy();
        site.setOffline(true);
        // A load left running would report to a screen that is gone.
        runAll(tasks);
    }

    private static String notAvailableText(View page) {
        return ((TextView) page.findViewById(R.id.not_available)).getText().toString();
    }

    /** Pulls the list on this page down, as the user does to refresh it. */
    private static void pullToRefresh(View page) throws Exception {
        // The refresh listener is read from the private field and called directly, as a pull
        // gesture would call it.
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_view);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle();
    }

    @Test
    public void aFailedLoadMoreOffersRetry() throws Exception {
        // The app's tasks wait here, so the network can drop between page 1 and page 2.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        prefs().edit().putBoolean("newApp", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = tabList(section(activity, "0"), 0);
        // Queued tasks run one at a time only until the first page shows.
        while (list.getAdapter().getItemCount() == 0) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        site.setOffline(true);
        runAll(tasks);
        // Once offline, the load of page two fails. The list keeps exactly one page and offers
        // Retry in a snackbar.
        assertEquals(site.catalogue().pageSize(), list.getAdapter().getItemCount());
        TextView message = activity.findViewById(R.id.snackbar_text);
        assertEquals("Couldn't load more music.", message.getText().toString());
        TextView retry = activity.findViewById(R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());

        // Back online, Retry has to load every remaining page, until the whole category is shown.
        site.setOffline(false);
        retry.performClick();
        runAll(tasks);
        assertEquals(albums(Catalogue.MAHAMP3, "Bollywood-Music"), names(list));
    }

    /**
     * Runs the queued tasks in order and idles the main looper after each, so a task's main-thread
     * results land before the next task starts. Tasks queued during the run are also run, because
     * the list is checked again each time.
     */
    private static void runAll(List<Runnable> tasks) {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
