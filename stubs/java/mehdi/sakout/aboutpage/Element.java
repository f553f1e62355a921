// Stand-in for the android-about-page library, for running the app here.
package mehdi.sakout.aboutpage;

import android.content.Intent;

/**
 * Stores an entry's title, icon, color, value and intent; each setter returns this element for
 * chaining.
 */
public class Element {
    private String title;
    private int icon;
    private Integer color;
    private String value;
    private Intent intent;

    public Element() {
    }

    public String getTitle() {
        return title;
    }

    public Element setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public Element setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public Integer getColor() {
        return color;
    }

    public Element setColor(Integer color) {
        this.color = color;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Element setValue(String value) {
        this.value = value;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public Element setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }
}
