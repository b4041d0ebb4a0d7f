// Stand-in for the game server's plugin API: what an answer from the player's game is handed to.
package net.risingworld.api.callbacks;

public interface Callback<T> {

    void onCall(T result);
}
