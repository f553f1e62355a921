/*
 * Hosts the main screen: a navigation drawer switches among content pages that share one frame, a
 * toolbar search lays a result page over them, and an ad banner reloads as pages are added. Each
 * drawer pick, like onCreate, first refills the shared selectedIds array through loadLanguageIds
 * or setIdRange and then builds a page from it, so a refill must run just before each newInstance
 * call. Pages carry index tags that showFragment shows or hides. Search results carry tag s on the
 * back stack, and back or the next drawer pick pops them. Startup also sends first runs to an
 * intro screen and counts launches for a like prompt.
 */
package com.alnevex.songspk;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alnevex.songspk.fragment.MainFragment;
import com.alnevex.songspk.fragment.ViewPagerFragment;
import com.alnevex.songspk.util.Utils;
import com.winsontan520.wversionmanager.library.OnReceiveListener;
import com.winsontan520.wversionmanager.library.WVersionManager;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Set for three seconds after the first back press with nothing to pop; a second press inside
     * that window exits.
     */
    private boolean backPressedOnce = false;
    private SearchView searchView;
    /**
     * Kept so drawer picks can collapse the search view; it is only assigned once the options menu
     * has been created.
     */
    private MenuItem searchMenuItem;
    /**
     * Title of the current drawer section; a search replaces the toolbar text with the query, and
     * back or a drawer pick puts this value back.
     */
    private String title = "Latest Albums";
    /**
     * Content ids for the next page to build, refilled by loadLanguageIds or setIdRange; each
     * newInstance call reads whatever it holds at that moment.
     */
    private int[] selectedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Answers kit is started here, before performSearch logs search events through it.
        Fabric.with(this, new Answers());
        Fabric.with(this, new Crashlytics());
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        setupNavigationDrawer();
        // Fills selectedIds before the first page is built; with every language enabled this gives
        // 4 to 8.
        loadLanguageIds(4);

        // Tag 0 is the index the Latest Albums drawer entry passes to showFragment, so that entry
        // reuses this instance instead of adding a second one.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                ViewPagerFragment.newInstance(selectedIds, ""), "0").commit();
        checkFacebookLikePrompt();
        versionCheck();
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search a album, song or artist");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit only shows a hint and nothing is searched.
                if (query.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Please enter something to search", Toast.LENGTH_SHORT).show();
                } else {
                    performSearch(query);
                }
                // Returning true marks the submit as handled, so the SearchView does not also fire
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the SearchView's default handling; no search runs while
                // typing.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The search result page from performSearch sits on the back stack, so popping closes it
        // and the section title is restored.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            toolbar.setTitle(title);
        } else {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                backPressedOnce = true;
                // The flag clears after 3000 ms, so two presses more than three seconds apart show
                // the toast again instead of exiting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 3000);
            }
        }
    }

    /**
     * Shows the page tagged with index and adds newFragment only if no page has that tag yet. When
     * one exists, newFragment is dropped, so the ids it was built with do not reach the shown
     * page, and ads reload only on the first add.
     */
    private void showFragment(Fragment newFragment, int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String fragmentTag = String.valueOf(index);
        if (fragmentManager.findFragmentByTag(fragmentTag) != null) {
            fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag(fragmentTag)).commit();
        } else {
            fragmentManager.beginTransaction().add(R.id.content_frame, newFragment, fragmentTag).commit();
            loadAds();
        }
        // Hides every other tagged page from 0 to 6; hidden pages stay attached and keep their
        // views, so switching back does not rebuild them.
        for (int i = 0; i < 7; i++) {
            if (i != index && fragmentManager.findFragmentByTag(String.valueOf(i)) != null) {
                fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag(String.valueOf(i))).commit();
            }
        }
        if (fragmentManager.findFragmentByTag("s") != null) {
            // Popping the search's back-stack entry removes it, so no stale entry is left for back.
            fragmentManager.popBackStack();
        }
    }

    private void setupNavigationDrawer() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setCheckedItem(R.id.albums);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Content entries show a page by index and set the title and app bar mode;
                        // downloads, settings and feedback only start another activity.
                        switch (menuItem.getItemId()) {
                            case R.id.top:
                                showFragment(MainFragment.newInstance(15, ""), 3);
                                title = "Monthly Hit Songs";
                                setAppBarBehavior(0);
                                break;
                            case R.id.top_albums:
                                showFragment(MainFragment.newInstance(14, ""), 2);
                                title = "Top Album Charts";
                                setAppBarBehavior(0);
                                break;
                            case R.id.albums:
                                // Rereads the language preferences on every pick, though a page
                                // already tagged 0 is shown as it is.
                                loadLanguageIds(4);
                                showFragment(ViewPagerFragment.newInstance(selectedIds, ""), 0);
                                title = "Latest Albums";
                                setAppBarBehavior(5);
                                break;
                            case R.id.yt_popular:
                                // Gives the three ids 16, 17 and 18.
                                setIdRange(16, 18);
                                showFragment(ViewPagerFragment.newInstance(selectedIds, ""), 4);
                                title = "Billboard Charts";
                                setAppBarBehavior(0);
                                break;
                            case R.id.singles:
                                // Same enabled languages as the albums page but offset by 9, so
                                // all five enabled give 9 to 13.
                                loadLanguageIds(9);
                                showFragment(ViewPagerFragment.newInstance(selectedIds, ""), 1);
                                title = "Latest Singles";
                                setAppBarBehavior(5);
                                break;
                            case R.id.downloads:
                                Intent downloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                startActivity(downloadIntent);
                                break;
                            case R.id.settings:
                                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(settingsIntent);
                                break;
                            case R.id.feedback:
                                sendSupportEmail();
                                break;
                        }
                        // Runs after every pick, so the non-content entries also reset the toolbar
                        // to the last section title, for example after a search.
                        toolbar.setTitle(title);
                        searchMenuItem.collapseActionView();
                        menuItem.setChecked(true);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                }
        );
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation button to the drawer; syncState afterwards draws the icon
        // for the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public void loadAds() {
        AdView adView = (AdView) findViewById(R.id.adView);
        // The request marks one device id as a test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("E826B6E933A5EDD4364AA1C34AD8E03C")
                .build();
        adView.loadAd(adRequest);
    }

    // 0 pins the app bar, any other value lets it scroll away
    private void setAppBarBehavior(int flags) {
        // The behavior is what makes the bar respond to scrolling inside the coordinator; a null
        // behavior detaches it and the bar stays in place.
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (flags == 0) {
            params.setBehavior(null);
        } else {
            params.setBehavior(new AppBarLayout.Behavior());
        }
        // Setting the params again makes the layout apply the changed behavior.
        appBarLayout.setLayoutParams(params);
    }

    /**
     * Pops an earlier result page first, so a new search replaces the previous one rather than
     * stacking. It then adds results built from ids 0 to 3 under tag s, which showFragment and
     * back use to remove them.
     */
    private void performSearch(String q) {
        loadAds();
        // The toolbar shows the query in quotes until back or a drawer pick restores the section
        // title.
        toolbar.setTitle("\"" + q + "\"");
        Answers.getInstance().logSearch(new SearchEvent().putQuery(q));
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        setIdRange(0, 3);
        fragmentManager.beginTransaction().addToBackStack(null).setCustomAnimations(R.anim.enter,
                R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).add(R.id.content_frame,
                ViewPagerFragment.newInstance(selectedIds, q), "s").commit();
        searchView.clearFocus();
    }

    /**
     * Configures the update checker with its version feed, dialog labels, download link and a
     * receive listener that returns true for every version.
     */
    public void versionCheck() {
        WVersionManager versionManager = new WVersionManager(this);
        versionManager.setVersionContentUrl("https://updates.example/json.txt");
        versionManager.checkVersion();
        versionManager.setUpdateNowLabel("Update");
        versionManager.setIgnoreThisVersionLabel("Ignore");
        versionManager.setRemindMeLaterLabel("Later");
        versionManager.setUpdateUrl("https://updates.example/XTunes.APK");
        versionManager.setOnReceiveListener(new OnReceiveListener() {
            @Override
            public boolean onReceive(int newVersionCode, String newVersionName) {
                return true;
            }
        });
    }

    /**
     * Runs on every launch. While newApp is unset or true, it opens the intro in a cleared task,
     * which ends this task. Otherwise fbLiked counts launches: a first stored value of 0 shows no
     * dialog and becomes 1, so the next launch prompts.
     */
    private void checkFacebookLikePrompt() {
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("newApp", true)) {
            Intent introIntent = new Intent(this, IntroActivity.class);
            introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(introIntent);
        } else {
            int launchCount = sharedPreferences.getInt("fbLiked", 0);
            // Like and Never store Integer.MIN_VALUE, which stays negative under the +1 per
            // launch, so the dialog stops; Later leaves the count positive, so it prompts again
            // next launch.
            if (launchCount > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Like us on Facebook");
                builder.setMessage("We hope you are having fun using the app. Mind giving us a thumbs up on Facebook?");
                builder.setPositiveButton("Like", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = Utils.getOpenFacebookIntent(MainActivity.this, "");
                        sharedPreferences.edit().putInt("fbLiked", Integer.MIN_VALUE).apply();
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sharedPreferences.edit().putInt("fbLiked", Integer.MIN_VALUE).apply();
                    }
                });
                builder.setNeutralButton("Later", null);
                builder.create().show();
            }
            // Written right after show() and before any button is tapped, so a later Like or Never
            // overwrites this increment.
            sharedPreferences.edit().putInt("fbLiked", launchCount + 1).apply();
        }
    }

    private void sendSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with mailto: data limits the chooser to email apps.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "XTunes App Support");
        // The body is filled from Utils.genConfig for this context.
        intent.putExtra(Intent.EXTRA_TEXT, Utils.genConfig(this));
        startActivity(Intent.createChooser(intent, "Send a mail"));
    }

    /**
     * Fills selectedIds with consecutive ids from min to max inclusive; setIdRange(0, 3) gives {0,
     * 1, 2, 3}. A max one below min gives an empty array, and a lower max makes the size negative
     * and throws NegativeArraySizeException.
     */
    private void setIdRange(int min, int max) {
        selectedIds = new int[(max - min) + 1];
        int counter = 0;
        for (int i = min; i <= max; i++) {
            selectedIds[counter] = i;
            ++counter;
        }
    }

    // Collects the ids of the enabled languages, each offset by the given base
    private void loadLanguageIds(int base) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean[] checkState = new boolean[5];
        int length = 0;
        // Preferences lang_0 to lang_4 default to enabled. For example, base 4 with only lang_1
        // and lang_3 on gives length 2 and selectedIds {5, 7}; with all off the array is empty.
        for (int i = 0; i < 5; i++) {
            checkState[i] = sharedPreferences.getBoolean("lang_" + i, true);
            if (checkState[i]) {
                ++length;
            }
        }
        // Counting first sizes the array exactly, so the second pass fills it without gaps.
        selectedIds = new int[length];
        int counter = 0;
        for (int i = 0; i < 5; i++) {
            if (checkState[i]) {
                selectedIds[counter] = i + base;
                ++counter;
            }
        }
    }
}
