package b.a;

/**
 * Stand-in for the tour guide library's pointer, the mark a guide can put on its target. The app
 * passes none to its sequences, so it has nothing to draw.
 */
public class d {
}
