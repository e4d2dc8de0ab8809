/*
 * Maps minion rows to MinionData objects and back, using only the Database helpers (query, first,
 * update, transaction) so no connection handling leaks in here. loadAll reads every row and drops
 * rows whose id or world is not a valid UUID. saveAll and deleteAll each run one JDBC batch inside
 * Database.transaction, where any SQLException is rethrown unchecked so the whole batch rolls back
 * and the method returns false. Cargo is stored as the Storage.encode text, capped at
 * MAX_STORAGE_TEXT characters.
 */
package net.lorletix.minions.storage;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.lorletix.minions.minion.BlockPos;
import net.lorletix.minions.minion.MinionData;
import net.lorletix.minions.minion.Storage;

/** CRUD for minion rows. Uses portable upserts so the same SQL runs on H2 and MySQL. */
public final class MinionRepository {

    private final Database db;

    /** Longest cargo text written to a row; longer encodings are cut at the last whole entry. */
    private static final int MAX_STORAGE_TEXT = 8000;

    public MinionRepository(Database db) {
        this.db = db;
    }

    public List<MinionData> loadAll() {
        // Database.query skips null results, so returning null from this reader silently discards
        // a row with a blank or malformed id or world instead of failing the whole load.
        List<MinionData> list = db.query("SELECT id, world, x, y, z, owner, job, level, xp, fuel, storage, "
                        + "chest, sell_chest, selling, placed_at, last_work, produced FROM " + db.tMinions,
                rs -> {
                    UUID id = parseUuid(rs.getString("id"));
                    if (id == null) {
                        return null;
                    }
                    UUID world = parseUuid(rs.getString("world"));
                    if (world == null) {
                        return null;
                    }
                    BlockPos at = new BlockPos(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));
                    // Owner may legitimately come back null. The cargo is decoded with
                    // Integer.MAX_VALUE as its capacity, and decode merges entries without
                    // checking capacity, so no stored item is lost on load.
                    return new MinionData(
                            id,
                            at,
                            parseUuid(rs.getString("owner")),
                            rs.getString("job"),
                            rs.getInt("level"),
                            rs.getLong("xp"),
                            rs.getLong("fuel"),
                            Storage.decode(rs.getString("storage"), Integer.MAX_VALUE),
                            BlockPos.decode(rs.getString("chest")),
                            rs.getInt("sell_chest") != 0,
                            rs.getInt("selling") != 0,
                            rs.getLong("placed_at"),
                            rs.getLong("last_work"),
                            rs.getLong("produced")
                    );
                });

        for (MinionData data : list) {
            data.dirty(false);
        }
        return list;
    }

    /** Upserts every minion inside one transaction. @return true when the batch committed. */
    public boolean saveAll(Collection<MinionData> items) {
        // An empty collection counts as success without opening a connection or transaction.
        if (items.isEmpty()) {
            return true;
        }
        return db.transaction(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(upsertSql())) {
                for (MinionData data : items) {
                    BlockPos at = data.position();
                    // Parameter indexes 1 to 17 must follow the column order in upsertSql exactly;
                    // adding a column means renumbering both places.
                    ps.setString(1, data.id().toString());
                    ps.setString(2, at.world().toString());
                    ps.setInt(3, at.x());
                    ps.setInt(4, at.y());
                    ps.setInt(5, at.z());
                    ps.setString(6, data.owner() == null ? null : data.owner().toString());
                    ps.setString(7, data.type());
                    ps.setInt(8, data.level());
                    ps.setLong(9, data.xp());
                    ps.setLong(10, data.fuel());
                    ps.setString(11, storageText(data));
                    ps.setString(12, data.chest() == null ? null : data.chest().encode());
                    ps.setInt(13, data.sellChest() ? 1 : 0);
                    ps.setInt(14, data.selling() ? 1 : 0);
                    ps.setLong(15, data.placedAt());
                    ps.setLong(16, data.lastWorkAt());
                    ps.setLong(17, data.produced());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                // Wrapping in an unchecked exception lets it escape the Consumer, so
                // Database.transaction rolls back every row of the batch and returns false.
                throw new IllegalStateException(e);
            }
        });
    }

    /** What gets written for the cargo, capped at whole entries.
     *  @see #MAX_STORAGE_TEXT */
    private String storageText(MinionData data) {
        String encoded = data.storage().encode();
        if (encoded.length() <= MAX_STORAGE_TEXT) {
            return encoded;
        }
        // Searches backwards from index 8000 for the last separator. For example, with a
        // 8010-character encoding and a ';' at 7995, the text is cut to 7995 characters, so the
        // partial entry after it is dropped and is gone after the next load.
        int cut = encoded.lastIndexOf(';', MAX_STORAGE_TEXT);
        // A cut of -1, meaning no separator in range because a single entry is longer than the
        // cap, writes an empty cargo.
        return cut <= 0 ? "" : encoded.substring(0, cut);
    }

    public boolean delete(UUID id) {
        // <0 solo se l'esecuzione e' fallita: un'eliminazione su riga gia' sparita
        // non e' un errore.
        return db.update("DELETE FROM " + db.tMinions + " WHERE id = ?", id.toString()) >= 0;
    }

    public boolean deleteAll(Collection<UUID> ids) {
        if (ids.isEmpty()) {
            return true;
        }
        return db.transaction(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM " + db.tMinions + " WHERE id = ?")) {
                for (UUID id : ids) {
                    ps.setString(1, id.toString());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public int count() {
        // Database.first returns null when the query fails, because query logs the failure and
        // yields an empty list, so a failure also reports 0.
        Integer value = db.first("SELECT COUNT(*) AS n FROM " + db.tMinions, rs -> rs.getInt("n"));
        return value == null ? 0 : value;
    }

    private String upsertSql() {
        return "INSERT INTO " + db.tMinions
                + " (id, world, x, y, z, owner, job, level, xp, fuel, storage, "
                + "chest, sell_chest, selling, placed_at, last_work, produced) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE world = VALUES(world), x = VALUES(x), y = VALUES(y), "
                + "z = VALUES(z), owner = VALUES(owner), job = VALUES(job), level = VALUES(level), "
                + "xp = VALUES(xp), fuel = VALUES(fuel), storage = VALUES(storage), "
                + "chest = VALUES(chest), sell_chest = VALUES(sell_chest), selling = VALUES(selling), "
                + "placed_at = VALUES(placed_at), last_work = VALUES(last_work), "
                + "produced = VALUES(produced)";
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Malformed text yields null instead of an exception, letting the callers decide
            // whether the row is dropped or the field is simply left empty.
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
