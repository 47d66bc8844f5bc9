package raltetia.AntiCaps.mlib.data.storage.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A deliberately tiny, dependency-free connection pool: a deque of idle connections plus a count
 * of open connections.
 *
 * <p>This is not a production-grade pool (no leak detection, no metrics) - it borrows on demand,
 * validates with {@code isValid}, and creates fresh connections when the idle queue is empty,
 * blocking up to 10s when the pool is saturated.
 */
public class MiniPool implements ConnectionProvider {

	private final String url;
	private final String user;
	private final String password;
	private final int maxSize;

	private final LinkedBlockingDeque<Connection> idle = new LinkedBlockingDeque<>();
	private final AtomicInteger total = new AtomicInteger();
	private volatile boolean closed;

	public MiniPool(String url, String user, String password, int maxSize) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = Math.max(1, maxSize);
	}

	@Override
	public Connection borrow() throws SQLException {
		if (closed) {
			throw new SQLException("Pool closed");
		}
		while (true) {
			Connection connection = idle.pollFirst();
			if (connection == null) {
				break; // create a fresh one below
			}
			if (isUsable(connection)) {
				return connection;
			}
			// stale - drop it and keep looking
			quietlyClose(connection);
			total.decrementAndGet();
		}

		if (total.incrementAndGet() <= maxSize) {
			try {
				return DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				total.decrementAndGet();
				throw e;
			}
		}

		// Pool saturated - wait for a release.
		total.decrementAndGet();
		try {
			Connection waited = idle.pollFirst(10, TimeUnit.SECONDS);
			if (waited == null) {
				throw new SQLException("Timed out waiting for a pooled connection ("
						+ maxSize + " busy)");
			}
			if (isUsable(waited)) {
				return waited;
			}
			quietlyClose(waited);
			total.decrementAndGet();
			return borrow();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted waiting for a pooled connection", e);
		}
	}

	@Override
	public void release(Connection connection) {
		if (connection == null) {
			return;
		}
		if (closed || !isUsable(connection)) {
			quietlyClose(connection);
			total.decrementAndGet();
			return;
		}
		idle.offerFirst(connection);
		// A close that drained the deque in the meantime would never see this connection.
		if (closed && idle.remove(connection)) {
			quietlyClose(connection);
			total.decrementAndGet();
		}
	}

	private static boolean isUsable(Connection connection) {
		try {
			return !connection.isClosed() && connection.isValid(2);
		} catch (SQLException e) {
			return false;
		}
	}

	private static void quietlyClose(Connection connection) {
		try {
			connection.close();
		} catch (SQLException ignored) {
			// best-effort
		}
	}

	@Override
	public void close() {
		closed = true;
		Connection connection;
		while ((connection = idle.pollFirst()) != null) {
			quietlyClose(connection);
		}
	}
}
