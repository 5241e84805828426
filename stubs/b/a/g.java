package b.a;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the tour guide library's tooltip (the library is not served here): a title and a
 * description on a coloured box, or a custom view, shown beside the guide's target.
 */
public class g {
    private String title;
    private String description;
    private int color = Color.DKGRAY;
    private View.OnClickListener listener;
    private ViewGroup customView;

    // title
    public g a(String title) {
        this.title = title;
        return this;
    }

    // description
    public g b(String description) {
        this.description = description;
        return this;
    }

    // background colour
    public g a(int color) {
        this.color = color;
        return this;
    }

    // click on the tooltip
    public g a(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    // custom view in place of the texts
    public g a(ViewGroup customView) {
        this.customView = customView;
        return this;
    }

    View view(Context context) {
        View view = customView;
        if (view == null) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(color);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            box.setPadding(padding, padding, padding, padding);
            for (String text : new String[]{title, description}) {
                if (text != null) {
                    TextView textView = new TextView(context);
                    textView.setText(text);
                    textView.setTextColor(Color.WHITE);
                    box.addView(textView);
                }
            }
            view = box;
        }
        view.setOnClickListener(listener);
        return view;
    }
}
