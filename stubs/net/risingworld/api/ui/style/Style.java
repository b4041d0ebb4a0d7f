// Stand-in for the game server's plugin API: the style of a UI element; the console draws none.
package net.risingworld.api.ui.style;

public class Style {

    public final TextAlign textAlign = new TextAlign();
    public final Color backgroundColor = new Color();

    public static class TextAlign {

        private TextAnchor anchor;

        public void set(TextAnchor anchor) {
            this.anchor = anchor;
        }
    }

    public static class Color {

        private final float[] rgba = new float[4];

        public void set(float red, float green, float blue, float alpha) {
            rgba[0] = red;
            rgba[1] = green;
            rgba[2] = blue;
            rgba[3] = alpha;
        }
    }
}
