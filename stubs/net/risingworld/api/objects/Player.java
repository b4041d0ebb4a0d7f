// Stand-in for the game server's plugin API: a connected player, as the console server plays them.
package net.risingworld.api.objects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.risingworld.api.ConsoleServer;
import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.RaycastResult;
import net.risingworld.api.utils.Rotation;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.worldelements.Prefab;

public class Player {

    private final String name;
    private final String uid;
    private final boolean admin;
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<Prefab> gameObjects = new ArrayList<>();
    private final List<UIElement> uiElements = new ArrayList<>();
    private final Set<Key> registeredKeys = EnumSet.noneOf(Key.class);
    private boolean listenForKeyInput;
    private boolean listenForMouseInput;
    private final Vector3f position = new Vector3f();
    private Rotation rotation = new Rotation(0);
    private Vector3f aim;

    public Player(String name, String uid, boolean admin) {
        this.name = name;
        this.uid = uid;
        this.admin = admin;
    }

    public String getName() {
        return name;
    }

    public String getUID() {
        return uid;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Vector3f getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void sendYellMessage(String message, float duration, boolean flash) {
        // Duration and flash are ignored here, while the game shows the yell for that many seconds
        // and flashes it when asked.
        ConsoleServer.print(this, "yell: " + message);
    }

    public void sendTextMessage(String message) {
        ConsoleServer.print(this, "text: " + message);
    }

    public void addGameObject(Prefab prefab) {
        gameObjects.add(prefab);
        ConsoleServer.print(this, "+ " + prefab);
    }

    public void removeGameObject(Prefab prefab) {
        if (gameObjects.remove(prefab)) {
            ConsoleServer.print(this, "- " + prefab);
        }
    }

    public void addUIElement(UIElement element) {
        uiElements.add(element);
        element.setPlayer(this);
    }

    public List<UIElement> getUIElements() {
        return uiElements;
    }

    public void setMouseCursorVisible(boolean visible) {
        ConsoleServer.print(this, "cursor " + (visible ? "shown" : "hidden"));
    }

    public void registerKeys(Key... keys) {
        registeredKeys.addAll(List.of(keys));
    }

    public void setListenForKeyInput(boolean listen) {
        listenForKeyInput = listen;
    }

    public void setListenForMouseInput(boolean listen) {
        listenForMouseInput = listen;
    }

    public boolean listensTo(Key key) {
        return listenForKeyInput && registeredKeys.contains(key);
    }

    public boolean listensToMouse() {
        return listenForMouseInput;
    }

    /** Where the player aims, and the way the player faces (yaw in degrees). */
    public void aim(Vector3f point, float yaw) {
        aim = point;
        rotation = new Rotation(yaw);
    }

    /**
     * Answers at once: the prefab sent to this player nearest the aimed point, within 1 unit, on a
     * layer in the mask; failing that, the point itself with object ID 0; null where the player
     * has aimed nowhere.
     */
    public void raycast(int layerMask, Callback<RaycastResult> callback) {
        if (aim == null) {
            callback.onCall(null);
            return;
        }
        Prefab hit = null;
        float nearest = 1;
        for (Prefab prefab : gameObjects) {
            float distance = prefab.getLocalPosition().distance(aim);
            if ((layerMask & 1 << prefab.getLayer()) != 0 && distance <= nearest) {
                hit = prefab;
                nearest = distance;
            }
        }
        // The callback runs before raycast returns; in the game the answer comes back later from
        // the player's client, so code after the call runs first there.
        callback.onCall(new RaycastResult(aim, hit == null ? 0 : hit.getID()));
    }
}
