// Stand-in for the game server's plugin API: collision layers, as bits of a raycast mask.
package net.risingworld.api.utils;

public final class Layer {

    private Layer() {
    }

    public static int getBitmask(int... layers) {
        int mask = 0;
        for (int layer : layers) {
            mask |= 1 << layer;
        }
        return mask;
    }
}
