package com.alnevex.songspk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import site.SiteStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, against the site stand-in: a first launch, the
 * intro and its Done, then the main screen once its lists have loaded. Prints what the screen
 * shows and writes target/main-window.png. Run: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        SiteStandIn site = SiteStandIn.start();
        try {
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent intro = shadowOf(first).getNextStartedActivity();
            System.out.println("First launch opens " + intro.getComponent().getShortClassName());
            IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
            ViewPager slides = introActivity.findViewById(R.id.view_pager);
            slides.setCurrentItem(slides.getAdapter().getCount() - 1);
            settle();
            introActivity.findViewById(R.id.done).performClick();
            settle();
            Intent main = shadowOf(introActivity).getNextStartedActivity();
            System.out.println("Done opens " + main.getComponent().getShortClassName() + ", newApp="
                    + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getBoolean("newApp", true));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            settle();
            View window = activity.getWindow().getDecorView();
            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            ViewPager pager = activity.findViewById(R.id.pager);
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
            }
            System.out.println("Tabs: " + tabs);
            android.support.v7.widget.RecyclerView list = ((android.support.v4.app.FragmentPagerAdapter)
                    pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.latest_recyclerview);
            for (int i = 0; i < list.getChildCount() && i < 6; i++) {
                View name = list.getChildAt(i).findViewById(R.id.album_name);
                System.out.println("  " + ((android.widget.TextView) name).getText());
            }
            writePng(window, new File("target/main-window.png"));
        } finally {
            site.stop();
        }
    }

    /** Lets the tasks finish and their results, images included, reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void writePng(View window, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + file);
        } catch (Throwable e) {
            System.out.println("No PNG: Robolectric's graphics could not draw the window (" + e + ")");
        }
    }
}
