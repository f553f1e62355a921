/*
 * Turns a song link into a final file URL, then either streams it in a dialog with a seek bar or
 * queues it with the system DownloadManager. resolveUrl routes a string by its markers to a direct
 * result or to an async helper whose delegate is this object, and every result comes back through
 * finishCheck. finishCheck accepts a URL ending in the file extension or matching a known download
 * pattern, and sends anything else back to resolveUrl. setPlayParams starts streaming at once,
 * while setDownloadParams only stores fields, so a download needs a later call such as checkAds.
 */
package com.alnevex.songspk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.alnevex.songspk.R;
import com.alnevex.songspk.asynctask.AsyncCheck;
import com.alnevex.songspk.asynctask.DetailListWT;
import com.alnevex.songspk.asynctask.FetchMHLink;
import com.alnevex.songspk.asynctask.FetchWMLink;
import com.alnevex.songspk.asynctask.GetLinkNT;
import com.alnevex.songspk.asynctask.GetLinkXM;
import com.alnevex.songspk.asynctask.GetVKKey;
import com.alnevex.songspk.asynctask.HttpConnect;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlayMusic implements AsyncCheck {
	/**
	 * url is the link being resolved or played; sourceUrl is the page DownloadX scrapes, equal to
	 * url for downloads and separate when playing.
	 */
	private String name, url, sourceUrl;
	private Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * streaming decides whether an accepted URL in finishCheck restarts the player or starts a
	 * download; hasError is set on a worker thread and read in onPostExecute.
	 */
	private boolean hasError,streaming;
	private ProgressBar progressBar;
	private TextView currentPositionView, maxTimeView, linkView;
	private AlertDialog.Builder alertBuilder;
	private SeekBar seekBar;
	/**
	 * Bound to the thread that built this object; ProgressUpdater reposts itself here every 50 ms.
	 */
	private Handler handler=new Handler();
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	MediaPrepareTask prepareTask;
	private String fileExtension;
	ProgressDialog progressDialog;
	AlertDialog dialog;
	/**
	 * Registered in downloadMp3 on the application context: tapping the download notification
	 * opens the system downloads screen, and completion unregisters both receivers.
	 */
	private BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PlayMusic.this.context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
		}
	}
			, downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(downloadStartedReceiver);
			context.unregisterReceiver(downloadCompleteReceiver);
		}
	};

    public PlayMusic(Context c) {
        context = c;
        streaming = false;
        // Seeks only on user drags, so the progress updates from ProgressUpdater do not feed back
        // into seekTo.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) mediaPlayer.seekTo(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
    }
    /**
     * streaming is false, so the next accepted URL in finishCheck leads to a download rather than
     * playback.
     */
    public void setDownloadParams(String n, String u, String f) {
        sourceUrl = u;
        url = u;
        name = n;
        fileExtension = f;
        streaming = false;
    }
    /**
     * The task started here shows the dialog at once with the unresolved url. When resolution ends
     * in finishCheck, that dialog is dismissed and a new task plays the resolved url.
     */
    public void setPlayParams(String n, String u, String d, String f) {
        sourceUrl = d;
        url = u;
        name = n;
        fileExtension = f;
        streaming = true;
        resolveUrl(url);
        prepareTask = new MediaPrepareTask();
        prepareTask.execute();
    }

	/**
	 * Shows the player dialog on the main thread, prepares the player with a blocking call on a
	 * worker thread, and leaves playback to the prepared listener.
	 */
	class MediaPrepareTask extends AsyncTask<String, Integer,String> {
		private final MediaPlayer player;

		MediaPrepareTask() {
			// Each task makes a new MediaPlayer and builder, replacing the previous ones in the
			// shared fields. The task prepares its own player, not whatever the field holds later.
			mediaPlayer = new MediaPlayer();
			player = mediaPlayer;
			alertBuilder = new AlertDialog.Builder(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hasError = false;
			View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
			alertBuilder.setView(dialogView);
			// Not cancelable, so only Download or Cancel closes the dialog, and both release the
			// player first.
			alertBuilder.setCancelable(false);
			alertBuilder.setTitle(name)
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						releasePlayer();
						// streaming is cleared right after this call, before any resolver result
						// can reach finishCheck, since DownloadX and the ad callbacks finish later
						// on the main thread.
						checkAds();
						streaming = false;
						MediaPrepareTask.this.cancel(true);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						releasePlayer();
						MediaPrepareTask.this.cancel(true);
					}
				});
			dialog = alertBuilder.create();
			if (!dialog.isShowing()) {
                dialog.show();
            }
			progressBar = dialogView.findViewById(R.id.progress_bar);
			seekBar = dialogView.findViewById(R.id.seekBar);
			currentPositionView = dialogView.findViewById(R.id.textView_currentPosion);
			maxTimeView = dialogView.findViewById(R.id.textView_maxTime);
			linkView = dialogView.findViewById(R.id.textView_link);
			seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		}
		@Override
		protected String doInBackground(String[] params) {
            // The listener is set before prepare so that a successful preparation leads straight
            // to startPlayback.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        hasError = false;
                        startPlayback();
                    }});
			try{
                    Log.d("MMRPlayer", url);
					// Reads the url field when the task runs, so a task started from finishCheck
					// plays the newly accepted link.
					player.setDataSource(context, Uri.parse(url));
					player.prepare();
			} catch(IOException ioe){
				hasError = true;
				ioe.printStackTrace();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String str){
			super.onPostExecute(str);
			// On failure the dialog shows the URL as a clickable link and disables seeking in
			// place of the playback controls.
			if(hasError) {
				linkView.setText(
                        url
				);
				Linkify.addLinks(linkView, Linkify.ALL);
				currentPositionView.setText("Error");
				maxTimeView.setText("Not available");
				seekBar.setEnabled(false);
				linkView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Setting the field to null also stops ProgressUpdater from rescheduling itself.
	 */
	private void releasePlayer() {
		if (mediaPlayer != null) {
			// stop() throws unless the player has been prepared; only a playing one needs it.
			if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

    @Override
    public void finishCheck(String s) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (s != null) {
            if (s.endsWith(fileExtension)
                || s.contains("mp3int.com/downloadmp3.php")
                || s.contains("uc?export=download")
                || s.contains("googleusercontent")
                || s.contains("zippyshare.com/")) {
                url = s;
                if (streaming) {
                    // The running prepare is cancelled and the old player released before a new
                    // task takes the field, so the stale player cannot start playing.
                    if (prepareTask.getStatus() == AsyncTask.Status.RUNNING) {
                        prepareTask.cancel(true);
                    }
                    releasePlayer();
                    prepareTask = new MediaPrepareTask();
                    prepareTask.execute();
                } else {
                    if (url.contains("mp3int")) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                requestPermissionAndDownload();
                            }

                        }, 5000);
                    } else if (url.contains("zippyshare.com/")) {
                        // In download mode these links still open the player dialog, from which
                        // the Download button leads back through checkAds.
                        prepareTask = new MediaPrepareTask();
                        prepareTask.execute();
                    } else {
                        requestPermissionAndDownload();
                    }
                }
            } else {
                resolveUrl(s);
            }
        }
    }

    /**
     * Keeps only minutes within the hour and seconds: 125000 ms gives 2 and 5, so "02:05", and
     * 3725000 ms also gives "02:05" because the hour is dropped.
     */
    private String formatTime(int millis) {
		StringBuffer buffer = new StringBuffer();
		int intMinutes = millis % (60 * 60 * 1000) / (60 * 1000);
		int intSeconds = millis % (60 * 60 * 1000) % (60 * 1000) / 1000;
		buffer.append(String.format("%02d", intMinutes)).append(":").append(String.format("%02d", intSeconds));
		return buffer.toString();
	}
	private void startPlayback() {
        progressBar.setVisibility(View.GONE);
		int duration = mediaPlayer.getDuration();
		int position = mediaPlayer.getCurrentPosition();
		// Position 0 means a fresh start, so the seek range and the total time label are set from
		// the duration.
		if(position == 0){
			seekBar.setMax(duration);
			maxTimeView.setText(formatTime(duration));
		} else if(position == duration){
			//Reached the end of the track
			mediaPlayer.reset();
		}
		mediaPlayer.start();
		handler.postDelayed(new ProgressUpdater(), 50);
	}

	/**
	 * Updates the time label and seek bar from the player every 50 ms and stops posting once the
	 * mediaPlayer field is null.
	 */
	private class ProgressUpdater implements Runnable {
		public void run(){
			if (mediaPlayer!= null) {
				int position = mediaPlayer.getCurrentPosition();
				currentPositionView.setText(formatTime(position));
				seekBar.setProgress(position);
				handler.postDelayed(this, 50);
			}
		}
	}

	/**
	 * The order of checks matters: a string ending in the extension is accepted before any marker
	 * test, and the last branch sends any unmatched string to HttpConnect. Each branch either
	 * calls finishCheck directly or starts a task with this object as delegate, and any exception
	 * is logged and ends resolution.
	 */
	private void resolveUrl(String s) {
        try {
            if (s.endsWith(fileExtension)) {
                finishCheck(s);
            } else if (s.contains("mp@cc")) {
                fetchDetailList(s);
            } else if (s.contains("mp@in")) {
                String dlUrl = buildMp3IntUrl(s);
                finishCheck(dlUrl);
            } else if (s.contains("mp@vk")) {
                GetVKKey vkKey = new GetVKKey(context, s);
                vkKey.delegate = PlayMusic.this;
                vkKey.execute();
            } else if (s.contains("mp@mf")) {
                // Removing the marker leaves the track id, so "mp@mf123" gives "123", which is
                // placed into a fixed stream URL.
                String id = s.replaceAll("mp@mf", "");
                finishCheck("http://api.soundcloud.com/tracks/" + id + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&title=sound.mp3");
            } else if (s.contains("mp3int")) {
                finishCheck(s);
            } else if (s.contains("download.php?qHs=") || s.contains("file.php?id=")) {
                // Query-style download pages are resolved by FetchWMLink, which reports back
                // through finishCheck.
                FetchWMLink wm = new FetchWMLink(s);
                wm.delegate = this;
                wm.execute();
            } else if (s.contains("9xmaza")) {
                GetLinkXM fetchX = new GetLinkXM(s);
                fetchX.delegate = this;
                fetchX.execute();
            } else if (s.contains("zippyshare.com/")) {
            	finishCheck(s);
            } else if (s.contains("mahamp3")) {
                FetchMHLink mh = new FetchMHLink(context, s);
                mh.delegate = this;
                mh.execute();
            } else {
				HttpConnect check = new HttpConnect(s);
				check.delegate = this;
				check.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    private void showInterstitialAd() {
        // The download starts when the ad is closed, or after a toast when the ad fails to load.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Loading..");
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Liked the app? Show your support by clicking on the ads.");
        progressDialog.show();
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        // The listener is attached before loadAd so that every outcome of the request reaches one
        // of the callbacks below.
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressDialog.dismiss();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.show();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Toast.makeText(context, "Ad loading failed. Error: " + errorCode, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                new DownloadX().execute();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                new DownloadX().execute();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * "adCount" starts at 1 and rises with each queued download, so the first four downloads skip
     * the ad and the fifth shows it; ".zip" files always show it. Either way DownloadX runs next.
     */
    public void checkAds() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int adCount = preferences.getInt("adCount", 1);
        if (adCount % 5 == 0 || fileExtension.equals(".zip")) {
            // Display ads
            showInterstitialAd();
        } else {
            new DownloadX().execute();
        }
    }

    private void requestPermissionAndDownload() {
        // Only a granted write permission leads to downloadMp3; on denial TedPermission shows its
        // message and nothing else happens.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                downloadMp3(name, url);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }

        };

        new TedPermission(context)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("The permission is required to download and save mp3 files on your device.\n\nPlease turn on permissions at [Setting] > [Permissions]")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

	public void downloadMp3(String n, String u) {
		String tempDownloadUrl = u;
		// Square brackets are percent-encoded so they reach the server in escaped form.
		tempDownloadUrl = tempDownloadUrl.replaceAll("\\[", "%5B");
		tempDownloadUrl = tempDownloadUrl.replaceAll("\\]", "%5D");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(tempDownloadUrl));
			// The folder comes from the "path" preference, defaulting to a folder on external
			// storage; mkdir creates only its last level.
			String defaultPath = prefs.getString("path",Environment.getExternalStorageDirectory()+"/XTunes/");
			File downloadPath = new File(defaultPath);
			if(!downloadPath.exists())
				downloadPath.mkdir();
			// Pipes become commas for the title and slashes become underscores for the file name,
			// so "A/B|C" gives the title "A/B,C" and the file "A_B,C" plus the extension.
			n = n.replaceAll("\\|", ",");
			String fileName = n.replaceAll("[/\\\\]", "_");
			request.setDestinationUri(Uri.fromFile(new File(downloadPath, fileName + fileExtension)));
			request.setTitle(n);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			// Registered on the application context so they keep working after the dialog and this
			// object's Activity are gone.
			context.getApplicationContext().registerReceiver(downloadStartedReceiver, filter);
			final IntentFilter filter2 = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			context.getApplicationContext().registerReceiver(downloadCompleteReceiver, filter2);
			request.setMimeType(Utils.getMimeType(tempDownloadUrl));
			dlManager.enqueue(request);
			Toast.makeText(context,"Download started. Check notification panel for details.", Toast.LENGTH_LONG).show();
			// The count rises only for a download that was queued.
			int adCount = prefs.getInt("adCount", 1);
			adCount++;
			prefs.edit().putInt("adCount", adCount).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Logged whether or not the enqueue succeeded, using the name as far as it had been
        // cleaned.
        Answers.getInstance().logCustom(new CustomEvent("Downloads")
                .putCustomAttribute("Title", n));
	}

    private void fetchDetailList(String s) {
        // The marker is removed to leave the id for a fixed JSON API query, and DetailListWT
        // returns its result through finishCheck.
        String dlUrl = "http://databrainz.com/api/data_api_new.cgi?id="
                + s.replaceAll("mp@cc", "")
                + "&r=mpl&format=json&_=1475336187815";
        try {
            DetailListWT wt = new DetailListWT(dlUrl);
            wt.delegate = this;
            wt.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the marker to get the link id and URL-encodes the song name, so "My Song" becomes
     * "My+Song"; if encoding fails the name part stays empty. The GetLinkNT task started here has
     * no delegate, so its result never reaches finishCheck.
     */
    private String buildMp3IntUrl(String s) {
		String link = s.replaceAll("mp@in", "");
		String n = "";
		try {
			n = URLEncoder.encode(name, "UTF-8");
            GetLinkNT getLinkNT = new GetLinkNT(name,link);
            getLinkNT.execute();
		} catch (Exception e) {e.printStackTrace();}
		return "http://www.mp3int.com/downloadmp3.php?rdvidid=" + link + "&rdvidnm=" + n;
    }

	/**
	 * Runs after the ad step with a progress dialog. For a sourceUrl with the same host fragment
	 * that resolveUrl sends to GetLinkXM, it scrapes the album zip links, and the last link with a
	 * non-empty href and text replaces url, name and sourceUrl. onPostExecute then resolves url,
	 * and with streaming false an accepted result leads to a download.
	 */
	public class DownloadX extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading..");
            progressDialog.setMessage("Fetching best quality mp3 file available");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

		@Override
		protected String doInBackground(String[] params) {
			try {
				if (sourceUrl.contains("9xmaza")) {
                    Document doc = Jsoup.connect(sourceUrl).timeout(10000).get();
                    Elements links = doc.select("div.albumZip a");
                    for (Element src: links) {
                        String href = src.attr("abs:href");
                        String text = src.text();
                        if (!href.isEmpty() && !text.isEmpty()) {
                            // Spaces in the scraped link are encoded as %20 so the later URI parse
                            // and download request get a valid URL.
                            url = href.replaceAll(" ", "%20");
                            name = text;
                            sourceUrl = url;
                        }
                    }
                }
            }
            catch (SocketTimeoutException ste) {
                hasError = true;
    	    }
    	    catch (IOException e) {
    	        e.printStackTrace();
    	    }
		    return null;
		}

		@Override
		protected void onPostExecute(String str) {
            if(progressDialog != null)
                progressDialog.dismiss();
            // Runs for every outcome, including a timeout, so resolution continues with whatever
            // url now holds.
            resolveUrl(url);
        }
	}
}
