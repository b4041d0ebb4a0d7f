// Stand-in for the game server's plugin API: the mouse buttons that a plugin can listen for.
package net.risingworld.api.utils;

public enum MouseButton {
    Right
}
