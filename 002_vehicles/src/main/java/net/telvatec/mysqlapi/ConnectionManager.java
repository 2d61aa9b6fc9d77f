/*
 * Hands out JDBC connections to a single database and reuses idle ones. getConnection takes the
 * first idle connection that is still valid, or opens a new one through DriverManager, and release
 * puts the connection back in a thread-safe queue. close marks the manager closed, shuts every
 * idle connection and makes later getConnection calls throw, while connections still in use are
 * closed when they are given back.
 */
package net.telvatec.mysqlapi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Opens connections to one database and keeps the idle ones for reuse.
 */
public class ConnectionManager {
    private final String url, username, password;
    private final Queue<Connection> idle = new ConcurrentLinkedQueue<>();
    private volatile boolean closed;

    ConnectionManager(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        if (closed) {
            throw new SQLException("MySQL is disconnected.");
        }
        // An idle connection that fails the two-second validity check is closed and dropped, so a
        // stale connection is never returned.
        for (Connection connection; (connection = idle.poll()) != null; ) {
            if (connection.isValid(2)) {
                return connection;
            }
            close(connection);
        }
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * Gives back a connection taken with {@link #getConnection()}.
     */
    public void release(Connection connection) {
        idle.add(connection);
        // A connection given back after close() is closed at once along with the rest of the queue
        // instead of staying idle.
        if (closed) {
            close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        for (Connection connection; (connection = idle.poll()) != null; ) {
            close(connection);
        }
    }

    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            /* ignored */
        }
    }
}
