// Stand-in for the Fabric SDK, for running the app here.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    /**
     * Only stores the kits and appends them on every call, while Fabric sets them up once, on the
     * first call.
     */
    public static synchronized void with(Context context, Kit... newKits) {
        kits.addAll(Arrays.asList(newKits));
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
