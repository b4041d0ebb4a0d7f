// Stand-in for the game server's plugin API: an SQLite database, handed on to sqlite-jdbc.
package net.risingworld.api.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

    private final Connection connection;

    /** Opens a connection of its own to the file, making its folder if need be. */
    public Database(String file) {
        try {
            Path path = Paths.get(file).toAbsolutePath();
            Files.createDirectories(path.getParent());
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Cannot open database " + file, e);
        }
    }

    public void execute(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void executeUpdate(String sql) {
        execute(sql);
    }

    /** Closing the result set closes its statement too. */
    public ResultSet executeQuery(String sql) throws SQLException {
        Statement statement = connection.createStatement();
        statement.closeOnCompletion();
        return statement.executeQuery(sql);
    }
}
