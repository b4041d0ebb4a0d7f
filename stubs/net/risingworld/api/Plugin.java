// Stand-in for the game server's plugin API: the base class that the server loads a plugin through.
package net.risingworld.api;

import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.database.Database;
import net.risingworld.api.events.Listener;

public abstract class Plugin {

    String path;
    final List<Listener> listeners = new ArrayList<>();

    public abstract void onEnable();

    public abstract void onDisable();

    public String getPath() {
        return path;
    }

    public Database getSQLiteConnection(String file) {
        return new Database(file);
    }

    public void registerEventListener(Listener listener) {
        listeners.add(listener);
    }
}
