/*
 * Fixed pool of JDBC connections to one database, opened at construction from the database
 * settings (the password may be stored encrypted). getConnection waits for a free connection; the
 * release methods close the statement and result set and give the connection back. rollback does
 * not release: its callers release afterwards through commitConnection in a finally block.
 */
package art.servers.gost.access.types;

import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.ConfigurationDetail_Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DatabasePoolConnection {

    // Private
    private final ConfigurationDetail_Database configuration;
    /**
     * Holds only the idle connections. Its capacity equals the pool size, so each taken connection
     * must be released exactly once; an extra add to a full queue throws IllegalStateException.
     */
    private final BlockingQueue<Connection> connections;

    public DatabasePoolConnection(String name, ConfigurationDetail_Database configuration) throws Exception {
        this.configuration = configuration;
        // The driver is optional; loading the class registers older JDBC drivers that do not
        // register themselves.
        if (configuration.driver != null)
            Class.forName(configuration.driver);
        // A pool size below 1 makes ArrayBlockingQueue throw IllegalArgumentException, so the
        // constructor fails.
        connections = new ArrayBlockingQueue<>(configuration.pool);
        for (int i = 0; i < configuration.pool; i++) {
            connections.add(open());
        }
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection(configuration.connectionString, configuration.user, Shared.getText(configuration.password));
    }

    public Connection getConnection(boolean autoCommit) throws SQLException, InterruptedException {
        // Blocks with no timeout until another thread releases a connection; an interrupt ends the
        // wait with InterruptedException.
        Connection connection = connections.take();
        // Set on every take, because the previous user's auto-commit mode stays on the connection.
        connection.setAutoCommit(autoCommit);
        return connection;
    }

    /**
     * Null is ignored, so callers can release in a finally block even when getConnection failed.
     */
    public void releaseConnection(Connection connection) {
        if (connection != null)
            connections.add(connection);
    }

    public void releaseConnection(Connection connection, Statement statement) {
        close(statement);
        releaseConnection(connection);
    }

    public void releaseConnection(Connection connection, Statement statement, ResultSet resultset) {
        // The result set and then the statement are closed before the connection returns to the
        // queue, before another thread can take it.
        closeQuietly(resultset);
        releaseConnection(connection, statement);
    }

    /**
     * If the commit throws, finally still returns the connection, and then the SQLException
     * propagates.
     */
    public void commitConnection(Connection connection, Statement statement, ResultSet resultset) throws SQLException {
        try {
            if (connection != null)
                connection.commit();
        } finally {
            releaseConnection(connection, statement, resultset);
        }
    }

    /**
     * A failed rollback is swallowed so that the caller's finally block can still release the
     * connection.
     */
    public void rollback(Connection connection) {
        try {
            if (connection != null)
                connection.rollback();
        } catch (SQLException exception) {
        }
    }

    public void close(Statement statement) {
        closeQuietly(statement);
    }

    public int executeUpdate(Connection connection, String command) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            return statement.executeUpdate(command);
        }
    }

    // VACUUM cannot run inside a transaction
    public void vacuum(String table, Connection connection) throws SQLException {
        // Under JDBC, switching to auto-commit commits any open transaction first. The earlier
        // mode is restored even when VACUUM fails.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(true);
        try (Statement statement = connection.createStatement()) {
            statement.execute("VACUUM " + table);
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception exception) {
        }
    }

}
