/*
 * Holds named leases in a SQL table so that separate processes sharing the database can serialize
 * work on a key. The constructor creates the table; acquire then polls tryAcquire until it wins or
 * its deadline passes, and hands back a lock whose close deletes the row. Every SQL step runs
 * through withConnection, which borrows a pooled connection and turns SQLException into
 * IllegalStateException.
 */
package raltetia.AntiCaps.mlib.data.repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.UUID;

import raltetia.AntiCaps.mlib.data.storage.sql.ConnectionProvider;

/**
 * Expiry-based leases in a {@code mlib_locks} table. Acquisition inserts the
 * lease row; if it already exists, an UPDATE guarded by
 * {@code expires_at < now} takes over an expired lease atomically. Crashed
 * holders self-heal when their lease expires.
 */
public class SqlLockManager implements LockManager {

    private static final String TABLE = "mlib_locks";

    private final ConnectionProvider pool;

    public SqlLockManager(ConnectionProvider pool) {
        this.pool = pool;

        // Runs at construction, so a database that cannot be reached fails here with
        // IllegalStateException rather than at the first acquire.
        ensureTable();
    }

    private void ensureTable() {
        withConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + TABLE + "` ("
                        + "`lock_key` VARCHAR(191) NOT NULL PRIMARY KEY, "
                        + "`owner` VARCHAR(64) NOT NULL, "
                        + "`expires_at` BIGINT NOT NULL)");
            }

            return null;
        });
    }

    @Override
    public DataLock acquire(String key, long ttlMs, long timeoutMs) {
        // A fresh token for each acquisition identifies this holder. Release deletes only rows
        // that still carry it, so a holder whose lease expired and was taken over cannot remove
        // the new owner's row.
        String token = UUID.randomUUID().toString();
        // The deadline is checked only after a failed attempt, so at least one attempt is always
        // made. With timeoutMs 0, one try is made and a failure throws at once.
        long deadline = System.currentTimeMillis() + timeoutMs;

        while (!tryAcquire(key, ttlMs, token)) {
            if (System.currentTimeMillis() >= deadline)
                throw new LockTimeoutException("Could not acquire SQL lease " + key + " within " + timeoutMs + "ms");

            try {
                // Fixed pause between attempts; a 5000 ms timeout allows roughly 33 retries, fewer
                // when each attempt is slow.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new LockTimeoutException("Interrupted acquiring SQL lease " + key);
            }
        }

        // Closing the returned lock, for example through try-with-resources, runs the
        // owner-checked delete.
        return () -> release(key, token);
    }

    private boolean tryAcquire(String key, long ttlMs, String token) {
        // One timestamp serves as both the new expiry and the guard. With ttlMs 10000 at now 1000,
        // the row gets expires_at 11000, and a later takeover succeeds only once a caller's now is
        // past 11000.
        long now = System.currentTimeMillis();

        return withConnection(connection -> {
            // Takes over the lease only if it has expired.
            String takeOver = "UPDATE `" + TABLE + "` SET `owner` = ?, `expires_at` = ? WHERE `lock_key` = ? AND `expires_at` < ?";

            // Fast path: vacant lease. An insert refused as a duplicate means the row exists -
            // fall back to the expiry-guarded take-over. Any other failure is passed on.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO `" + TABLE + "` (`lock_key`, `owner`, `expires_at`) VALUES (?, ?, ?)")) {
                insert.setString(1, key);
                insert.setString(2, token);
                insert.setLong(3, now + ttlMs);
                insert.executeUpdate();
                return true;
            } catch (SQLException duplicate) {
                if (!(duplicate instanceof SQLIntegrityConstraintViolationException))
                    throw duplicate;
                try (PreparedStatement update = connection.prepareStatement(takeOver)) {
                    update.setString(1, token);
                    update.setLong(2, now + ttlMs);
                    update.setString(3, key);
                    update.setLong(4, now);
                    // Zero updated rows means the lease is still live, so acquire sleeps and
                    // retries.
                    return update.executeUpdate() > 0;
                }
            }
        });
    }

    private void release(String key, String token) {
        withConnection(connection -> {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM `" + TABLE + "` WHERE `lock_key` = ? AND `owner` = ?")) {
                delete.setString(1, key);
                delete.setString(2, token);
                delete.executeUpdate();
            }

            return null;
        });
    }

    @Override
    public void close() {
        // Nothing to free here.
    }

    /**
     * The connection goes back to the pool in finally, whether the work returns or throws.
     */
    private <T> T withConnection(SqlWork<T> work) {
        Connection connection = null;

        try {
            connection = pool.borrow();
            return work.run(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL lock operation failed: " + e.getMessage(), e);
        } finally {
            pool.release(connection);
        }
    }

    private interface SqlWork<T> {

        T run(Connection connection) throws SQLException;

    }

}
