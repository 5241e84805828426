package b.a;

/**
 * Stand-in for the tour guide library's sequence (the library is not served here): guides played
 * one after the other by a_2.a(f), with a default overlay for what their own overlays leave unset.
 */
public class f {
    public enum a_2 {
        // the overlays' listeners move the sequence on themselves, through a_2.a()
        OverlayListener
    }

    final b.a.a_2[] guides;
    final c defaultOverlay;

    private f(b_2 builder) {
        guides = builder.guides;
        defaultOverlay = builder.defaultOverlay;
    }

    public static class b_2 {
        private b.a.a_2[] guides = new b.a.a_2[0];
        private c defaultOverlay;

        // the guides, in order
        public b_2 a(b.a.a_2... guides) {
            this.guides = guides;
            return this;
        }

        // default overlay
        public b_2 a(c overlay) {
            defaultOverlay = overlay;
            return this;
        }

        // default pointer: the app passes none, and this stand-in draws none
        public b_2 a(d pointer) {
            return this;
        }

        // how the sequence moves on: OverlayListener, the only way here
        public b_2 a(a_2 continueMethod) {
            return this;
        }

        // builds the sequence
        public f a() {
            return new f(this);
        }
    }
}
