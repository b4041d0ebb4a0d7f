// Stand-in for the game server's plugin API: what a player's raycast hit.
package net.risingworld.api.utils;

public class RaycastResult {

    private final Vector3f collisionPoint;
    private final long objectGlobalID;

    public RaycastResult(Vector3f collisionPoint, long objectGlobalID) {
        this.collisionPoint = collisionPoint;
        this.objectGlobalID = objectGlobalID;
    }

    public Vector3f getCollisionPoint() {
        return collisionPoint;
    }

    /** The ID of the object hit, or 0 where no object was hit. */
    public long getObjectGlobalID() {
        return objectGlobalID;
    }
}
