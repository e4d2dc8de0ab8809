package net.lorletix.minions.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorletix.minions.core.config.ConfigFile;
import net.lorletix.minions.core.util.Ids;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.mariadb.jdbc.Driver;

import org.bukkit.plugin.Plugin;

/**
 * Persistence entry point: owns the HikariCP pool, creates the schema, and offers typed
 * query helpers so the repositories never deal with connections directly.
 *
 * <p>Two modes, chosen in {@code config.yml}:
 * <ul>
 *   <li><b>Local H2 file</b> (default) &mdash; one self-contained file under the
 *       plugin's {@code data/} folder, running in MySQL compatibility mode so the
 *       identical SQL also targets real MySQL/MariaDB.</li>
 *   <li><b>MySQL/MariaDB</b> (Premium) &mdash; a shared server; if it is enabled but
 *       cannot be reached, the plugin falls back to the local file unless
 *       {@code storage.fallback-to-local} is false.</li>
 * </ul>
 */
public final class Database {

    /** Row reader used by {@link #query(String, RowReader, Object...)}. */
    @FunctionalInterface
    public interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private final Plugin plugin;
    private final HikariDataSource ds;
    private final boolean usingLocalFile;
    private final String description;
    private final boolean logSql;

    public final String tMinions;
    public final String tMeta;

    public Database(Plugin plugin, ConfigFile config, boolean allowMysql) {
        this.plugin = plugin;

        // Table names are public so the repositories build their SQL from the same prefix. A null
        // config uses the defaults throughout.
        String prefix = Ids.tablePrefix(config == null ? "smn_" : config.getString("storage.table-prefix", "smn_"));
        this.logSql = config != null && config.getBool("storage.log-queries", false);
        this.tMinions = prefix + "minions";
        this.tMeta = prefix + "meta";

        HikariDataSource source = null;
        boolean local = false;
        String info;

        boolean wantMysql = config != null && config.getBool("storage.mysql.enabled", false);
        // When allowMysql is false, the local file is used even if MySQL is enabled in the config.
        if (wantMysql && !allowMysql) {
            wantMysql = false;
            plugin.getLogger().info("Storage: il MySQL condiviso fa parte della versione Premium. "
                    + "Questo server continua sul database locale, con tutti i suoi minion.");
        }
        // Fallback stays on unless it is explicitly set to false. With it off, a MySQL failure
        // aborts construction.
        boolean fallback = config == null || config.getBool("storage.fallback-to-local", true);

        if (wantMysql) {
            try {
                source = openMySql(config);
                info = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1")
                        + ":" + config.getInt("storage.mysql.port", 3306)
                        + "/" + config.getString("storage.mysql.database", "shadowminions");
                plugin.getLogger().info("Storage: collegato a " + info + ".");
            } catch (Exception e) {
                if (!fallback) {
                    throw new IllegalStateException(
                            "MySQL non risponde e storage.fallback-to-local e' false: il plugin non puo' partire", e);
                }
                plugin.getLogger().warning("Storage: MySQL non raggiungibile ("
                        + describe(e) + "); si riparte sul database locale.");
                info = "";
            }
        } else {
            info = "";
        }

        // Reached both when MySQL was never requested and after a failed MySQL attempt.
        if (source == null) {
            source = openLocalOrRecover(config);
            local = true;
            info = "H2 file locale (data/minions.mv.db)";
            plugin.getLogger().info("Storage: database H2 locale in plugins/" + plugin.getName()
                    + "/data/ (compatibile MySQL). Metti storage.mysql.enabled: true in config.yml"
                    + " per usare un MySQL vero.");
        }

        this.ds = source;
        this.usingLocalFile = local;
        this.description = info;

        // Runs last so it uses whichever pool was chosen above.
        createSchema();
    }

    /** Pool towards a real MySQL/MariaDB; probes a connection so bad settings fail at startup. */
    private HikariDataSource openMySql(ConfigFile config) throws SQLException {
        String host = config.getString("storage.mysql.host", "127.0.0.1");
        int port = config.getInt("storage.mysql.port", 3306);
        String database = config.getString("storage.mysql.database", "shadowminions");
        String parameters = config.getString("storage.mysql.parameters",
                "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");

        HikariConfig hc = pool(config);
        hc.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?" + parameters);
        hc.setDriverClassName(Driver.class.getName());
        hc.setUsername(config.getString("storage.mysql.user", "root"));
        hc.setPassword(config.getString("storage.mysql.password", ""));

        HikariDataSource source = new HikariDataSource(hc);
        try (Connection connection = source.getConnection()) {
            connection.getMetaData();
        } catch (SQLException e) {
            // Closes the half-built pool before rethrowing, so its connections are not left open
            // when the constructor falls back to the local file.
            source.close();
            throw e;
        }
        return source;
    }

    /**
     * Apre il database sul file di default e, se e' illeggibile, lo mette da parte e ne
     * parte un altro vuoto, cosi' il server si avvia lo stesso.
     */
    private HikariDataSource openLocalOrRecover(ConfigFile config) {
        try {
            return openLocal(config);
        } catch (Exception failure) {
            File data = new File(plugin.getDataFolder(), "data");
            File file = new File(data, "minions.mv.db");
            // Only a file that H2 finds corrupt or cut short counts as unreadable. With no file, or
            // with another failure (a lock held by another running server, say), moving it would
            // not help.
            Throwable cause = failure;
            while (cause != null && !(cause instanceof java.io.EOFException || cause instanceof SQLException sql
                    && sql.getErrorCode() == org.h2.api.ErrorCode.FILE_CORRUPTED_1)) {
                cause = cause.getCause();
            }
            if (!file.isFile() || cause == null) {
                // Non e' un file rovinato: e' stato il pool a non partire.
                throw failure instanceof RuntimeException runtime
                        ? runtime : new IllegalStateException(failure);
            }
            // Picks the first unused name (minions.illeggibile.mv.db, then -2, -3, ...) so earlier
            // set-aside copies are never overwritten.
            File aside = new File(data, "minions.illeggibile.mv.db");
            int n = 2;
            while (aside.exists()) {
                aside = new File(data, "minions.illeggibile-" + n + ".mv.db");
                n++;
            }
            if (!file.renameTo(aside)) {
                throw new IllegalStateException("Il database locale e' illeggibile ("
                        + describe(failure) + ") e non si puo' spostare: "
                        + file.getAbsolutePath(), failure);
            }
            plugin.getLogger().warning("Il database locale era illeggibile ("
                    + describe(failure) + "). E' stato messo da parte come '"
                    + aside.getName() + "' e ne e' stato creato uno nuovo: il server parte lo stesso.");
            // A second failure here is not caught and propagates out of the constructor.
            return openLocal(config);
        }
    }

    /** Pool on the embedded H2 file, in MySQL compatibility mode. */
    private HikariDataSource openLocal(ConfigFile config) {
        File dir = new File(plugin.getDataFolder(), "data");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Non si e' potuta creare la cartella " + dir.getAbsolutePath());
        }
        // Forward slashes keep the JDBC URL valid on Windows. H2 adds .mv.db to this name, which
        // gives the minions.mv.db checked during recovery.
        String file = new File(dir, "minions").getAbsolutePath().replace('\\', '/');
        // MODE=MySQL accepts the ON DUPLICATE KEY UPDATE upserts, and the two identifier options
        // mimic MySQL naming. DB_CLOSE_ON_EXIT=FALSE leaves closing to close() instead of H2's
        // shutdown hook.
        StringBuilder url = new StringBuilder()
                .append("jdbc:h2:file:").append(file)
                .append(";MODE=MySQL")
                .append(";DATABASE_TO_LOWER=TRUE")
                .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
                .append(";DB_CLOSE_ON_EXIT=FALSE");
        // AUTO_SERVER permette piu' JVM sullo stesso file; e' un opt-in da config.
        if (config != null && config.getBool("storage.h2.auto-server", false)) {
            url.append(";AUTO_SERVER=TRUE");
        }

        HikariConfig hc = pool(config);
        hc.setJdbcUrl(url.toString());
        hc.setDriverClassName(org.h2.Driver.class.getName());
        hc.setUsername("sa");
        hc.setPassword("");
        return new HikariDataSource(hc);
    }

    private HikariConfig pool(ConfigFile config) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("ShadowMinions-Pool");
        int maximum = config == null ? 10 : config.getInt("storage.pool.maximum", 10, 1, 100);
        int minimumIdle = config == null ? 2 : config.getInt("storage.pool.minimum-idle", 2, 0, 100);
        hc.setMaximumPoolSize(maximum);
        // Keeps minimum idle no larger than the pool size; for example, minimum-idle 20 with
        // maximum 10 becomes 10.
        hc.setMinimumIdle(Math.min(minimumIdle, maximum));
        hc.setConnectionTimeout(config == null ? 10000L : config.getLong("storage.pool.connection-timeout-ms", 10000L));
        hc.setIdleTimeout(config == null ? 600000L : config.getLong("storage.pool.idle-timeout-ms", 600000L));
        hc.setMaxLifetime(config == null ? 1800000L : config.getLong("storage.pool.max-lifetime-ms", 1800000L));
        // Pool startup waits at most one connection timeout for its first connection, so an
        // unreachable server fails during construction.
        hc.setInitializationFailTimeout(hc.getConnectionTimeout());
        return hc;
    }

    private static String describe(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception class name so log lines never show a null or empty reason.
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    private void createSchema() {
        try (Connection connection = ds.getConnection(); Statement st = connection.createStatement()) {
            // Order is tables, then indexes, then migration. Any SQLException aborts startup.
            for (String sql : Schema.statements(this)) {
                st.executeUpdate(sql);
            }
            Schema.createIndexes(this, st);
            Schema.migrate(this, connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Non si e' potuto creare lo schema: " + e.getMessage(), e);
        }
    }

    /** A connection from the pool. Prefer the helpers below for ordinary work. */
    public Connection connection() throws SQLException {
        return ds.getConnection();
    }

    /** Runs an INSERT/UPDATE/DELETE and returns the affected row count (-1 on error). */
    public int update(String sql, Object... params) {
        if (logSql) {
            plugin.getLogger().info("[sql] " + sql);
        }
        try (Connection connection = ds.getConnection(); PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, params);
            // Returning -1 on failure keeps errors distinguishable from 0 affected rows; delete
            // tests for >= 0.
            return st.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL fallito (" + e.getMessage() + "): " + sql);
            return -1;
        }
    }

    /** Runs a SELECT, mapping every row through the reader. Never returns null. */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        if (logSql) {
            plugin.getLogger().info("[sql] " + sql);
        }
        List<T> result = new ArrayList<>();
        try (Connection connection = ds.getConnection(); PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, params);
            try (ResultSet rs = st.executeQuery()) {
                // If an SQLException occurs midway, the rows already read are still returned.
                while (rs.next()) {
                    T value = reader.read(rs);
                    // Rows the reader maps to null are dropped; loadAll relies on this to skip
                    // unreadable rows.
                    if (value != null) {
                        result.add(value);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL fallito (" + e.getMessage() + "): " + sql);
        }
        return result;
    }

    /** First row only, or null. */
    public <T> T first(String sql, RowReader<T> reader, Object... params) {
        // Reads the whole result and keeps only the first row. No LIMIT is added, so narrow the
        // SQL itself.
        List<T> rows = query(sql, reader, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs a block inside a transaction: commit on success, rollback on any throw.
     *
     * @return true when the transaction committed
     */
    public boolean transaction(Consumer<Connection> work) {
        try (Connection connection = ds.getConnection()) {
            boolean previous = connection.getAutoCommit();
            // A Consumer cannot throw checked exceptions, so callers wrap SQLException in an
            // unchecked one. Any throw from work reaches the rollback branch.
            connection.setAutoCommit(false);
            try {
                work.accept(connection);
                connection.commit();
                return true;
            } catch (Exception e) {
                connection.rollback();
                plugin.getLogger().warning("Transazione annullata: " + e.getMessage());
                return false;
            } finally {
                // Restored before the connection returns to the pool, so the next borrower gets
                // the original auto-commit mode.
                connection.setAutoCommit(previous);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Non si e' potuta aprire una transazione: " + e.getMessage());
            // false covers both a rollback and a failure to obtain or configure the connection.
            return false;
        }
    }

    public static void bind(PreparedStatement st, Object... params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based. A null params array binds nothing.
            st.setObject(i + 1, params[i]);
        }
    }

    public boolean usingLocalFile() {
        return usingLocalFile;
    }

    /** Human-readable backend description. */
    public String description() {
        return description;
    }

    public void close() {
        // The guard makes a second call do nothing.
        if (ds != null && !ds.isClosed()) {
            ds.close();
        }
    }
}
