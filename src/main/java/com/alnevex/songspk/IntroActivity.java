package com.alnevex.songspk;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.alnevex.songspk.fragment.DialogFragment;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * First-launch intro: two slides, then the language choice. Done saves the languages; Done and
 * Skip both mark the intro seen and open the main screen.
 */
public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(MyAppIntro.newInstance("Latest music",
                "The newest albums and singles in Hindi, Pop, Remix, Marathi and Punjabi, and the charts.",
                R.drawable.xtunes_color, ContextCompat.getColor(this, R.color.intro_first)));
        addSlide(MyAppIntro.newInstance("Play and download",
                "Play any song, or save it and whole albums to your device.",
                R.drawable.xtunes_color, ContextCompat.getColor(this, R.color.intro_second)));
        addSlide(new DialogFragment());
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // The attached slide: after a rotation it is the one the fragment manager restored.
        for (Fragment slide : getSupportFragmentManager().getFragments()) {
            if (slide instanceof DialogFragment) {
                ((DialogFragment) slide).setLang();
            }
        }
        openMain();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        openMain();
    }

    private void openMain() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("newApp", false).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
