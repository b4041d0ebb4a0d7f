// Stand-in for the game server's plugin API: the keys that a plugin can listen for.
package net.risingworld.api.utils;

public enum Key {
    Escape,
    Delete
}
