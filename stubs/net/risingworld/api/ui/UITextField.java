// Stand-in for the game server's plugin API: a field on a player's screen that the player types in.
package net.risingworld.api.ui;

import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.objects.Player;

public class UITextField extends UIElement {

    private String text = "";

    public void setText(String text) {
        this.text = text;
        show("field " + getID() + ": " + text);
    }

    /** What the player typed replaces the field's text. */
    public void enterText(String text) {
        this.text = text;
    }

    /**
     * The callback runs at once with the stored text and the player is ignored, unlike the game,
     * which asks that player's client first.
     */
    public void getCurrentText(Player player, Callback<String> callback) {
        callback.onCall(text);
    }
}
