/*
 * Builds and posts a notification from a title, a message and an optional image URL.
 * doInBackground downloads and decodes the image off the UI thread. onPostExecute then builds the
 * notification on the UI thread and wraps the given intent in a one-shot PendingIntent. The
 * notification is always posted with id 0, so each new one replaces the one shown before.
 */
package com.alnevex.songspk.asynctask;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.alnevex.songspk.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Background Task to display Notifications
 */
public class SendNotification extends AsyncTask<String, Void, Bitmap> {

    private Context mContext;
    /**
     * imageUrl may be null, which means the notification has no picture.
     */
    private String title, message, imageUrl;
    private Intent intent;

    public SendNotification(Context context, String title, String message, String imageUrl, Intent intent) {
        this.intent = intent;
        this.mContext = context;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // Without an image URL nothing is fetched, and the method falls through to return
            // null.
            if (imageUrl != null) {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null is passed on to onPostExecute.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // With CLEAR_TOP, a tap brings an existing instance of the target activity forward and
        // closes any activities above it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Prepare notification shown in notification bar
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // The style depends only on whether imageUrl was given, and it replaces the BigTextStyle
        // set above.
        if (imageUrl != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(result));
        }

        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notify a notification
        notificationManager.notify(0, notificationBuilder.build());
    }
}
