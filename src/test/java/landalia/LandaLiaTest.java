/*
 * Runs the LandaLia plugin inside ConsoleServer over a fresh temporary folder, types console lines
 * as players, and checks both the printed lines and the SQLite file the plugin keeps under
 * World/database.db. start must come first in each test; it resets the console server's static
 * clock, timer list and player list, so Clock.runningTimers counts only this run's timers. play
 * clears the shared output buffer before each batch, so each result holds only that batch's lines.
 * place chains the placing command, an aim, one 100 ms game step and a right click, and reads the
 * new prefab ID from the layer-15 line. Database writes are checked with awaitRows, which polls
 * rather than reading once.
 */
package landalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.risingworld.api.Clock;
import net.risingworld.api.ConsoleServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays LandaLia's jobs through the stand-in server, as its start does. */
class LandaLiaTest {

    /**
     * Matches the line for a placed wheel, whose prefab sits on layer 15, and not the placing
     * preview, which is shown on layer 2; group 1 is the prefab ID, and a second find() on the
     * same matcher looks past the first match.
     */
    private static final Pattern WHEEL = Pattern.compile("\\+ prefab (\\d+) at .* layer 15");

    /**
     * JUnit makes a new folder for each test, but both start() calls inside one test share it, so
     * the database survives the restart.
     */
    @TempDir
    Path folder;
    /**
     * Both servers of a test print into this one buffer, because start() hands it over again each
     * time.
     */
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private ConsoleServer server;

    private void start() throws Exception {
        Files.createDirectories(folder.resolve("Assets"));
        // AssetBundle.loadFromFile throws unless this path is a regular file; its content is never
        // read, so an empty file is enough.
        Files.write(folder.resolve("Assets/landalia.bundle"), new byte[0]);
        // Autoflush is on, so every line the plugin prints is already in the buffer when play
        // reads it.
        server = new ConsoleServer(folder.toString(), new PrintStream(screen, true, StandardCharsets.UTF_8));
    }

    /** Plays the lines and returns what they printed. */
    private String play(String... lines) {
        // Clearing first makes an empty result mean that these lines printed nothing, which
        // several tests assert with assertEquals("", ...).
        screen.reset();
        for (String line : lines) {
            server.type(line);
        }
        return screen.toString(StandardCharsets.UTF_8);
    }

    /** Places a wheel for the player at the point, facing the yaw, and returns its prefab ID. */
    private int place(String name, String point, int yaw) {
        // "wait 0.1" moves the game clock one 100 ms step so the plugin's timer can raycast the
        // aim; a right click sent before that first hit places nothing, as the placing test shows.
        String shown = play(name + " /LandaLia", name + " look " + point + " " + yaw, "wait 0.1", name + " mouse Right");
        Matcher wheel = WHEEL.matcher(shown);
        // The whole printed text is the failure message, so a failing run shows what the server
        // said.
        assertTrue(wheel.find(), shown);
        return Integer.parseInt(wheel.group(1));
    }

    /**
     * This is the same derivation ConsoleServer.join uses, so uid("Ann") equals the UID the plugin
     * stored for Ann.
     */
    private static String uid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("World/database.db"));
    }

    private void execute(String sql) throws SQLException {
        // Each call opens and closes its own connection, so the test holds no connection between
        // steps while the plugin writes to the same file.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Every column is read as text and joined with "|", e.g. a WaterWheels row becomes
        // "uid|(4.0, 5.0, 6.0)|30.0|7".
        try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    /** Polls, for five seconds at most, until the plugin's database thread has written the rows. */
    private void awaitRows(String sql, List<String> expected) throws Exception {
        // The deadline is 5,000,000,000 ns, which is five seconds; nanoTime is used because it
        // does not jump with the wall clock.
        long end = System.nanoTime() + 5_000_000_000L;
        List<String> rows = rows(sql);
        // The loop stops at the first match; on timeout the assert reports the last rows read.
        while (!rows.equals(expected) && System.nanoTime() < end) {
            Thread.sleep(20);
            rows = rows(sql);
        }
        assertEquals(expected, rows);
    }

    @Test
    void startMakesTablesAndRestartBringsWheelsBackUnderNewIDs() throws Exception {
        start();
        // AND binds tighter than OR, so this selects tables starting with L plus anything named
        // WaterWheels, and exactly these two must exist after start.
        assertEquals(List.of("LandaLiaAllowedPlayers", "WaterWheels"),
                rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'L%' OR name = 'WaterWheels' ORDER BY name"));
        play("join Ann admin");
        // Yaw 45 is stored as 45 but shown as rotation 225, that is 180 degrees more (the placing
        // test stores 30 and shows 210).
        int oldID = place("Ann", "1 2 3", 45);
        // Waiting for the row before "stop" makes sure it is on disk when the second server loads.
        awaitRows("SELECT LandaLiaID FROM WaterWheels", List.of(String.valueOf(oldID)));
        // This seeded row has LandaLiaID -1; the checks below expect it to be neither sent to
        // players nor rewritten after the restart.
        execute("INSERT INTO WaterWheels (LandaLiaPosition, PlayerUID, LandaLiaID, LandaLiaRotation) VALUES ('(7.0, 0.0, 7.0)', 'x', -1, 0)");
        play("stop");

        start();
        String shown = play("join Bob");
        Matcher wheel = WHEEL.matcher(shown);
        assertTrue(wheel.find(), shown);
        String newID = wheel.group(1);
        assertTrue(shown.contains("at (1.0, 2.0, 3.0) rotation (0.0, 225.0, 0.0) layer 15"), shown);
        // A second find() would match a second placed wheel; neither it nor the seeded (7.0, 0.0,
        // 7.0) row may appear.
        assertFalse(wheel.find() || shown.contains("(7.0, 0.0, 7.0)"), shown);
        // Ordered by ID, the restored row now carries the new prefab ID while the seeded row keeps
        // -1.
        awaitRows("SELECT LandaLiaID FROM WaterWheels ORDER BY ID", List.of(newID, "-1"));
    }

    @Test
    void joiningPlayerIsSentEveryWheel() throws Exception {
        start();
        play("join Ann admin");
        int first = place("Ann", "1 0 1", 0);
        int second = place("Ann", "5 0 5", 90);
        String shown = play("join Bob");
        // Bob joins after both wheels exist and must receive each of them with the IDs Ann's
        // placements printed.
        assertTrue(shown.contains("Bob + prefab " + first + " at (1.0, 0.0, 1.0)"), shown);
        assertTrue(shown.contains("Bob + prefab " + second + " at (5.0, 0.0, 5.0)"), shown);
    }

    @Test
    void placingNeedsPermissionAndPutsTheWheelAtTheAimForEveryone() throws Exception {
        start();
        play("join Ann admin", "join Bob");
        // Bob is neither an admin nor in LandaLiaAllowedPlayers, so he is refused.
        assertTrue(play("Bob /LandaLia").contains("Bob yell: You are not authorized to place water wheels"));
        assertTrue(play("Ann /LandaLia").contains("Ann yell: Water Wheel Placing Started"));
        // A second /LandaLia while placing still runs is refused, not restarted.
        assertTrue(play("Ann /LandaLia").contains("Ann yell: Water Wheel Placing Already Running"));
        // A right click before the raycast has hit anything places nothing.
        assertEquals("", play("Ann mouse Right"));
        String shown = play("Ann look 4 5 6 30", "wait 0.1", "Ann mouse Right");
        // The preview followed the aim before it was taken away.
        assertTrue(shown.contains("Bob - prefab") && shown.contains("at (4.0, 5.0, 6.0) rotation (0.0, 210.0, 0.0) layer 2"), shown);
        Matcher wheel = WHEEL.matcher(shown);
        // The placed wheel is sent to the onlooker Bob as well, under the same prefab ID.
        assertTrue(wheel.find() && shown.contains("Bob + prefab " + wheel.group(1) + " at (4.0, 5.0, 6.0)"), shown);
        assertTrue(shown.contains("Ann yell: Water Wheel Placed"), shown);
        // The stored rotation is the yaw 30.0, not the 210 shown on the prefab.
        awaitRows("SELECT PlayerUID, LandaLiaPosition, LandaLiaRotation, LandaLiaID FROM WaterWheels",
                List.of(uid("Ann") + "|(4.0, 5.0, 6.0)|30.0|" + wheel.group(1)));
        // Nor does one before the next placement's first hit, at the point the last one left.
        play("Ann /LandaLia");
        assertEquals("", play("Ann mouse Right"));
    }

    @Test
    void placingEndsAtEscapeOrAfter120Seconds() throws Exception {
        start();
        // "look" without a yaw keeps the player's current yaw, which starts at 0.
        play("join Ann admin", "Ann look 1 1 1");
        // The 0.1 s wait lets the preview appear, so the Escape has a preview to take away.
        String shown = play("Ann /LandaLia", "wait 0.1", "Ann key Escape");
        assertTrue(shown.contains("Ann - prefab") && shown.contains("Ann yell: Water Wheel Cancelled"), shown);
        // After cancelling, running past the 120 s limit, clicking and pressing Escape all print
        // nothing, so nothing of that placement is left running.
        assertEquals("", play("wait 121", "Ann mouse Right", "Ann key Escape"));

        play("Ann /LandaLia");
        // The limit counts from the command: at 119.9 s nothing has ended, and the last 0.1 s step
        // reaches 120 s.
        assertEquals("", play("wait 119.9"));
        shown = play("wait 0.1");
        assertTrue(shown.contains("Ann - prefab") && shown.contains("Ann yell: Water Wheel Placing Ended"), shown);
        // Clock reads the console server's running-timer list; all of the plugin's timers must be
        // gone once placing ends.
        assertEquals(0, Clock.runningTimers());
        assertEquals("", play("Ann mouse Right"));
        assertTrue(play("Ann /LandaLia").contains("Water Wheel Placing Started"));
    }

    @Test
    void deleteRemovesAnyWheelForAnAdminAndOnlyTheirOwnForOthers() throws Exception {
        start();
        // Bob is allowed by a row seeded before he joins; Cy gets no row.
        execute("INSERT INTO LandaLiaAllowedPlayers (PlayerName, PlayerUID) VALUES ('Bob', '" + uid("Bob") + "')");
        play("join Ann admin", "join Bob", "join Cy");
        // Wheels at x = 0, 10, 20, 30; the first and fourth are Bob's, the second and third Ann's.
        int first = place("Bob", "0 0 0", 0);
        int second = place("Ann", "10 0 0", 0);
        int third = place("Ann", "20 0 0", 0);
        int fourth = place("Bob", "30 0 0", 0);
        awaitRows("SELECT count(*) FROM WaterWheels", List.of("4"));

        // Cy aims 0.5 from the first wheel, inside the 1-unit raycast reach, and only gets told
        // its ID; Bob aims at Ann's second wheel and his Delete must remove nothing.
        String shown = play("Cy look 0 0 0.5", "Cy key Delete", "Bob look 10 0 0", "Bob key Delete");
        assertTrue(shown.contains("Cy text: This object is a Water Wheel with id " + first), shown);
        assertFalse(shown.contains(" - prefab"), shown);

        // Bob deletes his own wheel, and Ann, an admin, deletes her third and Bob's fourth.
        shown = play("Bob look 0 0 0", "Bob key Delete", "Ann look 20 0 0", "Ann key Delete", "Ann look 30 0 0", "Ann key Delete");
        for (int id : new int[] {first, third, fourth}) {
            // Each removal reaches every online player, here checked on the onlooker Cy.
            assertTrue(shown.contains("Cy - prefab " + id + " at"), shown);
        }
        // Exceptions thrown in event methods are printed as stack traces, so none may appear.
        assertFalse(shown.contains("Exception"), shown);
        awaitRows("SELECT LandaLiaID FROM WaterWheels", List.of(String.valueOf(second)));
    }

    @Test
    void adminPanelCyclesOnlinePlayersAndAddsTheNamedOne() throws Exception {
        start();
        play("join Ann admin", "join Bob", "join Cy");
        // Only the admin flag counts here; an allowed-player row would not open the panel.
        assertTrue(play("Bob /LandaLiaAdmin").contains("Bob yell: Only admins can use this command"));
        String shown = play("Ann /LandaLiaAdmin");
        assertTrue(shown.contains("Ann panel") && shown.contains("Ann cursor shown"), shown);
        // The first Back from no selection lands on the second player.
        assertTrue(play("Ann click Back").endsWith(": Bob\n"));
        // Players are cycled in join order Ann, Bob, Cy, and Next after Cy wraps round to Ann.
        assertTrue(play("Ann click Next").endsWith(": Cy\n"));
        assertTrue(play("Ann click Next").endsWith(": Ann\n"));

        // The console trims the line, so the field receives an empty string, which counts as no
        // player named.
        assertTrue(play("Ann type  ", "Ann click Add Player").contains("Ann yell: No player selected"));
        assertTrue(play("Ann type Dee", "Ann click Add Player").contains("Ann yell: Player 'Dee' not online or not found"));
        // The name is matched ignoring case, and the stored name is the online player's own
        // spelling, Bob.
        assertTrue(play("Ann type bOB", "Ann click Add Player").contains("Ann yell: Added Bob to allowed players"));
        // The table ends with only Bob and Cy, in that order: the repeat click adds no second Bob
        // and no Ann, and Back moves the selection from Ann to Cy, which the last click adds.
        play("Ann click Add Player", "Ann click Back", "Ann click Add Player");
        awaitRows("SELECT PlayerName, PlayerUID FROM LandaLiaAllowedPlayers ORDER BY ID",
                List.of("Bob|" + uid("Bob"), "Cy|" + uid("Cy")));
        // The row just added lets Bob place wheels.
        assertTrue(play("Bob /LandaLia").contains("Bob yell: Water Wheel Placing Started"));

        shown = play("Ann click Close");
        assertTrue(shown.contains("Ann panel") && shown.contains(" hidden\nAnn cursor hidden"), shown);
    }

    @Test
    void removePanelCyclesAllowedPlayersAndRemovesTheSelectedOne() throws Exception {
        start();
        execute("INSERT INTO LandaLiaAllowedPlayers (PlayerName, PlayerUID) VALUES ('Bob', '" + uid("Bob") + "'), ('Cy', '" + uid("Cy") + "')");
        play("join Ann admin", "join Bob", "Ann /LandaLiaAdmin");
        String shown = play("Ann click Remove Player");
        // Remove Player hides the admin panel and shows a second panel, which the console then
        // clicks on as the newest visible one.
        assertTrue(shown.startsWith("Ann panel") && shown.contains(" hidden\nAnn panel"), shown);
        assertTrue(play("Ann click Remove").contains("Ann yell: No player selected"));
        // Unlike the admin panel's Back, Previous from no selection lands on the first allowed
        // player.
        assertTrue(play("Ann click Previous").endsWith(": Bob\n"));
        assertTrue(play("Ann click Next").endsWith(": Cy\n"));
        assertTrue(play("Ann click Next").endsWith(": Bob\n"));

        shown = play("Ann click Remove");
        // Removing Bob moves the selection on to Cy in the same click.
        assertTrue(shown.contains(": Cy\n") && shown.contains("Ann yell: Removed Bob from allowed players"), shown);
        awaitRows("SELECT PlayerName FROM LandaLiaAllowedPlayers", List.of("Cy"));
        assertTrue(play("Bob /LandaLia").contains("Bob yell: You are not authorized to place water wheels"));
        shown = play("Ann click Remove");
        // Removing the last allowed player leaves the label reading No Allowed Players.
        assertTrue(shown.contains(": No Allowed Players\n"), shown);

        shown = play("Ann click Back");
        // Back hides the remove panel and shows the admin panel again with the cursor.
        assertTrue(shown.contains(" hidden\nAnn panel") && shown.contains("Ann cursor shown"), shown);
        shown = play("Ann click Remove Player", "Ann click Cancel");
        assertTrue(shown.endsWith(" hidden\nAnn cursor hidden\n"), shown);
    }

    @Test
    void leavingWhilePlacingLeavesNoTimerRunning() throws Exception {
        start();
        play("join Ann admin", "Ann /LandaLia");
        // Placing runs two timers while it is active.
        assertEquals(2, Clock.runningTimers());
        String shown = play("leave Ann", "wait 121");
        // Leaving takes the preview away without a yell, and the later 121 s wait prints nothing,
        // so no timer fires for the gone player.
        assertTrue(shown.startsWith("Ann - prefab") && !shown.contains("yell"), shown);
        assertEquals(0, Clock.runningTimers());
    }
}
