package com.alnevex.songspk.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevex.songspk.MainActivity;
import com.alnevex.songspk.R;
import com.alnevex.songspk.adapter.LatestAdapter;
import com.alnevex.songspk.adapter.SearchAdapter;
import com.alnevex.songspk.asynctask.AsyncResponse;
import com.alnevex.songspk.asynctask.DetailListNT;
import com.alnevex.songspk.asynctask.DetailListUT;
import com.alnevex.songspk.asynctask.GetLatestMaza;
import com.alnevex.songspk.asynctask.GetLatestMusic;
import com.alnevex.songspk.asynctask.GetLatestTunes;
import com.alnevex.songspk.asynctask.GetTopAlbums;
import com.alnevex.songspk.asynctask.GetTopEnglish;
import com.alnevex.songspk.asynctask.GetTopHits;
import com.alnevex.songspk.listener.EndlessRecyclerViewScrollListener;
import com.alnevex.songspk.listener.PicassoOnScrollListener;
import com.alnevex.songspk.util.ListDataItem;
import com.alnevex.songspk.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Placeholder Fragment
 */
public class MainFragment extends Fragment implements AsyncResponse {

    /**
     * This list is shared with the adapter. Change it in place and then notify the adapter; never
     * replace the reference.
     */
    private ArrayList<ListDataItem> items = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private TextView notAvailableText;
    private SwipeRefreshLayout swipeRefresh;
    private Spinner monthSpinner, yearSpinner, countrySpinner;
    private LinearLayout dateLayout;

    private String query;
    /**
     * Starts at 1 and is reset by refresh. It advances only in processFinish, after a batch has
     * been appended.
     */
    private int page = 1;
    /**
     * loadingMore is set once endless scrolling has asked for a page, and errorProcess then
     * reports through a snackbar; refresh clears it. spinnerReady skips the first spinner callback.
     */
    private boolean loadingMore = false, spinnerReady = false;
    private AsyncTask currentTask;
    /** The first of the two tasks that the Punjabi tab starts; currentTask holds the second. */
    private AsyncTask firstTask;
    /** On the Punjabi tab, whether the next batch is the second of a load's two. */
    private boolean secondBatch = false;
    private View adView;
    private Snackbar snackbar;
    private int drawerItem;

    public static MainFragment newInstance(int drawerItem, String query) {
        Bundle args = new Bundle();
        MainFragment fragment = new MainFragment();
        args.putInt("drawerItem", drawerItem);
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Value gotten from pager fragment
        drawerItem = getArguments().getInt("drawerItem");
        query = getArguments().getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest_music, container, false);

        // Layout elements for the fragment
        notAvailableText = (TextView) rootView.findViewById(R.id.not_available);
        monthSpinner = (Spinner) rootView.findViewById(R.id.month_select);
        yearSpinner = (Spinner) rootView.findViewById(R.id.year_select);
        countrySpinner = (Spinner) rootView.findViewById(R.id.country_select);
        dateLayout = (LinearLayout) rootView.findViewById(R.id.date_layout);

        // Pull-to-refresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_view);
        swipeRefresh.setColorSchemeResources(R.color.color_primary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // RecyclerView to display the data
        recyclerView = (RecyclerView) rootView.findViewById(R.id.latest_recyclerview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        // Check the drawerItem position to choose layoutManager
        // Layout manager for Search Fragment is different
        if (drawerItem >= 4 && drawerItem <= 13) {
            adapter = new LatestAdapter(items, getActivity());
            adapter.setHasStableIds(true);
            recyclerView.setLayoutManager(gridLayoutManager);

            // Adding scrolling listener for infinite loading
            recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // While the Punjabi tab's second task still runs, its batch asks for more.
                    if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) return;
                    // Set before loading so that errorProcess shows a snackbar instead of only the
                    // empty-list text.
                    loadingMore = true;
                    ((MainActivity) getActivity()).loadAds();
                    loadContent();
                }
            });
        } else {
            adapter = new SearchAdapter(items, getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addOnScrollListener(new PicassoOnScrollListener(getActivity()));
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Snackbars are anchored to the activity's ad view, not to this fragment's layout.
        adView = getActivity().findViewById(R.id.adView);
        // Each page starts loading as soon as its view exists, which also happens for tabs that
        // are off screen.
        refresh();
    }

    // To display the pull-to-refresh indicator
    private void startRefreshing() {
        notAvailableText.setText("");
        if (snackbar != null) snackbar.dismiss();
        snackbar = null;

        // Posted so it runs after layout. Called directly while the view is being created, the
        // indicator may not appear.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    // Select the appropriate task for the fragment
    private void loadContent() {
        startRefreshing();
        switch (drawerItem) {
            case 0: {
                GetLatestMusic music = new GetLatestMusic("https://search-api.example/search.php?type=0&query=", "a", query);
                currentTask = music;
                music.delegate = this;
                music.execute();
                break;
            }
            case 1: {
                GetLatestMusic music = new GetLatestMusic("https://search-api.example/search.php?type=1&query=", "s", query);
                currentTask = music;
                music.delegate = this;
                music.execute();
                break;
            }
            case 2: {
                DetailListUT detailListUT = new DetailListUT(query);
                currentTask = detailListUT;
                detailListUT.delegate = this;
                detailListUT.execute();
                break;
            }
            case 3: {
                DetailListNT detailListNT = new DetailListNT(query);
                currentTask = detailListNT;
                detailListNT.delegate = this;
                detailListNT.execute();
                break;
            }
            case 4: {
                GetLatestTunes tunes = new GetLatestTunes("Bollywood-Music/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 5: {
                GetLatestTunes tunes = new GetLatestTunes("Indian-Pop-Music/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 6: {
                GetLatestTunes tunes = new GetLatestTunes("DJ-Remixes/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 7: {
                GetLatestTunes tunes = new GetLatestTunes("Marathi-Movies/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 8: {
                GetLatestTunes tunes = new GetLatestTunes("Punjabi-Movies/", page);
                firstTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                // Two tasks start here and both append through processFinish. firstTask keeps the
                // first and currentTask the second, and cancelTask stops both.
                GetLatestTunes albumTunes = new GetLatestTunes("Punjabi-Albums/", page);
                currentTask = albumTunes;
                albumTunes.delegate = this;
                albumTunes.execute();
                break;
            }
            case 9: {
                GetLatestTunes tunes = new GetLatestTunes("Single-Songs/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 10: {
                GetLatestMaza maza = new GetLatestMaza("indipop-singles", page);
                currentTask = maza;
                maza.delegate = this;
                maza.execute();
                break;
            }
            case 11: {
                GetLatestTunes tunes = new GetLatestTunes("Single-DJ-Remixes/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 12: {
                GetLatestTunes tunes = new GetLatestTunes("Marathi-Albums/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 13: {
                GetLatestTunes tunes = new GetLatestTunes("Punjabi-Single/", page);
                currentTask = tunes;
                tunes.delegate = this;
                tunes.execute();
                break;
            }
            case 14:
                // Starts no task itself. Loading is driven by the date and country spinners.
                dateLayout.setVisibility(View.VISIBLE);
                setupDateSpinners();
                break;
            case 15: {
                GetTopEnglish english = new GetTopEnglish("https://songslover.club/best-of-the-month.html");
                currentTask = english;
                english.delegate = this;
                english.execute();
                break;
            }
            case 16: {
                GetTopHits hits = new GetTopHits("http://www.billboard.com/charts/hot-100");
                currentTask = hits;
                hits.delegate = this;
                hits.execute();
                break;
            }
            case 17: {
                GetTopHits hits = new GetTopHits("http://www.billboard.com/charts/dance-electronic-songs");
                currentTask = hits;
                hits.delegate = this;
                hits.execute();
                break;
            }
            case 18: {
                GetTopHits hits = new GetTopHits("http://www.billboard.com/charts/rock-songs");
                currentTask = hits;
                hits.delegate = this;
                hits.execute();
                break;
            }
            // An unknown drawer item loads nothing, and the refresh indicator started above stays
            // on.
            default:
                break;
        }
    }

    // Clear the data and call appropriate refresh task
    private void refresh() {
        items.clear();
        page = 1;
        loadingMore = false;
        adapter.notifyDataSetChanged();
        if (Utils.isNetworkAvailable(getActivity())) {
            loadContent();
        } else {
            swipeRefresh.setRefreshing(false);
            notAvailableText.setText(getString(R.string.check_internet));
        }
    }

    // Callback from task for latest music
    @Override
    public void processFinish(ArrayList<ListDataItem> output) {
        // If the first item of the new batch is already in the list, the source is taken to have
        // no more pages.
        boolean matches = false;
        if (output.size() > 0) {
            ListDataItem latestMusicItem = output.get(0);
            for (ListDataItem listDataItem : items) {
                if (listDataItem.getLink().equals(latestMusicItem.getLink())) {
                    matches = true;
                    break;
                }
            }
        }

        if (matches) {
            // This removes every scroll listener, including the image-loading one added in
            // onViewCreated, so endless loading stops for good.
            recyclerView.clearOnScrollListeners();
        } else {
            // An empty batch, as a failed load gives, also lands here but leaves page as it is, so
            // Retry asks for the same page again. On the Punjabi tab only a load's first batch
            // moves page on.
            items.addAll(output);
            if (output.size() > 0 && !secondBatch) page++;
            adapter.notifyDataSetChanged();
        }
        // The Punjabi tab's loads each bring two batches, which come in the order started.
        if (drawerItem == 8) secondBatch = !secondBatch;
    }

    // Callback from task for details
    @Override
    public void detailProcessFinish(ArrayList<ListDataItem> output, ArrayList<String> zipLink, ArrayList<String> zipTitle, String imageLink) {
    }

    // Callback from task in case of error
    @Override
    public void errorProcess(boolean ioErr, boolean timedOut) {
        // Also called when a load finishes without error, with both flags false. An I/O error shows
        // content not available, a timeout a connection error, and neither means nothing was found.
        swipeRefresh.setRefreshing(false);
        if (loadingMore) {
            if (ioErr || timedOut) {
                snackbar = Snackbar.make(adView, "Couldn't load more music.", Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).loadAds();
                        loadContent();
                    }
                });
                snackbar.show();
            } else {
                snackbar = Snackbar.make(adView, "Music loaded successfully.", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
        if (items.size() == 0) {
            if (ioErr) {
                notAvailableText.setText(getString(R.string.not_available));
                // Only the first three drawer items move the pager on. scrollPager compares
                // drawerItem with the pager index, so this needs these items to sit at tabs 0 to
                // 2.
                if (drawerItem < 3)
                    ((ViewPagerFragment) getParentFragment()).scrollPager(drawerItem);
            } else if (timedOut) {
                notAvailableText.setText(getString(R.string.check_internet));
            } else {
                notAvailableText.setText(getString(R.string.not_found));
                if (drawerItem < 3)
                    ((ViewPagerFragment) getParentFragment()).scrollPager(drawerItem);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelTask();
    }

    // Cancel task
    private void cancelTask() {
        // The Punjabi tab's first task is stopped too; cancelling a finished task does nothing.
        if (firstTask != null) firstTask.cancel(true);
        // If a task is still running, cancel it
        if (currentTask != null) {
            // Only a task still RUNNING is cancelled. Pending and finished tasks are left alone.
            if (currentTask.getStatus() == AsyncTask.Status.RUNNING) {
                currentTask.cancel(true);
                swipeRefresh.setRefreshing(false);
                notAvailableText.setText("Failed to load content.\nPull down to refresh.");
            }
        }
    }

    // Show and dismiss snackbar if fragment is visible to the user
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // startRefreshing clears snackbar, so a snackbar from an earlier load is not shown again
        // after a reload.
        if (snackbar != null) {
            if (isVisibleToUser) {
                snackbar.show();
            } else {
                snackbar.dismiss();
            }
        }
    }

    // Setup the spinner according to the position selected in spinner
    private void setupDateSpinners() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        // Calendar months are 0-based and match the spinner positions. The year position counts
        // from 2014, so 2016 selects position 2.
        int year = calendar.get(Calendar.YEAR) - 2014;
        // Setting a spinner to where it already is fires no callback, so a refresh that leaves both
        // as they are loads the chart below.
        boolean unchanged = monthSpinner.getSelectedItemPosition() == month && yearSpinner.getSelectedItemPosition() == year;

        monthSpinner.setSelection(month);
        yearSpinner.setSelection(year);
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first selection callback after the listeners are attached only sets the
                // flag. Nothing is fetched until the user picks a value.
                if (spinnerReady) {
                    items.clear();
                    adapter.notifyDataSetChanged();
                    startRefreshing();
                    // A chart still loading for the choice before is dropped.
                    if (currentTask != null) currentTask.cancel(true);
                    // The month is sent 1-based: position 2 with year item "2016" gives mt=2016-3.
                    GetTopAlbums getTopAlbums = new GetTopAlbums("http://m.freeallmusic.ltd/TopAlbumsChart?cc=" + countrySpinner.getSelectedItem() +
                            "&yr=2014&mt=" + yearSpinner.getSelectedItem() + "-" +
                            (monthSpinner.getSelectedItemPosition() + 1) + "&wk=2016-36");

                    currentTask = getTopAlbums;
                    getTopAlbums.delegate = MainFragment.this;
                    getTopAlbums.execute();
                }
                spinnerReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        monthSpinner.setTag(month);
        monthSpinner.setOnItemSelectedListener(onItemSelectedListener);
        yearSpinner.setOnItemSelectedListener(onItemSelectedListener);
        countrySpinner.setOnItemSelectedListener(onItemSelectedListener);
        if (spinnerReady && unchanged) onItemSelectedListener.onItemSelected(monthSpinner, null, month, 0);
    }
}
