// Stand-in for the game server's plugin API: an object built from a prefab asset, placed in the world.
package net.risingworld.api.worldelements;

import net.risingworld.api.assets.PrefabAsset;
import net.risingworld.api.utils.Vector3f;

public class Prefab {

    private static int nextID = 1;

    private final int id = nextID++;
    private final PrefabAsset asset;
    private int layer;
    private Vector3f position = new Vector3f();
    private Vector3f rotation = new Vector3f();

    public Prefab(PrefabAsset asset) {
        this.asset = asset;
    }

    public int getID() {
        return id;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setLocalPosition(Vector3f position) {
        this.position = position;
    }

    public Vector3f getLocalPosition() {
        return position;
    }

    /** Pitch, yaw and roll in degrees. */
    public void setLocalRotation(float pitch, float yaw, float roll) {
        rotation = new Vector3f(pitch, yaw, roll);
    }

    /** The console shows no motion: the prefab is at the goal at once, whatever the time. */
    public void moveToLocalPosition(float x, float y, float z, float time) {
        position = new Vector3f(x, y, z);
    }

    @Override
    public String toString() {
        return "prefab " + id + " at " + position + " rotation " + rotation + " layer " + layer;
    }
}
