/*
 * Turns each incoming Firebase data message into a notification. The "intent" data key chooses the
 * tap action: a view intent on the parsed "link", the Facebook intent from Utils for that link, or
 * else the main screen. The title, body and "img" values are then handed with that intent to a new
 * SendNotification task.
 */
package com.alnevex.songspk.service;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnevex.songspk.MainActivity;
import com.alnevex.songspk.asynctask.SendNotification;
import com.alnevex.songspk.util.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent openApp;

        // A message without an "intent" data key reads as "null" and opens the main screen.
        switch (String.valueOf(remoteMessage.getData().get("intent"))) {
            case "link":
                Uri uri = Uri.parse(remoteMessage.getData().get("link"));
                openApp = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case "fb":
                openApp = Utils.getOpenFacebookIntent(this, remoteMessage.getData().get("link"));
                break;
            default:
                openApp = new Intent(this, MainActivity.class);
                break;
        }

        String img = remoteMessage.getData().get("img");
        sendNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"), img, openApp);
    }

    private void sendNotification(String messageBody, String title, String img, Intent openAppIntent) {
        // A new task is built for every message because an AsyncTask instance can be executed only
        // once.
        SendNotification sendNotification = new SendNotification(this, title, messageBody, img, openAppIntent);
        sendNotification.execute();
    }
}
