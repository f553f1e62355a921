/*
 * Extends the about-page builder so its Facebook entry leads to the app's own page. The element
 * gets the page's title, icon and color, plus a view intent. That intent targets the installed
 * Facebook app when present and the mobile site otherwise, and the entry is then added to the
 * page.
 */
package com.alnevex.songspk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.alnevex.songspk.util.Utils;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.AboutPageUtils;
import mehdi.sakout.aboutpage.Element;

public class MyAboutPage extends AboutPage {
    public Context mContext;

    public MyAboutPage(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public AboutPage addFacebook(String value) {
        Element elem = new Element();
        elem.setTitle(mContext.getString(R.string.about_facebook));
        elem.setIcon(R.drawable.about_icon_facebook);
        elem.setColor(ContextCompat.getColor(mContext, R.color.about_facebook_color));
        // The value argument is only displayed. Both links use the app's page id, not value.
        elem.setValue(value);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        if (AboutPageUtils.isAppInstalled(mContext, "com.facebook.katana")) {
            i.setPackage("com.facebook.katana");
            i.setData(Uri.parse("fb://page/" + Utils.FACEBOOK_PAGE_ID));
        } else {
            i.setData(Uri.parse("https://m.facebook.com/" + Utils.FACEBOOK_PAGE_ID));
        }
        elem.setIntent(i);
        addItem(elem);
        return this;
    }
}
