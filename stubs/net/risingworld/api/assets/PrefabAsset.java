// Stand-in for the game server's plugin API: a prefab named in an asset bundle.
package net.risingworld.api.assets;

public class PrefabAsset {

    private PrefabAsset() {
    }

    /**
     * The name is ignored here, unlike the game, which loads the prefab of that name.
     */
    public static PrefabAsset loadFromAssetBundle(AssetBundle bundle, String name) {
        return new PrefabAsset();
    }
}
