// Stand-in for the game server's plugin API: an asset bundle file; its art is not read.
package net.risingworld.api.assets;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AssetBundle {

    private AssetBundle() {
    }

    public static AssetBundle loadFromFile(String path) {
        if (!Files.isRegularFile(Paths.get(path))) {
            throw new IllegalArgumentException("Asset bundle not found: " + path);
        }
        return new AssetBundle();
    }
}
