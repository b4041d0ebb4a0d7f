// Stand-in for the game server's plugin API: the world the console server runs.
package net.risingworld.api;

public final class World {

    static String name;

    private World() {
    }

    public static String getName() {
        return name;
    }
}
