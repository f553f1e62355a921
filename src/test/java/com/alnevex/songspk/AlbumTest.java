/*
 * Drives the main screen into each source's album list, opens a row and compares the album screen
 * with the test site's catalogue entry. It also covers a chart row that turns into a song search
 * and a page load that fails.
 */
package com.alnevex.songspk;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import site.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlbumTest extends AppTest {

    /** The screen shows the album's name, cover, tracks and then its archives. */
    private void assertShows(AlbumActivity screen, String albumId) throws Exception {
        Catalogue.Album album = site.catalogue().album(albumId);
        assertEquals(album.name, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> rows = names((RecyclerView) screen.findViewById(R.id.track_list));
        // Tracks come first and archives after them, so the totals must match exactly; two tracks
        // and one archive give three rows, with the archive at index 2.
        assertEquals(album.tracks.size() + album.zips.size(), rows.size());
        for (int i = 0; i < album.tracks.size(); i++) {
            // Uses startsWith because a track row may show more than the bare title.
            assertTrue(rows.get(i), rows.get(i).startsWith(album.tracks.get(i).title));
        }
        for (int i = 0; i < album.zips.size(); i++) {
            assertEquals(album.zips.get(i).name, rows.get(album.tracks.size() + i));
        }
        final ImageView cover = screen.findViewById(R.id.cover);
        // The served cover is 8 pixels wide, the placeholder far wider.
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 8);
    }

    @Test
    public void albumsOpenFromEachSiteTheirListsRead() throws Exception {
        MainActivity main = launchMain();
        // Each source is reached through its own drawer section, tab or filter, and the catalogue
        // id names the album its first row should lead to.
        assertShows(openAlbum(main, tabList(section(main, "0"), 0), 0), "bm1");
        // This album has no archive section.
        assertShows(openAlbum(main, tabList(section(main, "0"), 1), 0), "ip1");

        chooseDrawer(main, R.id.singles);
        assertShows(openAlbum(main, tabList(section(main, "1"), 1), 0), "xm1");

        chooseDrawer(main, R.id.top);
        assertShows(openAlbum(main, visible(section(main, "3"), RecyclerView.class), 0), "sl1");

        chooseDrawer(main, R.id.top_albums);
        View charts = section(main, "2");
        ((Spinner) charts.findViewById(R.id.year_select)).setSelection(2);
        idle();
        ((Spinner) charts.findViewById(R.id.month_select)).setSelection(8);
        idle();
        assertShows(openAlbum(main, visible(charts, RecyclerView.class), 0), "fa1");

        RecyclerView found = tabList(search(main, "night"), 0);
        // Found by name rather than by an assumed position among the search results.
        int row = names(found).indexOf("Night Market Tapes");
        assertShows(openAlbum(main, found, row), "wm1");
    }

    @Test
    public void aChartRowListsTheYouTubeResultsForItsTitle() throws Exception {
        MainActivity main = launchMain();
        chooseDrawer(main, R.id.yt_popular);
        Catalogue.Song first = site.catalogue().chart("hot-100").get(0);
        AlbumActivity screen = openAlbum(main, tabList(section(main, "4"), 0), 0);
        // A chart row is named with the title and then the artist, and the album screen runs that
        // same text as its query, so its rows must equal the catalogue's search for it.
        assertEquals(first.title + " " + first.artist, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> expected = new ArrayList<>();
        for (Catalogue.Song song : site.catalogue().searchSongs(first.title + " " + first.artist)) {
            expected.add(song.name);
        }
        assertEquals(expected, names((RecyclerView) screen.findViewById(R.id.track_list)));
    }

    @Test
    public void aPageThatFailsShowsTheError() throws Exception {
        MainActivity main = launchMain();
        // Set before the tap, so the album page request fails; the list stays empty and shows the
        // message errorProcess uses for an I/O error.
        site.setOffline(true);
        AlbumActivity screen = openAlbum(main, tabList(section(main, "0"), 0), 0);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.track_list)).getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.not_available),
                ((TextView) screen.findViewById(R.id.not_available)).getText().toString());
    }
}
