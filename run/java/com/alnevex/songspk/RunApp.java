package com.alnevex.songspk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, against the site stand-in (which AppTest starts):
 * a first launch, the intro and its Done, then the main screen once its lists have loaded. Prints
 * what the screen shows and writes target/main-window.png. Run: mvn -B test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent intro = shadowOf(first).getNextStartedActivity();
        System.out.println("First launch opens " + intro.getComponent().getShortClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ViewPager slides = introActivity.findViewById(R.id.view_pager);
        slides.setCurrentItem(slides.getAdapter().getCount() - 1);
        idle();
        introActivity.findViewById(R.id.done).performClick();
        idle();
        Intent main = shadowOf(introActivity).getNextStartedActivity();
        System.out.println("Done opens " + main.getComponent().getShortClassName()
                + ", newApp=" + prefs().getBoolean("newApp", true));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        View albums = section(activity, "0");
        System.out.println("Toolbar: " + title(activity));
        System.out.println("Tabs: " + String.join(" | ", tabs(albums)));
        List<String> rows = names(tabList(albums, 0));
        for (String row : rows.subList(0, Math.min(6, rows.size()))) {
            System.out.println("  " + row);
        }
        // Lets Picasso deliver the covers, in batches on the moving clock, before the window is drawn.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        writePng(activity.getWindow().getDecorView(), new File("target/main-window.png"));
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
