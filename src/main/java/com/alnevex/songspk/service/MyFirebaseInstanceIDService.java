/*
 * Handles Firebase token refresh by deferring to the base class; the token is neither stored nor
 * sent.
 */
package com.alnevex.songspk.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public MyFirebaseInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
