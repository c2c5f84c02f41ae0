/*
 * Declares the pool operations that a transaction manager relies on: borrowing a labeled
 * connection, handing it back or dropping it, checking and invalidating single connections,
 * tearing the whole pool down, and reading its usage, size and database name. OracleUCPHelper
 * implements it over Oracle UCP.
 */
package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/** The connection pool behind a transaction manager. */
public interface IAbsConnectionHelper {

    /** A connection of the pool with the labels (scope, caller, isolation) applied. */
    Connection openCon(Properties label) throws SQLException;

    Connection openTestConnection(boolean labeled) throws SQLException;

    /** Gives the connection back to the pool; with abort it is dropped instead. */
    void closeConn(Connection con, boolean abort) throws SQLException;

    void closeInvalidConnection(Connection con, boolean abort) throws SQLException;

    boolean isValidConnection(Connection con) throws SQLException;

    void invalidateConnection(Connection con) throws SQLException;

    void destroyConnectionPool() throws Exception;

    int getNumberOfUsedConnections();

    int getMaxNumberOfConnectionsInPool();

    String getDatabaseName();
}
