// Stand-in for the game server: a console that loads the plugin named in plugin.yml, plays typed
// lines as its players, and prints what each player's game would show. Not the real server.
package net.risingworld.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.UUID;

import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.events.player.PlayerKeyEvent;
import net.risingworld.api.events.player.PlayerMouseButtonEvent;
import net.risingworld.api.events.player.ui.PlayerUIElementClickEvent;
import net.risingworld.api.objects.Player;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.ui.UITextField;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.MouseButton;
import net.risingworld.api.utils.Vector3f;

public final class ConsoleServer {

    private static final long STEP_MILLIS = 100;

    static PrintStream out = System.out;

    private final Plugin plugin;

    /** Loads the plugin with the given folder and calls onEnable; prints to the given stream. */
    public ConsoleServer(String folder, PrintStream output) throws IOException, ReflectiveOperationException {
        out = output;
        Timer.running.clear();
        Timer.now = 0;
        Server.players.clear();
        World.name = "World";
        plugin = (Plugin) Class.forName(mainClass()).getDeclaredConstructor().newInstance();
        plugin.path = Paths.get(folder).toAbsolutePath().normalize().toString();
        plugin.onEnable();
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ConsoleServer server = new ConsoleServer(args.length > 0 ? args[0] : ".", System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (server.type(line == null ? "stop" : line));
    }

    /** Prints one line of what a player's game shows, starting with the player's name if known. */
    public static void print(Player player, String line) {
        out.println(player == null ? line : player.getName() + " " + line);
    }

    private static String mainClass() throws IOException {
        try (InputStream yml = ConsoleServer.class.getResourceAsStream("/plugin.yml")) {
            if (yml == null) {
                throw new IOException("plugin.yml not found");
            }
            for (String line : new String(yml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("main:")) {
                    return line.substring(5).trim();
                }
            }
            throw new IOException("plugin.yml names no main class");
        }
    }

    /** Plays one typed line; at "stop" it disables the plugin and answers false. */
    public boolean type(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "":
                    return true;
                case "stop":
                    plugin.onDisable();
                    return false;
                case "join":
                    join(words[1], rest.equals("admin"));
                    return true;
                case "leave":
                    Player leaving = player(words[1]);
                    fire(new PlayerDisconnectEvent(leaving));
                    Server.players.remove(leaving);
                    return true;
                case "wait":
                    long until = Timer.now + Math.round(Double.parseDouble(words[1]) * 1000);
                    while (Timer.now < until) {
                        Timer.step(Math.min(Timer.now + STEP_MILLIS, until));
                    }
                    return true;
                default:
                    act(player(words[0]), words[1], rest);
                    return true;
            }
        } catch (RuntimeException e) {
            out.println("? " + line + ": " + e.getMessage());
            return true;
        }
    }

    private void join(String name, boolean admin) {
        if (find(name) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        // The same name has the same UID in every run.
        String uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        Player player = new Player(name, uid, admin);
        Server.players.add(player);
        fire(new PlayerConnectEvent(player));
    }

    private void act(Player player, String action, String rest) {
        if (action.startsWith("/")) {
            fire(new PlayerCommandEvent(player, (action + " " + rest).trim()));
            return;
        }
        switch (action) {
            case "look":
                String[] n = rest.split("\\s+");
                float yaw = n.length > 3 ? Float.parseFloat(n[3]) : player.getRotation().getYaw();
                player.aim(new Vector3f(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2])), yaw);
                return;
            case "key":
                Key key = Key.valueOf(rest);
                if (player.listensTo(key)) {
                    // Only a press is ever fired here; the game also sends a PlayerKeyEvent or
                    // PlayerMouseButtonEvent with isPressed false on release, which this console
                    // never plays.
                    fire(new PlayerKeyEvent(player, key, true));
                }
                return;
            case "mouse":
                MouseButton button = MouseButton.valueOf(rest);
                if (player.listensToMouse()) {
                    fire(new PlayerMouseButtonEvent(player, button, true));
                }
                return;
            case "click":
                for (UIElement element : panel(player).getChildren()) {
                    if (element instanceof UILabel && ((UILabel) element).isClickable()
                            && ((UILabel) element).getText().trim().equals(rest)) {
                        fire(new PlayerUIElementClickEvent(player, element));
                        return;
                    }
                }
                throw new IllegalArgumentException("no button reads " + rest);
            case "type":
                for (UIElement element : panel(player).getChildren()) {
                    if (element instanceof UITextField) {
                        ((UITextField) element).enterText(rest);
                        return;
                    }
                }
                throw new IllegalArgumentException("no text field on the panel");
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** The player's visible panel, the newest if there are several. */
    private static UIElement panel(Player player) {
        for (int i = player.getUIElements().size() - 1; i >= 0; i--) {
            UIElement element = player.getUIElements().get(i);
            if (element.isVisible()) {
                return element;
            }
        }
        throw new IllegalArgumentException(player.getName() + " has no panel open");
    }

    private static Player find(String name) {
        for (Player player : Server.players) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        return null;
    }

    private static Player player(String name) {
        Player player = find(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Calls each @EventMethod of each registered listener whose parameter takes the event. */
    private void fire(Object event) {
        for (Listener listener : plugin.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventMethod.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        e.getCause().printStackTrace(out);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
