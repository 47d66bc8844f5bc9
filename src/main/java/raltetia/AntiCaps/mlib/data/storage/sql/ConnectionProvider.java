package raltetia.AntiCaps.mlib.data.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies JDBC connections. Connections are returned via {@link #release(Connection)} rather
 * than closed directly so an implementation can recycle them.
 */
public interface ConnectionProvider extends AutoCloseable {

	/** Borrows a connection. The caller must {@link #release(Connection)} it when done. */
	Connection borrow() throws SQLException;

	/** Returns a connection obtained from {@link #borrow()}. */
	void release(Connection connection);

	@Override
	void close();
}
