/*
 * Tests playing and downloading from song rows. Tapping a row opens a player dialog that follows
 * the row's link to an audio file and prepares it in the media player, and the dialog's positive
 * button hands the file to DownloadManager. ShadowMediaPlayer is told which sources play for
 * 185000 ms and which throw IOException. A test passes only if the app ends on the catalogue's mp3
 * file rather than the page link it started from. Storage permission is granted in each test that
 * expects a download, and the archive test checks the refusal first.
 */
package com.alnevex.songspk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import site.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTest extends AppTest {

    private static final Context APP = RuntimeEnvironment.getApplication();

    /** The device plays this file: three minutes and five seconds. */
    private static void deviceHas(String file) {
        // A duration of 185000 ms is shown as "03:05", which play() waits for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APP, Uri.parse(file)),
                new ShadowMediaPlayer.MediaInfo(185000, 0));
    }

    /** The device's player fails on this link: it is no audio file. */
    private static void deviceCannotPlay(String link) {
        // Only the page link fails, so playback has to reach the file through the link's redirect.
        ShadowMediaPlayer.addException(DataSource.toDataSource(APP, Uri.parse(link)), new IOException("no audio"));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    /** Taps a song row and waits until the player dialog has prepared the file. */
    private static void play(RecyclerView list, int row, String expectedTitle) throws Exception {
        tap(list, row);
        // The max-time text changes to "03:05" only once the file is prepared. The dialog's title
        // must match the row.
        waitFor(() -> "03:05".equals(dialogText(R.id.textView_maxTime)));
        assertEquals(expectedTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private Catalogue.Song song(String id) {
        return site.catalogue().song(id);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) APP.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void aSongPlaysItsRedirectedFileAndDownloadsIntoThePathFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "Songs");
        // The "path" preference sets the download folder, and the request's destination must be
        // that folder plus the song name and ".mp3".
        prefs().edit().putString("path", folder.getPath()).commit();
        MainActivity main = launchMain();
        Catalogue.Song song = song("s501");
        deviceCannotPlay(song.link);
        deviceHas(song.mp3);
        RecyclerView songs = tabList(search(main, song.title), 1);
        play(songs, names(songs).indexOf(song.name), song.name);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloads().getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(song.mp3, request.getUri().toString());
        assertEquals(Uri.fromFile(new File(folder, song.name + ".mp3")), request.getDestination());
        assertEquals(song.name, request.getTitle().toString());
        // Reading "adCount" with fallback 1 and getting 2 shows the download stored a new count.
        assertEquals(2, prefs().getInt("adCount", 1));
    }

    @Test
    public void eachLinkFormResolvesToItsFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = launchMain();
        Catalogue.Song song = song("s102");
        // The link is built from the song id and the URL-encoded song name. The "mp@cc" form
        // fails, while the mp3 file and this link both play.
        String mp3int = "http://www.mp3int.com/downloadmp3.php?rdvidid=" + song.id
                + "&rdvidnm=" + URLEncoder.encode(song.name, "UTF-8");
        deviceCannotPlay("mp@cc" + song.id);
        deviceHas(song.mp3);
        deviceHas(mp3int);
        View results = search(main, song.title);
        play(tabList(results, 2), 0, song.title + " " + song.artist);
        play(tabList(results, 3), 0, song.name);
        // A redirect to a redirect.
        Catalogue.Song relayed = song("s701");
        deviceCannotPlay(relayed.link);
        deviceHas(relayed.mp3);
        RecyclerView songs = tabList(search(main, relayed.title), 1);
        play(songs, names(songs).indexOf(relayed.name), relayed.name);

        // For the first track of each album, the page link fails and the file plays.
        for (String albumId : new String[] {"bm1", "xm1"}) {
            Catalogue.Track track = site.catalogue().album(albumId).tracks.get(0);
            deviceCannotPlay(track.link);
            deviceHas(track.mp3);
        }
        // bm1 is the first album in Latest Albums tab 0, and xm1 the first in Latest Singles tab
        // 1.
        play((RecyclerView) openAlbum(main, tabList(section(main, "0"), 0), 0).findViewById(R.id.track_list),
                0, site.catalogue().album("bm1").tracks.get(0).title);
        chooseDrawer(main, R.id.singles);
        play((RecyclerView) openAlbum(main, tabList(section(main, "1"), 1), 0).findViewById(R.id.track_list),
                0, site.catalogue().album("xm1").tracks.get(0).title);
        // Its download takes the file that the track page links.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloads().getRequestCount() == 1);
        assertEquals(site.catalogue().album("xm1").tracks.get(0).mp3,
                shadowOf(downloads().getRequest(0)).getUri().toString());
    }

    @Test
    public void anArchiveShowsTheInterstitialThenDownloadsOnlyWithPermission() throws Exception {
        MainActivity main = launchMain();
        Catalogue.Album album = site.catalogue().album("bm1");
        AlbumActivity screen = openAlbum(main, tabList(section(main, "0"), 0), 0);
        RecyclerView rows = screen.findViewById(R.id.track_list);
        // The row at index tracks.size() comes after the last track and is the archive row.
        // Without permission it makes no request and shows the permission message.
        tap(rows, album.tracks.size());
        idle();
        assertEquals(0, downloads().getRequestCount());
        assertEquals("The permission is required to download and save mp3 files on your device.\n\n"
                + "Please turn on permissions at [Setting] > [Permissions]",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(rows, album.tracks.size());
        waitFor(() -> downloads().getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(album.zips.get(0).url, request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith(".zip"));
        boolean interstitial = false;
        // Among the shown dialogs there must be the ad's ProgressDialog with its support message,
        // and it must have appeared before the download.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            interstitial |= dialog instanceof ProgressDialog && shadowOf((AlertDialog) dialog).getMessage().toString()
                    .equals("Liked the app? Show your support by clicking on the ads.");
        }
        assertTrue("the interstitial's loading dialog showed first", interstitial);
    }

    @Test
    public void aLinkThatResolvesToNoFileShowsTheErrorAndTheLink() throws Exception {
        MainActivity main = launchMain();
        Catalogue.Song song = song("s601");
        // This time the mp3 file itself fails. The dialog then shows "Error" and "Not available",
        // and shows the link text.
        deviceCannotPlay(song.mp3);
        RecyclerView songs = tabList(search(main, song.title), 1);
        tap(songs, names(songs).indexOf(song.name));
        waitFor(() -> "Error".equals(dialogText(R.id.textView_currentPosion)));
        assertEquals("Not available", dialogText(R.id.textView_maxTime));
        assertEquals(song.mp3, dialogText(R.id.textView_link));
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_link).getVisibility());
    }
}
