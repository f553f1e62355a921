package com.alnevex.songspk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.CustomFontCache;

/**
 * Intro slide. All of its content comes from the arguments bundle that newInstance builds.
 */
public class MyAppIntro extends AppIntroBaseFragment {
    private int drawable;
    private String title;
    private String description;
    private int bgColor;
    private int titleColor;
    private int descColor;
    private String titleTypeface;
    private String descTypeface;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the parsed fields across configuration changes.
        setRetainInstance(true);
        // With missing or empty arguments, the fields keep their defaults of 0 and null.
        if (getArguments() != null && getArguments().size() != 0) {
            drawable = getArguments().getInt("drawable");
            title = getArguments().getString("title");
            // newInstance always stores this key, possibly as null. The "" fallback applies only
            // to bundles built elsewhere.
            titleTypeface = getArguments().containsKey("title_typeface") ? getArguments().getString("title_typeface") : "";
            description = getArguments().getString("desc");
            descTypeface = getArguments().containsKey("desc_typeface") ? getArguments().getString("desc_typeface") : "";
            bgColor = getArguments().getInt("bg_color");
            // 0 means "keep the layout's colour" (checked in onCreateView). So fully transparent
            // text cannot be requested.
            titleColor = getArguments().containsKey("title_color") ? getArguments().getInt("title_color") : 0;
            descColor = getArguments().containsKey("desc_color") ? getArguments().getInt("desc_color") : 0;
        }
    }

    /**
     * @param title    Title To show on screen
     * @param desc     Description To show on screen
     * @param image    Drawable To show on screen
     * @param bgColor  background color for {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * @return an {@link MyAppIntro}.
     */
    public static MyAppIntro newInstance(CharSequence title, CharSequence desc, @DrawableRes int image, @ColorInt int bgColor) {
        // Zero colours keep the layout's default text colours.
        return newInstance(title, desc, image, bgColor, 0, 0);
    }

    /**
     * @param title     Title To show on screen
     * @param desc      Description To show on screen
     * @param image     Drawable To show on screen
     * @param bgColor   background color for {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * @param titleColor Title color To show on screen
     * @param descColor Description color To show on screen
     * @return an {@link MyAppIntro}.
     */
    public static MyAppIntro newInstance(CharSequence title, CharSequence desc, @DrawableRes int image,
                                                     @ColorInt int bgColor, @ColorInt int titleColor,
                                                     @ColorInt int descColor) {
        MyAppIntro myAppIntro = new MyAppIntro();
        Bundle args = new Bundle();
        args.putString("title", title.toString());
        // Stored as null so onCreate reads null and onCreateView skips the custom font.
        args.putString("title_typeface", null);
        args.putString("desc", desc.toString());
        args.putString("desc_typeface", null);
        args.putInt("drawable", image);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descColor);
        myAppIntro.setArguments(args);
        return myAppIntro;
    }

    /**
     * @param title         Title To show on screen
     * @param titleTypeface Asset string for Title Typeface
     * @param desc          Description To show on screen
     * @param descTypeface  Asset string for Description Typeface
     * @param image         Drawable To show on screen
     * @param bgColor       background color for {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * @return an {@link MyAppIntro}.
     */
    public static MyAppIntro newInstance(CharSequence title, String titleTypeface, CharSequence desc, String descTypeface, @DrawableRes int image,
                                                     @ColorInt int bgColor) {
        return newInstance(title, titleTypeface, desc, descTypeface, image, bgColor, 0, 0);
    }

    /**
     * @param title         Title To show on screen
     * @param titleTypeface Asset string for Title Typeface
     * @param desc          Description To show on screen
     * @param descTypeface  Asset string for Description Typeface
     * @param image         Drawable To show on screen
     * @param bgColor       background color for {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * @param titleColor    Title color To show on screen
     * @param descColor     Description color To show on screen
     * @return an {@link MyAppIntro}.
     */
    public static MyAppIntro newInstance(CharSequence title, String titleTypeface,
                                                     CharSequence desc, String descTypeface,
                                                     @DrawableRes int image, @ColorInt int bgColor,
                                                     @ColorInt int titleColor, @ColorInt int descColor) {
        MyAppIntro myAppIntro = new MyAppIntro();
        Bundle args = new Bundle();
        args.putString("title", title.toString());
        args.putString("title_typeface", titleTypeface);
        args.putString("desc", desc.toString());
        args.putString("desc_typeface", descTypeface);
        args.putInt("drawable", image);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descColor);
        myAppIntro.setArguments(args);
        return myAppIntro;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds its view from R.layout.fragment_intro directly.
        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView description = (TextView) v.findViewById(R.id.description);
        ImageView icon = (ImageView) v.findViewById(R.id.image);
        LinearLayout main = (LinearLayout) v.findViewById(R.id.main);
        // Defaults first: bold sans-serif title and 18sp sans-serif description. A custom typeface
        // found below replaces them.
        title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        description.setTypeface(Typeface.SANS_SERIF);
        description.setTextSize(18);
        title.setText(this.title);
        if (titleColor != 0) {
            title.setTextColor(titleColor);
        }
        if (titleTypeface != null) {
            // The font is applied only when the cache returns one, so a missing asset keeps the
            // sans-serif default.
            if (CustomFontCache.get(titleTypeface, getContext()) != null)
                title.setTypeface(CustomFontCache.get(titleTypeface, getContext()));
        }
        description.setText(this.description);
        if (descColor != 0)
            description.setTextColor(descColor);
        if (descTypeface != null) {
            if (CustomFontCache.get(descTypeface, getContext()) != null)
                description.setTypeface(CustomFontCache.get(descTypeface, getContext()));
        }
        icon.setImageResource(this.drawable);
        // No zero check here, so a bgColor of 0 leaves the slide transparent.
        main.setBackgroundColor(this.bgColor);
        return v;
    }
}
