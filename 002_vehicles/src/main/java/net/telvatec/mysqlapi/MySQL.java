package net.telvatec.mysqlapi;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A MySQL database: its connections and the threads that run asynchronous queries.
 */
public class MySQL {
    private final ExecutorService threadPool;
    private ConnectionManager connectionManager;

    public MySQL(int maxThreads) {
        threadPool = Executors.newFixedThreadPool(maxThreads, r -> {
            Thread thread = new Thread(r, "MySQL");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Connects to jdbc:mysql://host:port/database (database may carry URL options such as ?useSSL=false).
     *
     * @return whether a connection could be made
     */
    public boolean connect(String host, String port, String username, String password, String database) {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            ConnectionManager manager = new ConnectionManager("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
            manager.release(manager.getConnection());
            connectionManager = manager;
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            System.err.println("[MySQL] Unable to connect to " + host + ":" + port + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes the connections once the queries already given have run.
     */
    public void disconnect() {
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (connectionManager != null) {
            connectionManager.close();
        }
    }

    /**
     * @return the connections, or null when not connected
     */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
