package b.a;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the tour guide library's chained guide (the library is not served here): a guide
 * set up to play later as a step of a sequence, and the runner that plays a sequence and moves it
 * on with a().
 */
public class a_2 extends h {
    private f sequence;
    private int step;

    a_2(Activity activity) {
        super(activity);
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    // tooltip
    public a_2 a(g toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    // overlay
    public a_2 a(c overlay) {
        this.overlay = overlay;
        return this;
    }

    // plays later, as a step of a sequence
    public a_2 b(View target) {
        this.target = target;
        return this;
    }

    // plays the sequence from its first step
    public a_2 a(f sequence) {
        this.sequence = sequence;
        step = 0;
        if (sequence.guides.length > 0) {
            sequence.guides[0].show(sequence.defaultOverlay);
        }
        return this;
    }

    // goes on to the next step; after the last one the sequence is gone
    public void a() {
        if (sequence == null || step >= sequence.guides.length) {
            return;
        }
        sequence.guides[step].b();
        step++;
        if (step < sequence.guides.length) {
            sequence.guides[step].show(sequence.defaultOverlay);
        }
    }
}
