// Stand-in for the game server's plugin API: a mouse button that a player pressed or released.
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;
import net.risingworld.api.utils.MouseButton;

public class PlayerMouseButtonEvent extends PlayerEvent {

    private final MouseButton button;
    private final boolean pressed;

    public PlayerMouseButtonEvent(Player player, MouseButton button, boolean pressed) {
        super(player);
        this.button = button;
        this.pressed = pressed;
    }

    public MouseButton getButton() {
        return button;
    }

    public boolean isPressed() {
        return pressed;
    }
}
