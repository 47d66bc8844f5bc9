/*
 * Stores each entity's documents in one MySQL table, one row per id, and serves loads, upserts,
 * deletes and filtered queries against it. `init` must run first: it fixes the table name, maps
 * each non-id scalar field to an `f_`-prefixed column with a SQL type, picks the connection
 * provider and creates or extends the table and its indexes. Every later operation borrows a
 * connection through `withConnection`, builds SQL from that same ordered field-to-column map,
 * binds values with `bindScalar` and returns documents decoded from the `doc` blob. Scalar columns
 * only serve filtering and sorting, while reads always rebuild documents from the blob.
 */
package raltetia.AntiCaps.mlib.data.storage.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.ir.BinaryDocCodec;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.query.QuerySpec;
import raltetia.AntiCaps.mlib.data.storage.BackendContext;
import raltetia.AntiCaps.mlib.data.storage.StorageBackend;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;

/**
 * Row-per-document MySQL backend.
 *
 * <p>Each entity owns an un-prefixed table named after its storage name.
 * Declared scalar fields are materialized as typed columns for server-side
 * query and order-by, and indexed ones get an index; the binary document
 * ({@code doc LONGBLOB}) always carries the full payload so nested structures
 * round-trip. Saves are performed as upserts ({@code ON DUPLICATE KEY UPDATE}).</p>
 *
 * <p>Tables, missing scalar columns and missing indexes are created
 * automatically on {@link #init(BackendContext) initialization}.</p>
 */
public class MySqlBackend implements StorageBackend {

    /**
     * Fixed columns present in every table, alongside the per-field scalar columns; `id` is the
     * primary key that makes the upsert in `save` work.
     */
    private static final String COL_ID = "id";
    private static final String COL_DOC = "doc";
    private static final String COL_SCHEMA = "schema_ver";
    private static final String COL_UPDATED = "updated_at";

    /**
     * `injectedProvider` is null unless a shared provider was passed, while `pool` is only
     * assigned in `init`, so `getPool` returns null and data methods fail before that.
     */
    private final StorageConfig config;
    private final ConnectionProvider injectedProvider;
    private ConnectionProvider pool;
    private BackendContext context;
    private String table;

    // ordered scalar field -> SQL column (excluding the id field)
    private final Map<String, String> columnByField = new LinkedHashMap<>();
    /**
     * Declared node type of each scalar field, keyed like `columnByField`; it chooses the column
     * type in `ensureSchema` and travels with bound values in `query`.
     */
    private final Map<String, Node.NodeType> kindByField = new LinkedHashMap<>();

    public MySqlBackend(StorageConfig config) {
        this(config, null);
    }

    /**
     * Injection constructor — when a provider is supplied the backend uses it
     * instead of creating its own connection pool.
     */
    public MySqlBackend(StorageConfig config, ConnectionProvider sharedProvider) {
        this.config = config;
        this.injectedProvider = sharedProvider;
    }

    /**
     * The order matters: the field maps must be filled before `ensureSchema` builds the CREATE and
     * ALTER statements from them, and the pool must exist before the schema is touched.
     */
    @Override
    public void init(BackendContext context) {
        this.context = context;
        this.table = sqlName(context.getEntityName());

        // The id field is skipped because it is stored in the fixed `id` column; a field named
        // `Coins` becomes column `f_coins`.
        for (BackendContext.ScalarField field : context.getScalarFields()) {
            if (field.getStorageName().equals(context.getIdStorageName())) continue;
            columnByField.put(field.getStorageName(), "f_" + sqlName(field.getStorageName()));
            kindByField.put(field.getStorageName(), field.getKind());
        }

        // When no provider was injected, a dedicated pool is built from the host, port, database
        // and credentials in the config, with UTF-8 and UTC connection settings.
        this.pool = (injectedProvider != null)
            ? injectedProvider
            : new MiniPool("jdbc:mysql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase()
                + "?characterEncoding=utf8&serverTimezone=UTC", config.getUsername(), config.getPassword(), config.getPoolSize());

        // Schema errors are rethrown unchecked with the table name, so a failed setup aborts
        // initialization instead of leaving a backend with no usable table.
        try {
            ensureSchema();
        } catch (SQLException exception) {
            throw new IllegalStateException("MySQL schema setup failed for " + table + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Runs on one borrowed connection that is always released in the finally block, even when a
     * statement fails halfway.
     */
    private void ensureSchema() throws SQLException {
        Connection connection = pool.borrow();
        try {
            // For a table `player_stats` with a single BIGINT field `coins`, this yields columns
            // id, f_coins, doc, schema_ver, updated_at; if the table already exists nothing
            // changes here, which is why the following steps add missing columns.
            StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(table).append("` (")
                .append('`').append(COL_ID).append("` VARCHAR(191) NOT NULL PRIMARY KEY, ");
            for (Map.Entry<String, String> entry : columnByField.entrySet()) {
                create.append('`').append(entry.getValue()).append("` ").append(columnType(kindByField.get(entry.getKey())))
                    .append(" NULL, ");
            }
            create.append('`').append(COL_DOC).append("` LONGBLOB NOT NULL, ")
                .append('`').append(COL_SCHEMA).append("` INT NOT NULL DEFAULT 0, ")
                .append('`').append(COL_UPDATED).append("` BIGINT NOT NULL DEFAULT 0")
                .append(") DEFAULT CHARSET=utf8mb4");
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(create.toString());
            }

            // Column names are lowercased before comparison so a match does not depend on the case
            // the server reports.
            java.util.Set<String> existing = new java.util.HashSet<>();
            try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) existing.add(rs.getString(1).toLowerCase(java.util.Locale.ROOT));
                }
            }
            // A field added to the entity after the table was created gets an ALTER TABLE here; it
            // lands at the end of the table, which is harmless because every statement names its
            // columns explicitly.
            for (Map.Entry<String, String> entry : columnByField.entrySet()) {
                if (existing.contains(entry.getValue().toLowerCase(java.util.Locale.ROOT))) continue;
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("ALTER TABLE `" + table + "` ADD COLUMN `"
                        + entry.getValue() + "` " + columnType(kindByField.get(entry.getKey())) + " NULL");
                }
                context.getLogger().accept("Added column " + entry.getValue() + " to " + table);
            }

            // Existing index names are read once and lowercased so repeated startups find the
            // indexes created earlier and skip them.
            java.util.Set<String> indexes = new java.util.HashSet<>();
            try (PreparedStatement ps = connection.prepareStatement(
                "SELECT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) indexes.add(rs.getString(1).toLowerCase(java.util.Locale.ROOT));
                }
            }
            for (BackendContext.ScalarField field : context.getScalarFields()) {
                if (!field.isIndexed() || field.getStorageName().equals(context.getIdStorageName())) continue;
                String column = columnByField.get(field.getStorageName());
                // Index names follow `ix_<table>_<column>`, so table `player_stats` and column
                // `f_coins` give `ix_player_stats_f_coins`; the 60-character cut is applied before
                // the lookup, so a shortened name is still found on the next run.
                String indexName = ("ix_" + table + "_" + column).toLowerCase(java.util.Locale.ROOT);
                if (indexName.length() > 60) indexName = indexName.substring(0, 60);
                if (indexes.contains(indexName)) continue;
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("CREATE INDEX `" + indexName + "` ON `" + table + "` (`" + column + "`)");
                }
            }
        } finally {
            pool.release(connection);
        }
    }

    @Override
    public Node load(String id) {
        // Returns null when no row has this id; otherwise the whole document is decoded from the
        // blob rather than from the scalar columns.
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                "SELECT `" + COL_DOC + "` FROM `" + table + "` WHERE `" + COL_ID + "` = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? BinaryDocCodec.decode(rs.getBytes(1)) : null;
                }
            }
        });
    }

    @Override
    public Map<String, Node> loadAll() {
        // Rows go into a LinkedHashMap in the order the server returns them; ids are unique
        // because `id` is the primary key.
        return withConnection(connection -> {
            Map<String, Node> out = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement(
                "SELECT `" + COL_ID + "`, `" + COL_DOC + "` FROM `" + table + "`");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getString(1), BinaryDocCodec.decode(rs.getBytes(2)));
                }
            }
            return out;
        });
    }

    @Override
    public void save(String id, Node document) {
        withConnection(connection -> {
            // The column list, the placeholder count and the binding loop below all iterate
            // `columnByField` in its insertion order, which keeps each placeholder aligned with
            // its value.
            StringBuilder sql = new StringBuilder("INSERT INTO `").append(table).append("` (`").append(COL_ID).append('`');
            for (String column : columnByField.values()) sql.append(", `").append(column).append('`');
            sql.append(", `").append(COL_DOC).append("`, `").append(COL_SCHEMA).append("`, `").append(COL_UPDATED)
                .append("`) VALUES (?");
            // With two scalar columns this produces `VALUES (?, ?, ?, ?, ?, ?)`: id, two scalars,
            // then doc, schema version and timestamp.
            for (int i = 0; i < columnByField.size(); i++) sql.append(", ?");
            sql.append(", ?, ?, ?) ON DUPLICATE KEY UPDATE ");
            // `first` stays true when there are no scalar columns, which stops a stray leading
            // comma before the `doc` assignment.
            boolean first = true;
            for (String column : columnByField.values()) {
                if (!first) sql.append(", ");
                sql.append('`').append(column).append("` = VALUES(`").append(column).append("`)");
                first = false;
            }
            if (!first) sql.append(", ");
            sql.append('`').append(COL_DOC).append("` = VALUES(`").append(COL_DOC).append("`), `")
                .append(COL_SCHEMA).append("` = VALUES(`").append(COL_SCHEMA).append("`), `")
                .append(COL_UPDATED).append("` = VALUES(`").append(COL_UPDATED).append("`)");

            Map<String, Node> doc = document.asMap();
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                int index = 1;
                ps.setString(index++, id);
                // A field missing from the document map binds SQL NULL, and the returned index
                // moves the next binding one position on.
                for (Map.Entry<String, String> entry : columnByField.entrySet()) {
                    index = bindScalar(ps, index, doc.get(entry.getKey()), kindByField.get(entry.getKey()));
                }
                ps.setBytes(index++, BinaryDocCodec.encode(document));
                // The schema version is taken from the document's `__schema` entry when it is an
                // INT, otherwise 0 is stored.
                Node schema = doc.get("__schema");
                ps.setInt(index++, schema != null && schema.is(Node.NodeType.INT) ? schema.asInt() : 0);
                // `updated_at` is overwritten on every save with the current epoch milliseconds.
                ps.setLong(index, System.currentTimeMillis());
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void delete(String id) {
        // Deleting an id that has no row updates nothing and raises no error.
        withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM `" + table + "` WHERE `" + COL_ID + "` = ?")) {
                ps.setString(1, id);
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public List<Map.Entry<String, Node>> query(QuerySpec spec) {
        // Conditions are joined with AND, and each `?` added to the SQL has a matching entry in
        // `bindings` and `bindingKinds`, bound in the same order afterwards.
        return withConnection(connection -> {
            StringBuilder sql = new StringBuilder("SELECT `").append(COL_ID).append("`, `").append(COL_DOC)
                .append("` FROM `").append(table).append('`');
            List<Node> bindings = new ArrayList<>();
            List<Node.NodeType> bindingKinds = new ArrayList<>();

            if (!spec.getConditions().isEmpty()) {
                sql.append(" WHERE ");
                boolean first = true;
                for (QuerySpec.Condition condition : spec.getConditions()) {
                    if (!first) sql.append(" AND ");
                    first = false;
                    // An unknown field makes `columnFor` throw IllegalArgumentException, which
                    // `withConnection` does not wrap because it only catches SQLException.
                    String column = columnFor(condition.getField());
                    Node.NodeType kind = kindByField.get(condition.getField());
                    switch (condition.getOp()) {
                        case EQ:
                            sql.append('`').append(column).append("` = ?");
                            break;
                        case NE:
                            sql.append('`').append(column).append("` <> ?");
                            break;
                        case GT:
                            sql.append('`').append(column).append("` > ?");
                            break;
                        case GTE:
                            sql.append('`').append(column).append("` >= ?");
                            break;
                        case LT:
                            sql.append('`').append(column).append("` < ?");
                            break;
                        case LTE:
                            sql.append('`').append(column).append("` <= ?");
                            break;
                        // An empty IN list becomes the always-false `1 = 0` with no binding, so
                        // the query returns no rows instead of producing invalid SQL `IN ()`;
                        // `continue` skips the single-value binding below.
                        case IN: {
                            List<Node> options = condition.getValue().asList();
                            if (options.isEmpty()) {
                                sql.append("1 = 0");
                                continue;
                            }
                            sql.append('`').append(column).append("` IN (");
                            for (int i = 0; i < options.size(); i++) {
                                if (i > 0) sql.append(", ");
                                sql.append('?');
                                bindings.add(options.get(i));
                                bindingKinds.add(kind);
                            }
                            sql.append(')');
                            continue;
                        }
                        default:
                            break;
                    }
                    // Comparison operators bind the condition value once, for the single `?` they
                    // appended.
                    bindings.add(condition.getValue());
                    bindingKinds.add(kind);
                }
            }

            // Sorting on the id field orders by the `id` column; any other field must have a
            // scalar column.
            if (spec.getSortField() != null) {
                sql.append(" ORDER BY `").append(columnFor(spec.getSortField())).append('`')
                    .append(spec.isAscending() ? " ASC" : " DESC");
            }
            // A negative limit means unlimited; for example limit 10 with skip 20 gives `LIMIT 10
            // OFFSET 20`.
            if (spec.getLimit() >= 0) sql.append(" LIMIT ").append(spec.getLimit());
            if (spec.getSkip() > 0) {
                // MySQL accepts OFFSET only after LIMIT, so a skip without a limit uses the
                // largest unsigned 64-bit value as an effectively unbounded limit.
                if (spec.getLimit() < 0) sql.append(" LIMIT 18446744073709551615");
                sql.append(" OFFSET ").append(spec.getSkip());
            }

            List<Map.Entry<String, Node>> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < bindings.size(); i++) {
                    bindScalar(ps, i + 1, bindings.get(i), bindingKinds.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new AbstractMap.SimpleImmutableEntry<>(rs.getString(1), BinaryDocCodec.decode(rs.getBytes(2))));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Maps a query or sort field to its column: the id field goes to `id`, and every other field
     * must be a declared non-id scalar field.
     */
    private String columnFor(String field) {
        if (field.equals(context.getIdStorageName())) return COL_ID;
        String column = columnByField.get(field);
        if (column == null) {
            throw new IllegalArgumentException("Field \"" + field + "\" is not queryable on " + table);
        }
        return column;
    }

    @Override
    public String fingerprint() {
        // Delegates to the storage config, so backends built from configs with equal fingerprints
        // report the same value.
        return config.fingerprint();
    }

    @Override
    public void close() {
        // The pool is closed even when it was injected, and the null check lets `close` run safely
        // when `init` never assigned a pool.
        if (pool != null) pool.close();
    }

    /**
     * Lets the lambdas passed to `withConnection` throw SQLException, which `withConnection` then
     * wraps.
     */
    private interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    public ConnectionProvider getPool() {
        return pool;
    }

    /**
     * Every data operation goes through here: one connection per call, SQLException rethrown as
     * IllegalStateException naming the table, and release in finally on both success and failure.
     */
    private <T> T withConnection(SqlWork<T> work) {
        Connection connection = null;
        try {
            connection = pool.borrow();
            return work.run(connection);
        } catch (SQLException exception) {
            throw new IllegalStateException("MySQL operation on " + table + " failed: " + exception.getMessage(), exception);
        } finally {
            pool.release(connection);
        }
    }

    /**
     * Null or null-typed nodes bind SQL NULL; otherwise the JDBC setter is chosen by the node's
     * own type, and lists, maps or other non-scalar nodes raise SQLException. Returns the next
     * free parameter index.
     */
    private static int bindScalar(PreparedStatement ps, int index, Node node, Node.NodeType kind) throws SQLException {
        if (node == null || node.isNull()) {
            ps.setObject(index, null);
            return index + 1;
        }
        switch (node.getType()) {
            case STR:
                ps.setString(index, node.asString());
                break;
            case INT:
                ps.setLong(index, node.asLong());
                break;
            case DEC:
                ps.setDouble(index, node.asDouble());
                break;
            case BOOL:
                ps.setBoolean(index, node.asBoolean());
                break;
            default:
                throw new SQLException("Non-scalar node in column binding: " + node.getType());
        }
        return index + 1;
    }

    /**
     * Column type for a declared field kind; STR and any other kind fall back to VARCHAR(191).
     */
    private static String columnType(Node.NodeType kind) {
        switch (kind) {
            case INT:
                return "BIGINT";
            case DEC:
                return "DOUBLE";
            case BOOL:
                return "TINYINT(1)";
            default:
                return "VARCHAR(191)";
        }
    }

    /**
     * Turns a storage name into a lowercase identifier: letters, digits and underscores are kept,
     * `-`, `.` and space become `_`, and every other character is dropped, so `Player-Stats.v2`
     * becomes `player_stats_v2`.
     */
    private static String sqlName(String storageName) {
        StringBuilder sb = new StringBuilder(storageName.length());
        for (int i = 0; i < storageName.length(); i++) {
            char c = storageName.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                sb.append(Character.toLowerCase(c));
            } else if (c == '-' || c == '.' || c == ' ') {
                sb.append('_');
            }
        }
        // A name that is empty after filtering, or that starts with a digit, gets a `t_` prefix,
        // so `2fa` becomes `t_2fa`.
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) sb.insert(0, "t_");
        // Names are capped at 60 characters.
        return sb.length() > 60 ? sb.substring(0, 60) : sb.toString();
    }

}
