// Stand-in for WVersionManager, for running the app here.
package com.winsontan520.wversionmanager.library;

public interface OnReceiveListener {
    boolean onReceive(int versionCode, String versionName);
}
