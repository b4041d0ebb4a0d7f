// Stand-in for the game server's plugin API: the way a player faces.
package net.risingworld.api.utils;

public class Rotation {

    private final float yaw;

    public Rotation(float yaw) {
        this.yaw = yaw;
    }

    /** In degrees. */
    public float getYaw() {
        return yaw;
    }
}
