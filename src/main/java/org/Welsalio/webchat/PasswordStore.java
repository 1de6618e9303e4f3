/*
 * Stores per-player web passwords as hashes in one SQL table, on SQLite or MySQL depending on
 * which factory built the store. initialize must run first: it opens the single shared connection
 * and creates the table. setPassword then upserts a hash keyed by player UUID, and authenticate
 * looks up a name case-insensitively and checks the password against the stored hash. The public
 * methods are synchronized, so calls from different threads use the one connection in turn.
 */
package org.Welsalio.webchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

final class PasswordStore implements AutoCloseable {
    private enum Type {
        SQLITE,
        MYSQL
    }

    private final Type type;
    private final Path databasePath;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    /**
     * Null until initialize connects; setPassword and authenticate need it set, while close treats
     * null as nothing to do.
     */
    private Connection connection;

    private PasswordStore(Type type, Path databasePath, String jdbcUrl, String username, String password) {
        this.type = type;
        this.databasePath = databasePath;
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
    }

    static PasswordStore sqlite(Path databasePath) {
        return new PasswordStore(Type.SQLITE, databasePath, null, null, null);
    }

    /**
     * The URL is built by plain concatenation, so host and database go in as given, and useSsl
     * becomes the useSSL query parameter as true or false.
     */
    static PasswordStore mysql(String host, int port, String database, String username, String password, boolean useSsl) {
        String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + useSsl
                + "&allowPublicKeyRetrieval=true"
                + "&characterEncoding=utf8";
        return new PasswordStore(Type.MYSQL, null, jdbcUrl, username, password);
    }

    void initialize() throws Exception {
        if (type == Type.MYSQL) {
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(jdbcUrl, username, password);
        } else {
            // Creates the database file's parent folders first, so the SQLite connection can
            // create the file inside them.
            Files.createDirectories(databasePath.getParent());
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
        }

        try (Statement statement = connection.createStatement()) {
            // uuid keys one row per player, and the UNIQUE username_lower column keeps names
            // distinct regardless of case across different UUIDs.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS webchat_passwords (
                        uuid VARCHAR(36) PRIMARY KEY,
                        username VARCHAR(16) NOT NULL,
                        username_lower VARCHAR(16) NOT NULL UNIQUE,
                        password_hash VARCHAR(512) NOT NULL,
                        updated_at BIGINT NOT NULL
                    )
                    """);
        }
    }

    synchronized void setPassword(UUID uuid, String username, String password) throws SQLException {
        String passwordHash = PasswordHasher.hash(password);
        // Both dialects upsert on the uuid key with the same five placeholders in the same order,
        // so the binding below serves either one. A new UUID whose lowercased name already belongs
        // to another row violates the unique column and throws SQLException.
        String sql = type == Type.MYSQL ? """
                INSERT INTO webchat_passwords(uuid, username, username_lower, password_hash, updated_at)
                VALUES(?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    username = VALUES(username),
                    username_lower = VALUES(username_lower),
                    password_hash = VALUES(password_hash),
                    updated_at = VALUES(updated_at)
                """ : """
                INSERT INTO webchat_passwords(uuid, username, username_lower, password_hash, updated_at)
                VALUES(?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    username = excluded.username,
                    username_lower = excluded.username_lower,
                    password_hash = excluded.password_hash,
                    updated_at = excluded.updated_at
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setString(3, normalizeUsername(username));
            statement.setString(4, passwordHash);
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /**
     * Returns the stored display name, not the typed one: with a row for Steve, logging in as
     * steve matches username_lower and yields Steve if the hash verifies. An unknown name and a
     * wrong password both give an empty result.
     */
    synchronized Optional<String> authenticate(String username, String password) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT username, password_hash
                FROM webchat_passwords
                WHERE username_lower = ?
                """)) {
            statement.setString(1, normalizeUsername(username));
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                String realUsername = resultSet.getString("username");
                String hash = resultSet.getString("password_hash");
                return PasswordHasher.verify(password, hash) ? Optional.of(realUsername) : Optional.empty();
            }
        }
    }

    private String normalizeUsername(String username) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so keys
        // written by setPassword match those looked up by authenticate.
        return username.toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized void close() {
        // Covers a close before initialize, or after initialize failed to connect; a failure while
        // closing is ignored so shutdown carries on.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
    }
}
