// Stand-in for the Crashlytics kit, for running the app here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
