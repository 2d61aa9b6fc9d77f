/*
 * Wraps one prepared statement on a connection taken from the MySQL object's ConnectionManager at
 * construction. Parameters are set first, then one execute call runs the statement and close()
 * shuts it and gives the connection back. Because the statement is closed after the first
 * execution, each Query runs only once. The async forms submit the same execution to the MySQL
 * thread pool and pass either the result or the SQLException to the callback.
 */
package net.telvatec.mysqlapi.queries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import net.telvatec.mysqlapi.Callback;
import net.telvatec.mysqlapi.ConnectionManager;
import net.telvatec.mysqlapi.MySQL;

/**
 * A statement prepared on a connection of its own, which it gives back once executed.
 * The asynchronous forms run on the MySQL thread pool and call back on that thread.
 */
public class Query {
    private final MySQL mysql;
    private final ConnectionManager manager;
    private final Connection connection;
    private final PreparedStatement statement;

    public Query(MySQL mysql, String sql) throws SQLException {
        this.mysql = mysql;
        manager = mysql.getConnectionManager();
        if (manager == null) {
            throw new SQLException("MySQL is not connected.");
        }
        // From here on this Query owns the connection; it is released below if preparing fails,
        // and otherwise by close() after execution.
        connection = manager.getConnection();
        try {
            statement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            manager.release(connection);
            throw e;
        }
    }

    public void setParameter(int index, Object value) throws SQLException {
        statement.setObject(index, value);
    }

    /**
     * @return the rows, read in full: they stay readable after the connection is given back
     */
    public ResultSet executeQuery() throws SQLException {
        try (ResultSet result = statement.executeQuery()) {
            // The rows are copied into a CachedRowSet before the live ResultSet and the connection
            // are closed, so callers can still read them afterwards.
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(result);
            return rows;
        } finally {
            close();
        }
    }

    public int executeUpdate() throws SQLException {
        try {
            return statement.executeUpdate();
        } finally {
            close();
        }
    }

    public void executeQueryAsync(Callback<ResultSet, SQLException> callback) {
        async(this::executeQuery, callback);
    }

    public void executeUpdateAsync(Callback<Integer, SQLException> callback) {
        async(this::executeUpdate, callback);
    }

    public void executeUpdateAsync() {
        executeUpdateAsync(null);
    }

    private <V> void async(Execution<V> execution, Callback<V, SQLException> callback) {
        mysql.getThreadPool().execute(() -> {
            V result;
            try {
                result = execution.run();
            } catch (SQLException e) {
                // With no callback, a failure is only printed to standard error and a successful
                // result is dropped.
                if (callback == null) {
                    System.err.println("[MySQL] " + e.getMessage());
                } else {
                    callback.call(null, e);
                }
                return;
            }
            if (callback != null) {
                callback.call(result, null);
            }
        });
    }

    private void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            /* ignored */
        }
        // The connection is released even when closing the statement fails, so it always goes back
        // to the manager.
        manager.release(connection);
    }

    private interface Execution<V> {
        V run() throws SQLException;
    }
}
