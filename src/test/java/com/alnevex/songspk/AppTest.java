package com.alnevex.songspk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnevex.songspk.adapter.ViewPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import site.SiteStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the site stand-in, driving it as its user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SiteStandIn site;

    /** The app's AsyncTasks run one at a time, as AsyncTask.execute does, and are counted. */
    private static final ExecutorService TASKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "app-tasks");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger RUNNING = new AtomicInteger();

    @Before
    public void startSite() throws Exception {
        site = SiteStandIn.start();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            TASKS.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopSite() {
        site.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** MainActivity as on a launch after the intro, its first loads finished. */
    protected static MainActivity launchMain() throws Exception {
        prefs().edit().putBoolean("newApp", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Lets the main looper and the app's background tasks run until done holds. The clock moves
     * on too, for work delayed by a library (Picasso delivers images in batches).
     */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** Waits until the app's tasks are done and the main looper has handled their results. */
    protected static void idle() throws Exception {
        waitFor(() -> RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected static void chooseDrawer(MainActivity activity, int itemId) throws Exception {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The tab titles of the pager that is showing. */
    protected static List<String> tabs(View root) {
        TabLayout tabLayout = visible(root, TabLayout.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** The list on tab i of the pager that is showing. */
    protected static RecyclerView tabList(View root, int i) {
        ViewPager pager = visible(root, ViewPager.class);
        View page = ((ViewPagerAdapter) pager.getAdapter()).getItem(i).getView();
        return page.findViewById(R.id.latest_recyclerview);
    }

    /** The names a list shows, row by row. */
    protected static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = bind(list, i);
            TextView name = row.findViewById(R.id.album_name);
            names.add((name != null ? name : (TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View bind(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Taps row i of a list as the user does. */
    protected static void tap(RecyclerView list, int i) {
        bind(list, i).performClick();
    }

    /** Taps an album row of the main screen and opens the album screen it starts. */
    protected static AlbumActivity openAlbum(MainActivity main, RecyclerView list, int row) throws Exception {
        tap(list, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        idle();
        return album;
    }

    protected static SearchView searchView(MainActivity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Submits a query in the toolbar's search box; returns the results fragment's view. */
    protected static View search(MainActivity activity, String query) throws Exception {
        searchView(activity).setQuery(query, true);
        idle();
        return section(activity, "s");
    }

    /** The view of the main screen's fragment with this tag: a section "0".."6" or search "s". */
    protected static View section(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The first view of the given class that is shown under root, depth first. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T visible(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = visible(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
