// Stand-in for the android-about-page library, for running the app here.
package mehdi.sakout.aboutpage;

import android.content.Context;
import android.content.pm.PackageManager;

public class AboutPageUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
