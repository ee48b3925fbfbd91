public class Level {
    /** 1 puts the edge strip at the top of the frame, 2 at the bottom, anything else none. */
    public int edgeStyle;
}
