package net.lorletix.minions.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Tables and indexes of the plugin. Every statement runs unchanged on H2 in MySQL mode and on
 * MySQL/MariaDB, and running it again on a database that already has the schema changes nothing.
 */
final class Schema {

    /** Bumped when the tables change; migrate records it in the meta table. */
    static final int VERSION = 1;

    /** Error codes for "index already exists": MySQL/MariaDB ER_DUP_KEYNAME and H2 42111. */
    private static final int MYSQL_DUP_KEYNAME = 1061;
    private static final int H2_INDEX_EXISTS = 42111;

    private Schema() {
    }

    /** CREATE TABLE statements, in order. The columns follow MinionRepository's SQL. */
    static List<String> statements(Database db) {
        return List.of(
                "CREATE TABLE IF NOT EXISTS " + db.tMinions + " ("
                        + "id VARCHAR(36) NOT NULL PRIMARY KEY, "
                        + "world VARCHAR(36) NOT NULL, "
                        + "x INT NOT NULL, "
                        + "y INT NOT NULL, "
                        + "z INT NOT NULL, "
                        + "owner VARCHAR(36) NULL, "
                        + "job VARCHAR(64) NOT NULL, "
                        + "level INT NOT NULL DEFAULT 1, "
                        + "xp BIGINT NOT NULL DEFAULT 0, "
                        + "fuel BIGINT NOT NULL DEFAULT 0, "
                        + "storage VARCHAR(8000) NULL, "
                        + "chest VARCHAR(80) NULL, "
                        + "sell_chest INT NOT NULL DEFAULT 0, "
                        + "selling INT NOT NULL DEFAULT 0, "
                        + "placed_at BIGINT NOT NULL DEFAULT 0, "
                        + "last_work BIGINT NOT NULL DEFAULT 0, "
                        + "produced BIGINT NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS " + db.tMeta + " ("
                        + "meta_key VARCHAR(64) NOT NULL PRIMARY KEY, "
                        + "meta_value VARCHAR(255) NULL)");
    }

    /**
     * Indexes by owner and by position. MySQL has no CREATE INDEX IF NOT EXISTS, so an index that
     * already exists is recognised by its error code and skipped.
     */
    static void createIndexes(Database db, Statement st) throws SQLException {
        String[][] indexes = {
                {db.tMinions + "_owner", "owner"},
                {db.tMinions + "_position", "world, x, y, z"},
        };
        for (String[] index : indexes) {
            try {
                st.executeUpdate("CREATE INDEX " + index[0] + " ON " + db.tMinions + " (" + index[1] + ")");
            } catch (SQLException e) {
                if (e.getErrorCode() != MYSQL_DUP_KEYNAME && e.getErrorCode() != H2_INDEX_EXISTS) {
                    throw e;
                }
            }
        }
    }

    /** Records the schema version; version 1 has nothing older to convert. */
    static void migrate(Database db, Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + db.tMeta
                + " (meta_key, meta_value) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE meta_value = VALUES(meta_value)")) {
            ps.setString(1, "schema_version");
            ps.setString(2, String.valueOf(VERSION));
            ps.executeUpdate();
        }
    }
}
