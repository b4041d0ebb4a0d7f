// Stand-in for the game server's plugin API: a point or direction in the world.
package net.risingworld.api.utils;

public class Vector3f {

    public float x;
    public float y;
    public float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float distance(Vector3f other) {
        float dx = x - other.x;
        float dy = y - other.y;
        float dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Reads the text that toString gives into this vector, and returns it. */
    public Vector3f fromString(String text) {
        String[] parts = text.trim().replaceAll("^\\(|\\)$", "").split(",");
        x = Float.parseFloat(parts[0].trim());
        y = Float.parseFloat(parts[1].trim());
        z = Float.parseFloat(parts[2].trim());
        return this;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
