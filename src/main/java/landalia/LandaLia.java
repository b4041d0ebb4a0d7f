/*
 * Lets permitted players place a prefab (called a water wheel in player messages) at the point
 * they aim at, stores each wheel in SQLite, and gives admins a panel to manage which players may
 * place. On enable, stored rows become prefabs in waterWheels, and each row's LandaLiaID is
 * rewritten to the new prefab ID; every connecting player is then sent those prefabs. /LandaLia
 * starts a placement: a raycast timer moves a preview prefab held in previewWaterWheels, a right
 * click turns it into a real wheel, and Escape or a second timer ends it. Per-player state lives
 * in string-keyed player attributes that onPlayerConnect seeds and the other handlers read and
 * cast. Database writes go through one single-thread executor, so they run off the event thread
 * one after another in submit order.
 */
package landalia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.risingworld.api.Plugin;
import net.risingworld.api.Server;
import net.risingworld.api.Timer;
import net.risingworld.api.World;
import net.risingworld.api.assets.AssetBundle;
import net.risingworld.api.assets.PrefabAsset;
import net.risingworld.api.database.Database;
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
import net.risingworld.api.ui.style.TextAnchor;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.Layer;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.worldelements.Prefab;

public class LandaLia extends Plugin implements Listener {

    /**
     * Used only to log SQL failures; none of those failures is passed on to the player.
     */
    private static final Logger LOGGER = Logger.getLogger(LandaLia.class.getName());
    /**
     * Preview prefabs for placements in progress, shared by all players; each player finds their
     * own by comparing prefab IDs with their "PrefabID" attribute.
     */
    private final ArrayList<Prefab> previewWaterWheels = new ArrayList<>();
    /**
     * Placed wheels that are shown to players; connecting players get every entry, and Delete
     * finds its target here by prefab ID.
     */
    private final ArrayList<Prefab> waterWheels = new ArrayList<>();
    /**
     * Both connections open the same world database file; database2 is used only for the ownership
     * query inside the Delete raycast callback.
     */
    private Database database, database2;
    /**
     * A single worker thread, so queued updates, inserts and deletes run one at a time in the
     * order they were submitted.
     */
    private ExecutorService databaseExecutor;

    /**
     * Runs once at plugin start: creates the schema, rebuilds stored wheels, then starts listening
     * for events.
     */
    public void onEnable() {
        System.out.println("-- LandaLia PLUGIN ENABLED --");
        // The executor has to exist before the load loop below, because that loop submits
        // ID-remapping updates to it.
        databaseExecutor = Executors.newSingleThreadExecutor();
        String worldName = World.getName();
        this.database = getSQLiteConnection(getPath() + "/" + worldName + "/database.db");
        this.database2 = getSQLiteConnection(getPath() + "/" + worldName + "/database.db");
        // LandaLiaID stores the prefab ID a row belongs to, and LandaLiaRotation stores the raw
        // player yaw from placement time.
        database.execute("CREATE TABLE IF NOT EXISTS `WaterWheels` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`LandaLiaPosition` TEXT,`PlayerUID` TEXT,`LandaLiaID` INTEGER,`LandaLiaRotation` REAL);");
        database.execute("CREATE TABLE IF NOT EXISTS `LandaLiaAllowedPlayers` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`PlayerName` TEXT,`PlayerUID` TEXT);");
        // The result set is closed by try-with-resources; a failure part-way through keeps the
        // wheels already loaded and logs the error.
        try (ResultSet result = database.executeQuery("SELECT * FROM `WaterWheels`")) {
            while (result.next()) {
                int wheelID = result.getInt("LandaLiaID");
                String position = result.getString("LandaLiaPosition");
                // The position column holds the text form of a Vector3f written at placement, and
                // it is parsed back here.
                Vector3f pos = new Vector3f().fromString(position);
                float rotation = result.getFloat("LandaLiaRotation");
                Prefab wheel = createLandaLiaPrefab(pos, rotation);
                // Rows whose stored LandaLiaID is negative still get a prefab built, but it is
                // never tracked or sent to players.
                if (wheelID >= 0) {
                    // Prefab IDs are handed out fresh on each start, so the stored ID would no
                    // longer match any live prefab. The row is rewritten to the new ID so that
                    // later ownership lookups and deletes, which go by LandaLiaID, still find
                    // it.
                    int newWheelID = wheel.getID();
                    databaseExecutor.submit(() -> {
                        database.executeUpdate("UPDATE WaterWheels SET `LandaLiaID` = '" + newWheelID + "' WHERE `LandaLiaID` = '" + wheelID + "' AND `LandaLiaPosition` = '" + position + "'");
                    });
                    waterWheels.add(wheel);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to load water wheels", e);
        }
        // Registration comes last, so connect events can only arrive after waterWheels already
        // holds the loaded wheels.
        registerEventListener(this);
    }

    /**
     * shutdown stops new submissions but still runs updates already queued.
     */
    public void onDisable() {
        if (databaseExecutor != null) {
            // The null check covers a disable that runs without onEnable having created the
            // executor.
            databaseExecutor.shutdown();
        }
    }

    /**
     * Builds a wheel prefab but does not send it to anyone; callers add it to players. The bundle
     * is loaded from the plugin folder again on every call.
     */
    private Prefab createLandaLiaPrefab(Vector3f position, float rotation) {
        AssetBundle bundle = AssetBundle.loadFromFile(getPath() + "/Assets/landalia.bundle");
        PrefabAsset asset = PrefabAsset.loadFromAssetBundle(bundle, "LandaLia.prefab");
        Prefab prefab = new Prefab(asset);
        // Layer 15 is the only layer in the Delete raycast mask, so Delete can hit placed wheels
        // but not previews, which sit on layer 2.
        prefab.setLayer(15);
        prefab.setLocalPosition(position);
        // 180 is added to the yaw, so a stored yaw of 90 becomes 270; the preview applies the same
        // offset, so a placed wheel faces the way its preview did.
        prefab.setLocalRotation(0, rotation + 180, 0);
        return prefab;
    }

    /**
     * Admins always pass. Anyone else passes only if at least one allow-list row has their UID,
     * and a query failure counts as not allowed.
     */
    private boolean canPlaceLandaLia(Player player) {
        if (player.isAdmin()) {
            return true;
        }
        try (ResultSet rs = database.executeQuery("SELECT * FROM `LandaLiaAllowedPlayers` WHERE PlayerUID = '" + player.getUID() + "'")) {
            return rs.next();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to check allowed players", e);
            return false;
        }
    }

    /**
     * Builds a new admin panel on every call and records each clickable element's ID as an
     * attribute, because onPlayerUIElementClick identifies which button was pressed by comparing
     * those IDs.
     */
    private void showAdminPanel(Player player) {
        UIElement uiPanel = new UIElement();
        player.addUIElement(uiPanel);
        uiPanel.setSize(300, 250, false);
        uiPanel.setPosition(50, 50, true);
        uiPanel.setBorder(5);
        uiPanel.setBorderColor(999);
        uiPanel.setBackgroundColor(0.1f, 0.1f, 0.1f, 0.9f);
        uiPanel.setVisible(true);
        // The panel object is kept so Close and Remove Player can hide it later.
        player.setAttribute("LandaLia_AdminPanel", uiPanel);
        player.setAttribute("LandaLia_AdminPanelID", uiPanel.getID());

        // Add title
        UILabel title = new UILabel();
        title.setRichTextEnabled(true);
        title.setFontSize(16);
        title.setText("LandaLia Admin Panel");
        title.setPosition(20, 20, false);
        uiPanel.addChild(title);

        // Add text field for player name
        UITextField playerField = new UITextField();
        playerField.setSize(260, 30, false);
        playerField.setPosition(20, 50, false);
        playerField.setBorder(2);
        playerField.setBorderColor(999);
        playerField.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        // Add Player reads whatever the field holds when clicked, so a name typed by hand works as
        // well as one picked with Back or Next.
        playerField.setText("Select a Player");
        uiPanel.addChild(playerField);
        player.setAttribute("LandaLia_AdminPlayerField", playerField);
        player.setAttribute("LandaLia_AdminPlayerFieldID", playerField.getID());

        // Fetch online players
        List<Player> onlinePlayers = new ArrayList<>(Arrays.asList(Server.getAllPlayers()));
        player.setAttribute("LandaLia_OnlinePlayers", onlinePlayers);
        // -1 means nothing is selected yet, so the first Next shows index 0.
        player.setAttribute("LandaLia_CurrentPlayerIndex", -1);

        // Add BackButton
        UILabel backButton = new UILabel();
        backButton.setClickable(true);
        backButton.setRichTextEnabled(true);
        backButton.setFontSize(14);
        backButton.setText(" Back ");
        backButton.setBorder(2);
        backButton.setBorderColor(999);
        backButton.style.textAlign.set(TextAnchor.MiddleCenter);
        backButton.setPosition(20, 90, false);
        backButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        backButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(backButton);
        player.setAttribute("LandaLia_AdminBackButton", backButton);
        player.setAttribute("LandaLia_AdminBackButtonID", backButton.getID());

        // Add NextButton
        UILabel nextButton = new UILabel();
        nextButton.setClickable(true);
        nextButton.setRichTextEnabled(true);
        nextButton.setFontSize(14);
        nextButton.setText(" Next ");
        nextButton.setBorder(2);
        nextButton.setBorderColor(999);
        nextButton.style.textAlign.set(TextAnchor.MiddleCenter);
        nextButton.setPosition(80, 90, false);
        nextButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        nextButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(nextButton);
        player.setAttribute("LandaLia_AdminNextButton", nextButton);
        player.setAttribute("LandaLia_AdminNextButtonID", nextButton.getID());

        // Add AddButton
        UILabel addButton = new UILabel();
        addButton.setClickable(true);
        addButton.setRichTextEnabled(true);
        addButton.setFontSize(14);
        addButton.setText(" Add Player ");
        addButton.setBorder(2);
        addButton.setBorderColor(999);
        addButton.style.textAlign.set(TextAnchor.MiddleCenter);
        addButton.setPosition(20, 130, false);
        addButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        addButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(addButton);
        player.setAttribute("LandaLia_AdminAddButton", addButton);
        player.setAttribute("LandaLia_AdminAddButtonID", addButton.getID());

        // Add RemoveButton
        UILabel removeButton = new UILabel();
        removeButton.setClickable(true);
        removeButton.setRichTextEnabled(true);
        removeButton.setFontSize(14);
        removeButton.setText(" Remove Player ");
        removeButton.setBorder(2);
        removeButton.setBorderColor(999);
        removeButton.style.textAlign.set(TextAnchor.MiddleCenter);
        removeButton.setPosition(110, 130, false);
        removeButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        removeButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(removeButton);
        player.setAttribute("LandaLia_AdminRemoveButton", removeButton);
        player.setAttribute("LandaLia_AdminRemoveButtonID", removeButton.getID());

        // Add CloseButton
        UILabel closeButton = new UILabel();
        closeButton.setClickable(true);
        closeButton.setRichTextEnabled(true);
        closeButton.setFontSize(14);
        closeButton.setText(" Close ");
        closeButton.setBorder(2);
        closeButton.setBorderColor(999);
        closeButton.style.textAlign.set(TextAnchor.MiddleCenter);
        closeButton.setPosition(20, 170, false);
        closeButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        closeButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(closeButton);
        player.setAttribute("LandaLia_AdminCloseButton", closeButton);
        player.setAttribute("LandaLia_AdminCloseButtonID", closeButton.getID());

        // The cursor has to be visible for the player to click the panel's buttons.
        player.setMouseCursorVisible(true);
    }

    /**
     * Builds the remove panel in the same layout as the admin panel and stores its button IDs
     * under separate attribute keys, which the click handler checks once the admin IDs have not
     * matched.
     */
    private void showRemovePlayerPanel(Player player) {
        UIElement uiPanel = new UIElement();
        player.addUIElement(uiPanel);
        uiPanel.setSize(300, 250, false);
        uiPanel.setPosition(50, 50, true);
        uiPanel.setBorder(5);
        uiPanel.setBorderColor(999);
        uiPanel.setBackgroundColor(0.1f, 0.1f, 0.1f, 0.9f);
        uiPanel.setVisible(true);
        player.setAttribute("LandaLia_RemovePanel", uiPanel);
        player.setAttribute("LandaLia_RemovePanelID", uiPanel.getID());

        // Add title
        UILabel title = new UILabel();
        title.setRichTextEnabled(true);
        title.setFontSize(16);
        title.setText("Remove Allowed Player");
        title.setPosition(20, 20, false);
        uiPanel.addChild(title);

        // Add label showing the selected player
        UILabel playerField = new UILabel();
        playerField.setSize(260, 30, false);
        playerField.setPosition(20, 50, false);
        playerField.setBorder(2);
        playerField.setBorderColor(999);
        playerField.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        playerField.setText("Select a Player");
        uiPanel.addChild(playerField);
        player.setAttribute("LandaLia_RemovePlayerField", playerField);
        player.setAttribute("LandaLia_RemovePlayerFieldID", playerField.getID());

        // Fetch allowed players from database
        List<String[]> allowedPlayers = getAllowedPlayers();
        player.setAttribute("LandaLia_RemovePlayers", allowedPlayers);
        // With -1, Remove refuses to act until Previous or Next has picked an entry.
        player.setAttribute("LandaLia_RemovePlayerIndex", -1);

        // Add Previous Button
        UILabel backButton = new UILabel();
        backButton.setClickable(true);
        backButton.setRichTextEnabled(true);
        backButton.setFontSize(14);
        backButton.setText(" Previous ");
        backButton.setBorder(2);
        backButton.setBorderColor(999);
        backButton.style.textAlign.set(TextAnchor.MiddleCenter);
        backButton.setPosition(20, 90, false);
        backButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        backButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(backButton);
        player.setAttribute("LandaLia_RemoveBackButton", backButton);
        player.setAttribute("LandaLia_RemoveBackButtonID", backButton.getID());

        // Add Next Button
        UILabel nextButton = new UILabel();
        nextButton.setClickable(true);
        nextButton.setRichTextEnabled(true);
        nextButton.setFontSize(14);
        nextButton.setText(" Next ");
        nextButton.setBorder(2);
        nextButton.setBorderColor(999);
        nextButton.style.textAlign.set(TextAnchor.MiddleCenter);
        nextButton.setPosition(110, 90, false);
        nextButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        nextButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(nextButton);
        player.setAttribute("LandaLia_RemoveNextButton", nextButton);
        player.setAttribute("LandaLia_RemoveNextButtonID", nextButton.getID());

        // Add Remove Button
        UILabel removeButton = new UILabel();
        removeButton.setClickable(true);
        removeButton.setRichTextEnabled(true);
        removeButton.setFontSize(14);
        removeButton.setText(" Remove ");
        removeButton.setBorder(2);
        removeButton.setBorderColor(999);
        removeButton.style.textAlign.set(TextAnchor.MiddleCenter);
        removeButton.setPosition(20, 130, false);
        removeButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        removeButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(removeButton);
        player.setAttribute("LandaLia_RemoveActionButton", removeButton);
        player.setAttribute("LandaLia_RemoveActionButtonID", removeButton.getID());

        // Add Back Button
        UILabel backAdminButton = new UILabel();
        backAdminButton.setClickable(true);
        backAdminButton.setRichTextEnabled(true);
        backAdminButton.setFontSize(14);
        backAdminButton.setText(" Back ");
        backAdminButton.setBorder(2);
        backAdminButton.setBorderColor(999);
        backAdminButton.style.textAlign.set(TextAnchor.MiddleCenter);
        backAdminButton.setPosition(110, 130, false);
        backAdminButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        backAdminButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(backAdminButton);
        player.setAttribute("LandaLia_RemoveBackAdminButton", backAdminButton);
        player.setAttribute("LandaLia_RemoveBackAdminButtonID", backAdminButton.getID());

        // Add Cancel Button
        UILabel cancelButton = new UILabel();
        cancelButton.setClickable(true);
        cancelButton.setRichTextEnabled(true);
        cancelButton.setFontSize(14);
        cancelButton.setText(" Cancel ");
        cancelButton.setBorder(2);
        cancelButton.setBorderColor(999);
        cancelButton.style.textAlign.set(TextAnchor.MiddleCenter);
        cancelButton.setPosition(20, 170, false);
        cancelButton.setBackgroundColor(0.2f, 0.2f, 0.2f, 0.9f);
        cancelButton.hoverStyle.backgroundColor.set(0.3f, 0.3f, 0.3f, 0.9f);
        uiPanel.addChild(cancelButton);
        player.setAttribute("LandaLia_RemoveCancelButton", cancelButton);
        player.setAttribute("LandaLia_RemoveCancelButtonID", cancelButton.getID());

        player.setMouseCursorVisible(true);
    }

    /**
     * Returns one {name, UID} pair per allow-list row, with index 0 holding the name and index 1
     * the UID. It runs on the caller's thread, and on an SQL error it returns whatever rows were
     * read before the failure.
     */
    private List<String[]> getAllowedPlayers() {
        List<String[]> allowedPlayers = new ArrayList<>();
        try (ResultSet rs = database.executeQuery("SELECT PlayerName, PlayerUID FROM `LandaLiaAllowedPlayers`")) {
            while (rs.next()) {
                allowedPlayers.add(new String[]{rs.getString("PlayerName"), rs.getString("PlayerUID")});
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to load allowed players", e);
        }
        return allowedPlayers;
    }

    /**
     * Seeds every attribute that other handlers cast without a null check, and sends the new
     * player all placed wheels.
     */
    @EventMethod
    public void onPlayerConnect(PlayerConnectEvent event) {
        Player player = event.getPlayer();
        // Only registered keys produce key events, and Escape and Delete are the two keys
        // onPlayerKeyInput handles.
        player.registerKeys(Key.Escape, Key.Delete);
        player.setListenForKeyInput(true);
        // Mouse input is needed for the right click that confirms a placement.
        player.setListenForMouseInput(true);
        // The placement flag is cast straight to boolean in the key, mouse, command and disconnect
        // handlers, so it must be set before any of those run.
        player.setAttribute("WaterWheels", false);
        // A button ID of 0 marks a panel that has not been built yet; the click handler skips a
        // panel while any of its IDs is still 0.
        player.setAttribute("LandaLia_AdminPanelID", 0);
        player.setAttribute("LandaLia_AdminPlayerFieldID", 0);
        player.setAttribute("LandaLia_AdminBackButtonID", 0);
        player.setAttribute("LandaLia_AdminNextButtonID", 0);
        player.setAttribute("LandaLia_AdminAddButtonID", 0);
        player.setAttribute("LandaLia_AdminRemoveButtonID", 0);
        player.setAttribute("LandaLia_AdminCloseButtonID", 0);
        player.setAttribute("LandaLia_OnlinePlayers", new ArrayList<Player>());
        player.setAttribute("LandaLia_CurrentPlayerIndex", -1);
        player.setAttribute("LandaLia_RemovePanelID", 0);
        player.setAttribute("LandaLia_RemovePlayerFieldID", 0);
        player.setAttribute("LandaLia_RemoveBackButtonID", 0);
        player.setAttribute("LandaLia_RemoveNextButtonID", 0);
        player.setAttribute("LandaLia_RemoveActionButtonID", 0);
        player.setAttribute("LandaLia_RemoveBackAdminButtonID", 0);
        player.setAttribute("LandaLia_RemoveCancelButtonID", 0);
        player.setAttribute("LandaLia_RemovePlayers", new ArrayList<String[]>());
        player.setAttribute("LandaLia_RemovePlayerIndex", -1);
        // Players who connect after a wheel was placed get it here, because placement only sends
        // to players online at that moment.
        for (Prefab wheel : waterWheels) {
            if (wheel != null) {
                player.addGameObject(wheel);
            }
        }
    }

    @EventMethod
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        Player player = event.getPlayer();
        // The timers are killed so that a player who leaves mid-placement leaves no task
        // raycasting for them. The preview goes from the list and from every player, as at Escape.
        if ((boolean) player.getAttribute("WaterWheels")) {
            // PrefabID is only read while the flag is true, which means a placement started and
            // set it.
            int prefabID = (int) player.getAttribute("PrefabID");
            Iterator<Prefab> it = previewWaterWheels.iterator();
            while (it.hasNext()) {
                Prefab preview = it.next();
                if (preview.getID() == prefabID) {
                    for (Player p : Server.getAllPlayers()) {
                        p.removeGameObject(preview);
                    }
                    it.remove();
                }
            }
        }
        // The timer attributes are absent for a player who never started a placement, so each one
        // is checked for null before being killed.
        Timer raycastTimer = (Timer) player.getAttribute("raycastTimer");
        if (raycastTimer != null) {
            raycastTimer.kill();
        }
        Timer previewTimer = (Timer) player.getAttribute("RemovePreviewTimer");
        if (previewTimer != null) {
            previewTimer.kill();
        }
    }

    /**
     * Acts only on presses; releases return at once.
     */
    @EventMethod
    public void onPlayerKeyInput(PlayerKeyEvent event) {
        if (!event.isPressed()) return;
        Player player = event.getPlayer();
        Key key = event.getKey();

        // Escape does nothing unless a placement is running. It takes down the preview everywhere,
        // kills both timers and clears the flag, so a new /LandaLia can start.
        if (key == Key.Escape && (boolean) player.getAttribute("WaterWheels")) {
            int prefabID = (int) player.getAttribute("PrefabID");
            Iterator<Prefab> it = previewWaterWheels.iterator();
            while (it.hasNext()) {
                Prefab preview = it.next();
                if (preview.getID() == prefabID) {
                    for (Player p : Server.getAllPlayers()) {
                        p.removeGameObject(preview);
                    }
                    it.remove();
                }
            }
            Timer raycastTimer = (Timer) player.getAttribute("raycastTimer");
            if (raycastTimer != null) {
                raycastTimer.kill();
            }
            Timer previewTimer = (Timer) player.getAttribute("RemovePreviewTimer");
            if (previewTimer != null) {
                previewTimer.kill();
            }
            player.sendYellMessage("Water Wheel Cancelled", 2, true);
            player.setAttribute("WaterWheels", false);
        }

        // Delete raycasts from the player; because the mask holds only layer 15, the hit can only
        // be a placed wheel, never terrain or a preview.
        if (key == Key.Delete) {
            int layerMask = Layer.getBitmask(15);
            player.raycast(layerMask, result -> {
                if (result == null) return;
                // The hit object's global ID is compared with prefab IDs; for example, a hit ID of
                // 42 matches the wheel whose getID() is 42.
                long objectID = result.getObjectGlobalID();
                for (Prefab wheel : waterWheels) {
                    if (wheel.getID() == objectID) {
                        player.setAttribute("LandaLiaID", wheel.getID());
                        player.sendTextMessage("This object is a Water Wheel with id " + wheel.getID());
                        // Admins can remove any wheel. Other players can remove a wheel only when
                        // its stored PlayerUID is theirs; if no row is found or the UID differs,
                        // nothing is removed.
                        if (player.isAdmin()) {
                            removeLandaLia(wheel, player);
                        } else {
                            try (ResultSet rs = database2.executeQuery("SELECT * FROM `WaterWheels` WHERE LandaLiaID = '" + wheel.getID() + "'")) {
                                if (rs.next()) {
                                    String uid = rs.getString("PlayerUID");
                                    if (player.getUID().equals(uid)) {
                                        removeLandaLia(wheel, player);
                                    }
                                }
                            } catch (SQLException e) {
                                LOGGER.log(Level.SEVERE, "Failed to check water wheel ownership", e);
                            }
                        }
                        // The matched wheel may have left the list, so the walk stops here.
                        break;
                    }
                }
            });
        }
    }

    /**
     * Finds the wheel by ID instead of by reference, removes it from every online player, queues
     * the delete of its row, and drops it from the list.
     */
    private void removeLandaLia(Prefab wheel, Player player) {
        Iterator<Prefab> it = waterWheels.iterator();
        while (it.hasNext()) {
            Prefab w = it.next();
            if (w.getID() == wheel.getID()) {
                // Only players online now are updated; later connections never receive it because
                // it has left waterWheels.
                for (Player p : Server.getAllPlayers()) {
                    p.removeGameObject(w);
                }
                databaseExecutor.submit(() -> {
                    // The row is deleted by its LandaLiaID, which at this point is the live
                    // prefab ID because IDs are remapped on load.
                    database.executeUpdate("DELETE FROM `WaterWheels` WHERE LandaLiaID = '" + w.getID() + "'");
                });
                it.remove();
            }
        }
    }

    /**
     * Only a right-button press does anything, and only while the player's placement is running.
     */
    @EventMethod
    public void onPlayerMouseButton(PlayerMouseButtonEvent event) {
        if (!event.isPressed()) return;
        switch (event.getButton()) {
            case Right:
                Player player = event.getPlayer();
                if (!(boolean) player.getAttribute("WaterWheels")) return;
                Vector3f collisionPoint = (Vector3f) player.getAttribute("CollisionPoint");
                // Until this placement's raycast has hit something, there is no point to place at.
                if (collisionPoint == null) return;
                // Only this player's preview is removed; other players' previews in the shared
                // list stay.
                int prefabID = (int) player.getAttribute("PrefabID");
                Iterator<Prefab> it = previewWaterWheels.iterator();
                while (it.hasNext()) {
                    Prefab preview = it.next();
                    if (preview.getID() == prefabID) {
                        for (Player p : Server.getAllPlayers()) {
                            p.removeGameObject(preview);
                        }
                        it.remove();
                    }
                }
                // The yaw is read once and used for both the prefab and the stored row, so the
                // wheel rebuilt on load faces the same way.
                float yaw = player.getRotation().getYaw();
                // The new wheel uses the point from the last raycast hit, not a fresh raycast
                // taken at the moment of the click.
                Prefab wheel = createLandaLiaPrefab(collisionPoint, yaw);
                // The wheel is tracked before the insert runs, so Delete can find it straight
                // away; the insert captures its ID for LandaLiaID.
                waterWheels.add(wheel);
                databaseExecutor.submit(() -> {
                    // The raw yaw is stored, and createLandaLiaPrefab adds 180 when the wheel is
                    // rebuilt on load.
                    database.executeUpdate("INSERT INTO `WaterWheels` (PlayerUID, LandaLiaPosition, LandaLiaRotation, LandaLiaID) VALUES ('" + player.getUID() + "','" + collisionPoint + "','" + yaw + "','" + wheel.getID() + "');");
                });
                for (Player p : Server.getAllPlayers()) {
                    p.addGameObject(wheel);
                }
                // Placement ends here, so both timers are killed; otherwise the end-of-placement
                // timer would still fire later and post "Placing Ended".
                Timer raycastTimer = (Timer) player.getAttribute("raycastTimer");
                if (raycastTimer != null) {
                    raycastTimer.kill();
                }
                Timer previewTimer = (Timer) player.getAttribute("RemovePreviewTimer");
                if (previewTimer != null) {
                    previewTimer.kill();
                }
                player.sendYellMessage("Water Wheel Placed", 2, true);
                player.setAttribute("WaterWheels", false);
                break;
        }
    }

    /**
     * Handles clicks for both panels by comparing the clicked element's ID with IDs stored when
     * each panel was built. The admin buttons are checked first; if none of them matches, control
     * goes on to the remove buttons.
     */
    @EventMethod
    public void onPlayerUIElementClick(PlayerUIElementClickEvent event) {
        if (event.getUIElement() == null) return;
        Player player = event.getPlayer();
        int eventID = event.getUIElement().getID();

        // Read as Integer rather than int, so a missing attribute comes through as null and is
        // caught by the check below instead of failing in an unboxing cast.
        Integer adminNextButtonID = (Integer) player.getAttribute("LandaLia_AdminNextButtonID");
        Integer adminBackButtonID = (Integer) player.getAttribute("LandaLia_AdminBackButtonID");
        Integer adminAddButtonID = (Integer) player.getAttribute("LandaLia_AdminAddButtonID");
        Integer adminRemoveButtonID = (Integer) player.getAttribute("LandaLia_AdminRemoveButtonID");
        Integer adminCloseButtonID = (Integer) player.getAttribute("LandaLia_AdminCloseButtonID");

        // If the admin panel was never built, its IDs are still 0 and this block is skipped.
        // Handling then falls through to the remove panel's buttons.
        if (!(adminNextButtonID == null || adminBackButtonID == null || adminAddButtonID == null ||
                adminRemoveButtonID == null || adminCloseButtonID == null ||
                adminNextButtonID == 0 || adminBackButtonID == 0 || adminAddButtonID == 0 ||
                adminRemoveButtonID == 0 || adminCloseButtonID == 0)) {
            List<Player> onlinePlayers = (List<Player>) player.getAttribute("LandaLia_OnlinePlayers");
            Integer currentPlayerIndex = (Integer) player.getAttribute("LandaLia_CurrentPlayerIndex");
            UITextField playerField = (UITextField) player.getAttribute("LandaLia_AdminPlayerField");

            // Next wraps around the snapshot: with 3 players, index -1 becomes 0, and index 2
            // becomes 0 again.
            if (eventID == adminNextButtonID) {
                if (onlinePlayers == null || onlinePlayers.isEmpty()) {
                    playerField.setText("No Players Online");
                    player.setAttribute("LandaLia_CurrentPlayerIndex", -1);
                } else {
                    currentPlayerIndex = (currentPlayerIndex + 1) % onlinePlayers.size();
                    playerField.setText(onlinePlayers.get(currentPlayerIndex).getName());
                    player.setAttribute("LandaLia_CurrentPlayerIndex", currentPlayerIndex);
                }
                return;
            }

            // Back wraps the other way, and adding the size first keeps the left side of %
            // non-negative: with 3 players, 0 becomes 2, and the starting -1 becomes (−1−1+3)%3 =
            // 1.
            if (eventID == adminBackButtonID) {
                if (onlinePlayers == null || onlinePlayers.isEmpty()) {
                    playerField.setText("No Players Online");
                    player.setAttribute("LandaLia_CurrentPlayerIndex", -1);
                } else {
                    currentPlayerIndex = (currentPlayerIndex - 1 + onlinePlayers.size()) % onlinePlayers.size();
                    playerField.setText(onlinePlayers.get(currentPlayerIndex).getName());
                    player.setAttribute("LandaLia_CurrentPlayerIndex", currentPlayerIndex);
                }
                return;
            }

            if (eventID == adminAddButtonID) {
                // The field's current text comes from the client in a callback, so the lookup and
                // the insert run when that reply arrives, after this handler has returned.
                playerField.getCurrentText(player, name -> {
                    if (name == null || name.trim().isEmpty()) {
                        player.sendYellMessage("No player selected", 2, true);
                        return;
                    }
                    String searchName = name.trim().toLowerCase();
                    Player selectedPlayer = null;
                    // Search all players for case-insensitive match
                    for (Player p : Server.getAllPlayers()) {
                        if (p.getName().toLowerCase().equals(searchName)) {
                            selectedPlayer = p;
                            break;
                        }
                    }
                    if (selectedPlayer == null) {
                        player.sendYellMessage("Player '" + name + "' not online or not found", 2, true);
                        return;
                    }
                    String uid = selectedPlayer.getUID();
                    String playerName = selectedPlayer.getName();
                    // The check for an existing row and the insert run together on the single
                    // executor thread, so two quick Adds for the same UID are handled one after
                    // the other and do not create duplicate rows.
                    databaseExecutor.submit(() -> {
                        try (ResultSet rs = database.executeQuery("SELECT * FROM `LandaLiaAllowedPlayers` WHERE PlayerUID = '" + uid + "'")) {
                            if (!rs.next()) {
                                // Single quotes in the name are doubled so the SQL literal stays
                                // intact.
                                database.executeUpdate("INSERT INTO `LandaLiaAllowedPlayers` (PlayerName, PlayerUID) VALUES ('" + playerName.replace("'", "''") + "','" + uid + "');");
                            }
                        } catch (SQLException e) {
                            LOGGER.log(Level.SEVERE, "Failed to add player to allowed list", e);
                        }
                    });
                    // The confirmation is sent at once, before the queued insert has run, and it
                    // is sent even when the player was already on the list.
                    player.sendYellMessage("Added " + playerName + " to allowed players", 2, true);
                });
                return;
            }

            // The admin panel is only hidden, not removed, and a fresh remove panel is built that
            // overwrites the remove-panel attributes.
            if (eventID == adminRemoveButtonID) {
                UIElement adminPanel = (UIElement) player.getAttribute("LandaLia_AdminPanel");
                if (adminPanel != null) {
                    adminPanel.setVisible(false);
                }
                showRemovePlayerPanel(player);
                return;
            }

            // Close only hides the panel; its button IDs stay set, so /LandaLiaAdmin builds a new
            // panel with new IDs.
            if (eventID == adminCloseButtonID) {
                UIElement uiPanel = (UIElement) player.getAttribute("LandaLia_AdminPanel");
                if (uiPanel != null) {
                    uiPanel.setVisible(false);
                    player.setMouseCursorVisible(false);
                }
                return;
            }
        }

        Integer removeNextButtonID = (Integer) player.getAttribute("LandaLia_RemoveNextButtonID");
        Integer removeBackButtonID = (Integer) player.getAttribute("LandaLia_RemoveBackButtonID");
        Integer removeActionButtonID = (Integer) player.getAttribute("LandaLia_RemoveActionButtonID");
        Integer removeBackAdminButtonID = (Integer) player.getAttribute("LandaLia_RemoveBackAdminButtonID");
        Integer removeCancelButtonID = (Integer) player.getAttribute("LandaLia_RemoveCancelButtonID");

        // Returns here when the remove panel has never been built, and also for any click that
        // matches neither panel.
        if (removeNextButtonID == null || removeBackButtonID == null || removeActionButtonID == null ||
                removeBackAdminButtonID == null || removeCancelButtonID == null ||
                removeNextButtonID == 0 || removeBackButtonID == 0 || removeActionButtonID == 0 ||
                removeBackAdminButtonID == 0 || removeCancelButtonID == 0) {
            return;
        }

        List<String[]> removePlayers = (List<String[]>) player.getAttribute("LandaLia_RemovePlayers");
        Integer removePlayerIndex = (Integer) player.getAttribute("LandaLia_RemovePlayerIndex");
        UILabel playerField = (UILabel) player.getAttribute("LandaLia_RemovePlayerField");

        // Same wrap-around as the admin Next, applied to the allow list loaded when the panel
        // opened.
        if (eventID == removeNextButtonID) {
            if (removePlayers == null || removePlayers.isEmpty()) {
                playerField.setText("No Allowed Players");
                player.setAttribute("LandaLia_RemovePlayerIndex", -1);
            } else {
                removePlayerIndex = (removePlayerIndex + 1) % removePlayers.size();
                playerField.setText(removePlayers.get(removePlayerIndex)[0]);
                player.setAttribute("LandaLia_RemovePlayerIndex", removePlayerIndex);
            }
            return;
        }

        if (eventID == removeBackButtonID) {
            if (removePlayers == null || removePlayers.isEmpty()) {
                playerField.setText("No Allowed Players");
                player.setAttribute("LandaLia_RemovePlayerIndex", -1);
            } else {
                removePlayerIndex = (removePlayerIndex - 1 + removePlayers.size()) % removePlayers.size();
                playerField.setText(removePlayers.get(removePlayerIndex)[0]);
                player.setAttribute("LandaLia_RemovePlayerIndex", removePlayerIndex);
            }
            return;
        }

        // Deletes the selected entry's UID from the database on the executor and removes it from
        // the local list as well, so the panel reflects the change without running a new query.
        if (eventID == removeActionButtonID) {
            if (removePlayers == null || removePlayers.isEmpty() || removePlayerIndex < 0) {
                player.sendYellMessage("No player selected", 2, true);
                return;
            }
            String[] playerData = removePlayers.get(removePlayerIndex);
            String playerName = playerData[0];
            String uid = playerData[1];
            databaseExecutor.submit(() -> {
                database.executeUpdate("DELETE FROM `LandaLiaAllowedPlayers` WHERE PlayerUID = '" + uid + "'");
            });
            // intValue() makes this call List.remove(int index); passing the Integer would call
            // remove(Object) and remove nothing, since the list holds String arrays.
            removePlayers.remove(removePlayerIndex.intValue());
            player.setAttribute("LandaLia_RemovePlayers", removePlayers);
            if (removePlayers.isEmpty()) {
                playerField.setText("No Allowed Players");
                player.setAttribute("LandaLia_RemovePlayerIndex", -1);
            } else {
                // Keeps the selection inside the shorter list: removing index 2 of 3 leaves
                // min(2,1)=1, the new last entry, while removing index 0 keeps 0, which now shows
                // the next entry.
                removePlayerIndex = Math.min(removePlayerIndex, removePlayers.size() - 1);
                playerField.setText(removePlayers.get(removePlayerIndex)[0]);
                player.setAttribute("LandaLia_RemovePlayerIndex", removePlayerIndex);
            }
            player.sendYellMessage("Removed " + playerName + " from allowed players", 2, true);
            return;
        }

        // Builds a new admin panel, which takes a fresh online snapshot and resets the selection
        // to -1.
        if (eventID == removeBackAdminButtonID) {
            UIElement removePanel = (UIElement) player.getAttribute("LandaLia_RemovePanel");
            if (removePanel != null) {
                removePanel.setVisible(false);
            }
            showAdminPanel(player);
            return;
        }

        if (eventID == removeCancelButtonID) {
            UIElement uiPanel = (UIElement) player.getAttribute("LandaLia_RemovePanel");
            if (uiPanel != null) {
                uiPanel.setVisible(false);
                player.setMouseCursorVisible(false);
            }
            return;
        }
    }

    /**
     * Only the first space-separated token is checked, ignoring case. /LandaLiaAdmin opens the
     * admin panel for admins, and /LandaLia starts a placement for permitted players.
     */
    @EventMethod
    public void onPlayerCommand(PlayerCommandEvent event) {
        String[] cmd = event.getCommand().split(" ");
        Player player = event.getPlayer();

        if (cmd[0].equalsIgnoreCase("/LandaLiaAdmin")) {
            if (!player.isAdmin()) {
                player.sendYellMessage("Only admins can use this command", 2, true);
                return;
            }
            showAdminPanel(player);
            return;
        }

        if (!cmd[0].equalsIgnoreCase("/LandaLia")) return;

        if (!canPlaceLandaLia(player)) {
            player.sendYellMessage("You are not authorized to place water wheels", 2, true);
            return;
        }

        // Only one placement can run per player, because the timers and PrefabID are stored under
        // single attribute keys.
        if ((boolean) player.getAttribute("WaterWheels")) {
            player.sendYellMessage("Water Wheel Placing Already Running", 5, true);
            return;
        }

        // A point left from an earlier placement is dropped, so a right click waits for this one's.
        player.setAttribute("CollisionPoint", null);
        // The raycast timer's task re-aims this player's preview at the current hit point each
        // time it runs; placement, Escape, disconnect or the end timer kill it.
        Timer raycastTimer = new Timer(-1, 0, -1, null);
        raycastTimer.setTask(() -> {
            // Layer 2 is not in this mask, so the raycast never hits the preview, which sits on
            // layer 2.
            int layerMask = Layer.getBitmask(13, 15, 8, 10, 4);
            player.raycast(layerMask, result -> {
                if (result != null) {
                    Vector3f collisionPoint = result.getCollisionPoint();
                    // This is the point a right click places at; it is kept only while a raycast
                    // hit something.
                    player.setAttribute("CollisionPoint", collisionPoint);
                    for (Prefab preview : previewWaterWheels) {
                        int prefabID = (int) player.getAttribute("PrefabID");
                        if (preview.getID() == prefabID) {
                            preview.moveToLocalPosition(collisionPoint.x, collisionPoint.y, collisionPoint.z, -1);
                            // The same +180 yaw offset used in createLandaLiaPrefab, so the
                            // preview matches the wheel it becomes.
                            preview.setLocalRotation(0, player.getRotation().getYaw() + 180, 0);
                        }
                    }
                }
            });
        });
        raycastTimer.start();
        player.setAttribute("raycastTimer", raycastTimer);

        AssetBundle bundle = AssetBundle.loadFromFile(getPath() + "/Assets/landalia.bundle");
        PrefabAsset asset = PrefabAsset.loadFromAssetBundle(bundle, "LandaLia.prefab");
        Prefab prefab = new Prefab(asset);
        // Layer 2 keeps the preview out of both this raycast and the Delete raycast on layer 15.
        prefab.setLayer(2);
        prefab.setLocalPosition(player.getPosition());
        previewWaterWheels.add(prefab);
        // Links this player to their preview in the shared list; the raycast task, right click,
        // Escape and disconnect all find it through this ID.
        player.setAttribute("PrefabID", prefab.getID());
        player.sendYellMessage("Water Wheel Placing Started", 2, true);
        for (Player p : Server.getAllPlayers()) {
            p.addGameObject(prefab);
        }

        // Ends the placement if it is still open when this timer fires. It looks up the preview
        // through the captured prefab, so a preview already placed or cancelled is no longer in
        // the list and nothing happens.
        Timer previewTimer = new Timer(1, 120, 0, null);
        previewTimer.setTask(() -> {
            Iterator<Prefab> it = previewWaterWheels.iterator();
            while (it.hasNext()) {
                Prefab preview = it.next();
                if (preview.getID() == prefab.getID()) {
                    for (Player p : Server.getAllPlayers()) {
                        p.removeGameObject(preview);
                    }
                    raycastTimer.kill();
                    player.setAttribute("WaterWheels", false);
                    player.sendYellMessage("Water Wheel Placing Ended", 2, true);
                    it.remove();
                }
            }
        });
        previewTimer.start();
        player.setAttribute("RemovePreviewTimer", previewTimer);
        // The flag is set last, after the timers and PrefabID it depends on have been stored.
        player.setAttribute("WaterWheels", true);
    }
}
