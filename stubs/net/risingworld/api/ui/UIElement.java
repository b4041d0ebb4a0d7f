// Stand-in for the game server's plugin API: a UI element on a player's screen, such as a panel.
package net.risingworld.api.ui;

import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.ConsoleServer;
import net.risingworld.api.objects.Player;
import net.risingworld.api.ui.style.Style;

public class UIElement {

    private static int nextID = 1;

    public final Style style = new Style();
    public final Style hoverStyle = new Style();

    private final int id = nextID++;
    private final List<UIElement> children = new ArrayList<>();
    private Player player;
    private boolean visible = true;

    public int getID() {
        return id;
    }

    // The console draws no layout: size, position and border change nothing that it shows.
    public void setSize(float width, float height, boolean relative) {
    }

    public void setPosition(float x, float y, boolean relative) {
    }

    public void setBorder(float width) {
    }

    public void setBorderColor(int color) {
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        style.backgroundColor.set(red, green, blue, alpha);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        show("panel " + id + (visible ? " shown" : " hidden"));
    }

    public boolean isVisible() {
        return visible;
    }

    public void addChild(UIElement child) {
        children.add(child);
        child.setPlayer(player);
    }

    public List<UIElement> getChildren() {
        return children;
    }

    /** The player whose screen holds this element and its children. */
    public void setPlayer(Player player) {
        this.player = player;
        for (UIElement child : children) {
            child.setPlayer(player);
        }
    }

    protected void show(String line) {
        ConsoleServer.print(player, line);
    }
}
