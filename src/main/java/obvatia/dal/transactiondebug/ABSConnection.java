/*
 * Wraps a transaction's JDBC connection so that the SQL passed to every prepareStatement and
 * prepareCall overload, along with each commit and plain rollback, is logged against that
 * transaction before the call is handed to the inner connection. Every other method delegates
 * unchanged. The shared TransactionDebugLogger singleton receives the entries.
 */
package obvatia.dal.transactiondebug;

import obvatia.dal.Transaction;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection of a transaction while the transaction debug log is on: every call goes to the
 * connection, and the SQL that is prepared and the commits and rollbacks are written to the
 * TransactionDebugLogger with the transaction.
 */
public class ABSConnection implements Connection {

    /**
     * The transaction is passed with every log entry so that lines from different transactions can
     * be told apart.
     */
    private final Transaction transaction;
    /**
     * All real work is done by this inner connection. The wrapper holds no state of its own
     * besides the logger.
     */
    private final Connection connection;
    /**
     * One logger instance is taken at construction and shared with every other wrapper.
     */
    private final TransactionDebugLogger logger = TransactionDebugLogger.getInstance();

    public ABSConnection(Transaction transaction, Connection connection) {
        this.transaction = transaction;
        this.connection = connection;
    }

    /** The connection behind this one. */
    public Connection getInternalConnection() {
        // Gives direct access to the inner connection, bypassing the log; statements prepared on
        // it are not recorded.
        return connection;
    }

    /** Whether the connection still works. */
    public boolean isValid() throws SQLException {
        // Not part of the Connection interface. A closed connection short-circuits to false;
        // otherwise the driver is given up to 5 seconds to confirm the link.
        return !connection.isClosed() && connection.isValid(5);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Not logged: a plain Statement receives its SQL only when executed, and execution goes
        // straight to the inner statement.
        return connection.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The SQL is logged before preparing, so a statement the driver rejects still shows in the
        // log.
        logger.log(transaction, sql);
        return connection.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // Only translates SQL text and runs nothing, so it is not logged.
        return connection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Logged before delegating, so a commit that then fails still appears in the log as
        // COMMIT.
        logger.log(transaction, "COMMIT");
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        // Only the full rollback is logged; rollback(Savepoint) further down passes through
        // without an entry.
        logger.log(transaction, "ROLLBACK");
        connection.rollback();
    }

    @Override
    public void close() throws SQLException {
        // Closing is not logged, and the transaction's log simply stops.
        connection.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Same as createStatement(): the SQL is not known here and nothing is logged.
        return connection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        // All prepare overloads log the same way, whatever result set type, concurrency,
        // holdability or key options are passed.
        logger.log(transaction, sql);
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoint calls are not logged, so the log alone cannot show partial rollbacks.
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return connection.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Not logged, unlike the plain rollback() above.
        connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        logger.log(transaction, sql);
        return connection.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Delegates without the closed-check done by the no-argument isValid.
        return connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Declares only SQLClientInfoException, as Connection.setClientInfo does.
        connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return connection.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // An abort passes through unlogged, like close.
        connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrap asks only the inner connection, so this wrapper itself is never returned by it.
        return connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Also answered by the inner connection alone, so asking about ABSConnection depends on
        // the inner driver.
        return connection.isWrapperFor(iface);
    }
}
