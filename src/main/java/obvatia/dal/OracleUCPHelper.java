/*
 * Wraps one Oracle UCP pool data source, built once in the constructor from the properties, and
 * lends connections from it. openCon borrows a connection, applies each label entry as a
 * connection label where the driver supports labels, and then sets the isolation level. The close
 * and invalidate methods return or mark connections, and destroyConnectionPool removes the pool
 * from the UCP manager by its name. The URL field also yields the database name.
 */
package obvatia.dal;

import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;
import oracle.ucp.jdbc.ValidConnection;

/**
 * The Oracle UCP connection pool of the server, set up from application.properties:
 * DBThinURL (or DBServerName, DBPortNumber and DBSID for an Oracle thin URL), DBUser, DBPassword,
 * DBConnectionFactoryClassName (the JDBC driver or data source class, Oracle's by default),
 * DBMinPoolSize, DBMaxPoolSize and DBConnectionWaitTimeout (seconds).
 */
public class OracleUCPHelper implements IAbsConnectionHelper {

    private static final String ORACLE_DATA_SOURCE = "oracle.jdbc.pool.OracleDataSource";

    private final MessageQueueThread errorLog;
    private final String poolName;
    private final PoolDataSource pds;
    private final String url;

    public OracleUCPHelper(MessageQueueThread errorLog, String source, PropertiesChecked prop) throws SQLException {
        this.errorLog = errorLog;
        // The pool name is the key by which destroyConnectionPool later finds this pool in the UCP
        // manager.
        this.poolName = "ABSPool-" + source;
        String thinUrl = prop.getProperty("DBThinURL", "");
        // A non-empty DBThinURL is used as it is; otherwise an Oracle thin URL is assembled, e.g.
        // host db1, port 1521 and SID ORCL give jdbc:oracle:thin:@db1:1521:ORCL.
        this.url = !thinUrl.isEmpty() ? thinUrl
                : "jdbc:oracle:thin:@" + prop.getProperty("DBServerName", "localhost") + ":" + prop.getProperty("DBPortNumber", "1521") + ":"
                        + prop.getProperty("DBSID", "");
        pds = PoolDataSourceFactory.getPoolDataSource();
        pds.setConnectionPoolName(poolName);
        pds.setConnectionFactoryClassName(prop.getProperty("DBConnectionFactoryClassName", ORACLE_DATA_SOURCE));
        pds.setURL(url);
        pds.setUser(prop.getProperty("DBUser", ""));
        pds.setPassword(prop.getProperty("DBPassword", ""));
        // DBMinPoolSize sets both the initial and the minimum size. A non-numeric size or timeout
        // throws NumberFormatException from the constructor.
        pds.setInitialPoolSize(Integer.parseInt(prop.getProperty("DBMinPoolSize", "1")));
        pds.setMinPoolSize(Integer.parseInt(prop.getProperty("DBMinPoolSize", "1")));
        pds.setMaxPoolSize(Integer.parseInt(prop.getProperty("DBMaxPoolSize", "50")));
        pds.setConnectionWaitTimeout(Integer.parseInt(prop.getProperty("DBConnectionWaitTimeout", "30")));
        // Each borrow checks the connection first, so a dead pooled connection is not handed out.
        pds.setValidateConnectionOnBorrow(true);
    }

    @Override
    public Connection openCon(Properties label) throws SQLException {
        Connection con = pds.getConnection();
        if (label != null && con instanceof LabelableConnection) {
            for (String key : label.stringPropertyNames()) {
                ((LabelableConnection) con).applyConnectionLabel(key, label.getProperty(key));
            }
        }
        // TRANSACTION_ISOLATION holds a JDBC isolation constant as a number, e.g. "2" for
        // Connection.TRANSACTION_READ_COMMITTED. It is applied as a label above and is also set on
        // the connection here.
        String isolation = label == null ? null : label.getProperty("TRANSACTION_ISOLATION");
        if (isolation != null) {
            con.setTransactionIsolation(Integer.parseInt(isolation));
        }
        return con;
    }

    @Override
    public Connection openTestConnection(boolean labeled) throws SQLException {
        Properties label = null;
        if (labeled) {
            label = new Properties();
            // A labeled test connection carries only scope=test; an unlabeled one skips both the
            // labels and the isolation step.
            label.setProperty("scope", "test");
        }
        return openCon(label);
    }

    @Override
    public void closeConn(Connection con, boolean abort) throws SQLException {
        // A null or already closed connection is ignored, so closing twice does nothing the second
        // time.
        if (con == null || con.isClosed()) {
            return;
        }
        // With abort, the connection is marked invalid first, so the pool discards it on close
        // instead of lending it again.
        if (abort) {
            invalidateConnection(con);
        }
        con.close();
    }

    @Override
    public void closeInvalidConnection(Connection con, boolean abort) throws SQLException {
        // Marks the connection invalid before closing it, whatever abort says.
        invalidateConnection(con);
        closeConn(con, abort);
    }

    @Override
    public boolean isValidConnection(Connection con) throws SQLException {
        if (con == null || con.isClosed()) {
            return false;
        }
        // UCP connections are asked through ValidConnection.isValid; any other JDBC connection is
        // tested through Connection.isValid with a timeout of 5 seconds.
        return con instanceof ValidConnection ? ((ValidConnection) con).isValid() : con.isValid(5);
    }

    @Override
    public void invalidateConnection(Connection con) throws SQLException {
        if (con instanceof ValidConnection) {
            ((ValidConnection) con).setInvalid();
        }
    }

    @Override
    public void destroyConnectionPool() throws UniversalConnectionPoolException {
        UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(poolName);
        // The message is logged only after the manager has destroyed the pool; if that call
        // throws, the exception propagates and nothing is logged.
        errorLog.add("Connection pool " + poolName + " closed.");
    }

    @Override
    public int getNumberOfUsedConnections() {
        try {
            // A failure to read the count is logged and reported as 0 used connections instead of
            // being thrown.
            return pds.getBorrowedConnectionsCount();
        } catch (SQLException ex) {
            errorLog.add("Connection pool " + poolName + ": " + ex.getMessage());
            return 0;
        }
    }

    @Override
    public int getMaxNumberOfConnectionsInPool() {
        return pds.getMaxPoolSize();
    }

    /** The database of the URL: the part after the last '/', ':' or '@', without parameters. */
    @Override
    public String getDatabaseName() {
        // Example: jdbc:oracle:thin:@//db1:1521/ORCL;x=1 first loses ;x=1, then the last '/' gives
        // ORCL. With none of the three characters present, the cut is -1 and the whole text is
        // returned.
        String name = url.split(";")[0];
        int cut = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf(':'), name.lastIndexOf('@')));
        return name.substring(cut + 1);
    }
}
