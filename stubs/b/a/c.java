package b.a;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in for the tour guide library's overlay (the library is not served here): the colour that
 * dims all but the target, the hole's shape (a circle unless Rectangle), the click on the dimmed
 * part, and the enter and exit animations.
 */
public class c {
    public enum a_2 {
        Rectangle
    }

    View.OnClickListener listener;
    a_2 style;
    Animation enter;
    Animation exit;
    Integer color;

    // click on the overlay
    public c a(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    // shape of the hole
    public c a(a_2 style) {
        this.style = style;
        return this;
    }

    // enter animation
    public c a(Animation enter) {
        this.enter = enter;
        return this;
    }

    // exit animation
    public c b(Animation exit) {
        this.exit = exit;
        return this;
    }

    // dimming colour
    public c a(int color) {
        this.color = color;
        return this;
    }

    // this overlay, with what it leaves unset taken from the defaults
    c merged(c defaults) {
        c base = defaults == null ? new c() : defaults;
        c merged = new c();
        merged.listener = listener != null ? listener : base.listener;
        merged.style = style != null ? style : base.style;
        merged.enter = enter != null ? enter : base.enter;
        merged.exit = exit != null ? exit : base.exit;
        merged.color = color != null ? color : base.color != null ? base.color : Color.argb(160, 0, 0, 0);
        return merged;
    }
}
