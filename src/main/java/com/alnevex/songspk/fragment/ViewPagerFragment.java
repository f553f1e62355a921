/*
 * Hosts a tab bar over a ViewPager whose pages are MainFragment instances, one per drawer item
 * number in the array passed to newInstance, all sharing one query. onCreate reads the arguments,
 * and onViewCreated builds the pages and their tab titles and links the tabs to the pager.
 * MainFragment calls scrollPager through getParentFragment to move off a page that found nothing.
 */
package com.alnevex.songspk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnevex.songspk.R;
import com.alnevex.songspk.adapter.ViewPagerAdapter;

/**
 * View Pager fragment which defines all the fragments
 */
public class ViewPagerFragment extends Fragment {

    public TabLayout tabLayout;
    private ViewPager viewPager;
    private String query;
    /**
     * Drawer item numbers in tab order; each one selects the task its MainFragment runs.
     */
    private int[] values;

    public static ViewPagerFragment newInstance(int[] values, String query) {
        Bundle args = new Bundle();
        ViewPagerFragment fragment = new ViewPagerFragment();
        args.putIntArray("vals", values);
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        values = getArguments().getIntArray("vals");
        query = getArguments().getString("query");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpager, container, false);
    }

    // Setting up fragments to the view pager
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The limit equals the page count, so every page stays created and keeps its loaded list
        // when the user swipes away and back.
        viewPager.setOffscreenPageLimit(values.length);
        // The child fragment manager is used because the pages are nested in this fragment, which
        // is what lets them reach it through getParentFragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        for (int i = 0; i < values.length; i++) {
            adapter.addFrag(MainFragment.newInstance(values[i], query), getTabTitle(values[i]));
        }
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // With more than four tabs, the tabs scroll instead of being squeezed to fit the width.
        if (values.length > 4)
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    // Move to next fragment in case of error in current fragment
    public void scrollPager(int position) {
        int currentItem = viewPager.getCurrentItem();
        // The pager moves only when the asking position is the page being shown; for example,
        // position 1 while page 1 is shown moves to page 2.
        if (currentItem == position) {
            currentItem++;
            viewPager.setCurrentItem(currentItem);
        }
    }

    // Remove the tab at the given position
    public void removeEmptyTab(int position) {
        tabLayout.removeTabAt(position);
    }

    // Tab titles
    private String getTabTitle(int drawerItem) {
        // Items 9 to 13 reuse the titles of 4 to 8; for example, 11 becomes 6 and gets "Remix".
        if (drawerItem > 8 && drawerItem < 14) {
            drawerItem = drawerItem - 5;
        }
        // This fallback applies to any number without a case, such as 14 and 15.
        String title = "XTunes";
        switch (drawerItem) {
            case 0:
                title = "Albums";
                break;
            case 1:
                title = "Songs";
                break;
            case 2:
                title = "MusicPleer";
                break;
            case 3:
                title = "YouTube";
                break;
            case 4:
                title = "Hindi";
                break;
            case 5:
                title = "Pop";
                break;
            case 6:
                title = "Remix";
                break;
            case 7:
                title = "Marathi";
                break;
            case 8:
                title = "Punjabi";
                break;
            case 16:
                title = "Hot 100";
                break;
            case 17:
                title = "EDM";
                break;
            case 18:
                title = "Rock";
                break;
        }
        return title;
    }
}
