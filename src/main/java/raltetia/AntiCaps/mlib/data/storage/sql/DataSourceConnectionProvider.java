package raltetia.AntiCaps.mlib.data.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Borrows connections from a {@link DataSource} another plugin published. Releasing closes the
 * borrowed connection, which hands it back to that pool; {@link #close()} leaves the pool alone,
 * since it belongs to its owner.
 */
public class DataSourceConnectionProvider implements ConnectionProvider {

	private final DataSource dataSource;

	public DataSourceConnectionProvider(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Connection borrow() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public void release(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException ignored) {
			// best-effort
		}
	}

	@Override
	public void close() {
		// The pool is owned by the plugin that published it.
	}
}
