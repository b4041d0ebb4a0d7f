// Stand-in for the game server's plugin API: a text on a player's screen, clickable as a button.
package net.risingworld.api.ui;

public class UILabel extends UIElement {

    private String text = "";
    private boolean clickable;

    public void setText(String text) {
        this.text = text;
        show("label " + getID() + ": " + text.trim());
    }

    public String getText() {
        return text;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    // The console shows plain text in one size.
    public void setRichTextEnabled(boolean enabled) {
    }

    public void setFontSize(float size) {
    }
}
