// Stand-in for the game server's plugin API: the players online, as the console server keeps them.
package net.risingworld.api;

import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.objects.Player;

public final class Server {

    static final List<Player> players = new ArrayList<>();

    private Server() {
    }

    public static Player[] getAllPlayers() {
        return players.toArray(new Player[0]);
    }
}
