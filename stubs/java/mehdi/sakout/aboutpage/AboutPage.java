// Stand-in for the android-about-page library, for running the app here: one text row per
// element, and a tap starts the element's intent.
package mehdi.sakout.aboutpage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AboutPage {
    private final Context context;
    private final List<Element> items = new ArrayList<>();

    public AboutPage(Context context) {
        this.context = context;
    }

    /**
     * Adds a row titled with the raw value and with no icon or intent, so a tap does nothing,
     * while the library gives the row a Facebook title, an icon and a link.
     */
    public AboutPage addFacebook(String value) {
        return addItem(new Element().setTitle(value).setValue(value));
    }

    public AboutPage addItem(Element element) {
        items.add(element);
        return this;
    }

    public View create() {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (final Element element : items) {
            TextView row = new TextView(context);
            row.setText(element.getTitle());
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            if (element.getIcon() != 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(element.getIcon(), 0, 0, 0);
            }
            if (element.getColor() != null) {
                row.setTextColor(element.getColor());
            }
            if (element.getIntent() != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            context.startActivity(element.getIntent());
                        } catch (ActivityNotFoundException e) {
                            // Nothing can open it; the tap does nothing.
                        }
                    }
                });
            }
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }
}
