package obvatia.dal;

import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import oracle.ucp.jdbc.LabelableConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages transactions on top of an Oracle UCP connection pool.
 * Each new transaction gets a pooled connection and is registered in the
 * transaction pool.
 * 
 */
public class OracleUCPTransactionManager extends TransactionManager {

	/**
	 * The semaphore permits one holder at a time.
	 */
	private static final Logger	logger						= LogManager.getLogger();
	private static Semaphore	lock						= new Semaphore(1);
	/**
	 * Static, so every constructed manager overwrites the timeout for all instances; read from
	 * "DBConnectionWaitTimeout", default 30.
	 */
	private static int			connectionWaitTimeout	= 0;
	/**
	 * Null until the constructor creates the helper; public methods that reach the pool check it
	 * or assume it exists.
	 */
	private IAbsConnectionHelper	helper;
	/**
	 * Set by createConnection from the most recent pooled connection; getDriverInfo returns null
	 * until then.
	 */
	private DatabaseMetaData	meta;

	/** 
	 * Constructor with the database specific settings in the properties
	 *  
	 * */
	public OracleUCPTransactionManager(String source, PropertiesChecked prop) throws SingletonException, SQLException {

		// Create first a connection pool and a test connection
		Connection con = null;
		// The pool is started and proven usable here, so a bad configuration fails at construction
		// instead of on the first transaction.
		try {
			// try to start the pool and try to do a connection
			helper = new OracleUCPHelper(ExceptionHandlerBase.getErrorLog(), source,prop );
			// Cached from the helper so code outside this class can read the pool limit without
			// touching the helper.
			maxConnectionDB = helper.getMaxNumberOfConnectionsInPool();
			// A non-numeric property value makes parseInt throw NumberFormatException, which this
			// catch block does not intercept.
			connectionWaitTimeout = Integer.parseInt(prop.getProperty("DBConnectionWaitTimeout", "30"));

			// The test connection only checks that the pool can hand out a working connection; the
			// finally block returns it at once.
			con = helper.openTestConnection(false);
			logger.info("...Test connection successfully. DB version: {}. Driver version: {} jdbc driver {}", con.getMetaData().getDatabaseProductVersion(), con.getMetaData().getDriverName(), con.getMetaData().getDriverVersion());
		} catch (SQLException sqle) {
			// Rethrown unchanged so callers of the constructor see the original SQL error code.
			throw sqle;
		} finally {
			// Closing in finally returns the test connection even if reading its metadata fails.
			if (con != null)
				helper.closeConn(con, false);
		}
	}

	/** 
	 * Use to remove all connection in the pools and stop the pool 
	 * 
	 * */
	@Override
	public void closeAllConnections() throws Exception {
		// Transactions are dropped from the registry before the pool is destroyed, so no
		// registered entry keeps pointing at a pool that is gone.
		ConnectionPoolUtils.clearTransPool();
		if (helper != null)
			helper.destroyConnectionPool();
		// Clears the inherited transactionManager reference so a later setup can install a new
		// manager.
		transactionManager = null;
	}

	/**
	 * Creates a new transaction with a pooled connection and registers it in
	 * the transaction pool.
	 *
	 * @param sysUserID
	 *            The ID of the authorized user of this transaction.
	 * @throws ServerArchipelException
	 */
	@Override
	public Transaction getTransaction(long sysUserID, String callerClassName, String callerMethodName) throws ServerArchipelException {
		// Without a helper there is no pool, so callers get a not-connected error instead of a
		// NullPointerException.
		if (helper == null)
			throw new ServerArchipelException(res.getString("msgServer_not_connected"), "");

		// Obtain a new Transaction object!
		Transaction trans = null;
		try {
			// The pool uses these labels to match a connection; "caller" also appears in the trace
			// output of createConnection.
			Properties label = new Properties();
			label.setProperty("TRANSACTION_ISOLATION", Integer.toString(Connection.TRANSACTION_READ_COMMITTED));
			label.setProperty("scope", "general");
			label.setProperty("caller", callerClassName + "." + callerMethodName);

			// The connection is obtained while the Transaction is constructed, using the labels
			// above.
			trans = new Transaction(label);
			trans.setSysUserID(sysUserID);
			// The transaction is marked in use before it is registered, so closeTransaction will
			// act on it.
			trans.setInUse(true);
			// Insert the transaction info into the pool utils object!
			ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);

			// Open transactions are tracked only in debug working mode; mode 0 registers the
			// transaction and closeTransaction later passes 1.
			if (ExceptionHandlerBase.isDebugWorkingMode()) {
				maintainOpenTransactions(trans, 0);
			}

			// A missing connection is turned into an SQLException so it goes through the same
			// logging and NoDatabaseConnectionException path.
			if (trans.getInternalConnection() == null)
				throw new SQLException();
		} catch (SQLException e) {

			MessageQueueThread logFile = ExceptionHandlerBase.getErrorLog();
			logFile.add("\n============== SQLException INFO ==============");
			logFile.add("ErrorCode " + e.getErrorCode());
			logFile.add(e.getMessage());

			// Takes the stack trace from frame 7 onward and puts it on one line, with line breaks
			// and tabs replaced by " | ".
			String stackTrace = ABSStringUtils.replaceLineBreaksTabs(ABSStringUtils.getPrintStackTrace(7, -1), " | ");
			if (trans != null) {
				logFile.add("Transaction@" + trans.hashCode() + " - created from " + stackTrace);
				logFile.add((trans.getInternalConnection() == null) ? "connection is null" : "");
			} else {
				logFile.add("Transaction is null  - created from " + stackTrace);
			}
			logFile.add("============== SQLException INFO end ==============\n");
			// Callers get NoDatabaseConnectionException, not the SQLException; by this point the
			// transaction may already be registered in the pool.
			throw new NoDatabaseConnectionException(res.getString("msgNo_database"), e.getMessage());
		}
		return trans;
	}



	/**
	 * Utility function that tests whether or not a connection is valid.
	 * Debug connections are checked directly, all others through the
	 * connection helper.
	 * @param conn
	 *            the connection to test
	 * @return boolean that indicates whether or not this connection is valid
	 */
	@Override
	public boolean isValidConnection(Connection conn) throws SQLException {

		// Debug-wrapped connections check their own validity; every other connection is checked by
		// the pool helper.
		if (conn instanceof ABSConnection) {
			return ((ABSConnection) conn).isValid();
		} else {
			return helper.isValidConnection(conn);
		}
	}



	/**
	 * Delegates to the pool helper so the pool itself handles the connection.
	 */
	@Override
	public void invalidateConnection(Connection con) throws SQLException {
		helper.invalidateConnection(con);

	}



	/**
	 * Terminates a transaction. Unless aborting, uncommitted changes are
	 * rolled back; then the connection is returned to the pool and the
	 * transaction is removed from the transaction pool.
	 *
	 * @param trans
	 *            Object that represents the transaction being closed
	 * @param abort
	 */
	@Override
	public void closeTransaction(Transaction trans, boolean abort) {
		// check if trans is already closed or is being used!
		if ((trans == null) || (!trans.isInUse())) {
			// A null transaction, or one already closed normally, is ignored, so closing twice is
			// harmless.
			return;
		}
		// An aborted transaction has already released its connection, so it must not be closed a
		// second time.
		if (trans.isAborted()) {
			return;
		}

		Connection intConn = trans.getInternalConnection();
		try {
			// Caching is stopped before the rollback so cached values are not kept past the end of
			// the transaction.
			if (trans.isCachingInternal())
				trans.internalStopCaching();
			// On a normal close, uncommitted work is rolled back before the connection goes back
			// to the pool. On abort, no rollback is attempted.
			if (!abort && !(intConn.isClosed())) {
				trans.internalRollback();

				// get logging options
				if (databaseLogging.getDatabaseSettingsLoggingInfo() != null && databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()) {
					// Session info is cleared only on a valid connection; on an invalid one the
					// cleanup call would fail.
					if (this.isValidConnection(intConn))
						databaseLogging.cleanConnectionInfo(intConn);
				}
			}
		} catch (Exception sae) {
			// Errors are only logged, so the finally block still releases the connection and
			// deregisters the transaction.
			ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("msgTransaction_cannot"));

		} finally {
			try {
				// Abort and normal close leave different states: aborted makes later closes return
				// early, not-in-use does the same through the in-use check.
				if (abort)
					trans.setAborted();
				else
					trans.setInUse(false);
				// The second argument is true only when aborting on a driver version that sorts
				// above "12".
				if (intConn != null)
					helper.closeConn(intConn, abort && isDBVersion12());
				// Runs even when returning the connection failed earlier in the block, unless
				// closeConn itself threw.
				ConnectionPoolUtils.removeFromTransPool(trans.getUniqueID());

				if (ExceptionHandlerBase.isDebugWorkingMode()) {
					maintainOpenTransactions(trans, 1);
				}
			} catch (SQLException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae, "Error closing DB connection/removing from connection pool!   " + "    Transaction ID: " + trans.getUniqueID());
			}
		}
	}




	/**
	 * This method handles a connection that has been detected as invalid (i.e. connection property isValidConnection() returns false).
	 * The clean-up is delegated to the connection helper.
	 *
	 * @param conn
	 *            the connection to close
	 * @param abort
	 * @throws SQLException
	 */
	@Override
	public void closeInvalidConnection(Connection conn, boolean abort) throws SQLException {
		helper.closeInvalidConnection(conn, abort);
	}


	private boolean isDBVersion12() throws SQLException {
		return "12".compareTo(getDriverInfo()) < 0;
	}

	/**
	 * Returns the driver version of the last opened connection, or null if
	 * no connection has been opened yet.
	 *
	 * @return
	 * @throws SQLException
	 */
	@Override
	public String getDriverInfo() throws SQLException {
		// meta is only set once createConnection has run.
		if (meta == null)
			return null;

		return meta.getDriverVersion();
	}

	/**
	 * Opens a pooled connection matching the given labels
	 *
	 * @param label
	 * @return Connection
	 * @throws SQLException
	 */
	@Override
	public Connection createConnection(Properties label) throws SQLException {
		Connection c = null;

		c = helper.openCon(label);
		// Kept for getDriverInfo, so it reflects the most recently opened connection.
		meta = c.getMetaData();

		// The cast assumes the pool always returns UCP labelable connections; otherwise a
		// ClassCastException is thrown.
		if (((LabelableConnection) c).getConnectionLabels() != null) {
			String mess = ((LabelableConnection) c).getConnectionLabels().getProperty("scope") + "  -  " + ((LabelableConnection) c).getConnectionLabels().getProperty("caller");
			logger.trace(mess);
		}
		return c;
	}

	/**
	 * Count the number of connection used to execute query
	 *
	 * @return
	 */
	public int getNumberOfUsedConnections() {
		// Returns 0 before the pool exists or after it was never created, instead of throwing.
		return (helper != null)? helper.getNumberOfUsedConnections(): 0;
	}

	public int getMaxNumberOfConnectionsInPool() {
		return (helper != null)? helper.getMaxNumberOfConnectionsInPool(): 0;
	}

	/**
	 * Returns "N/A" when no helper exists.
	 */
	public String getDBName() {
		return (helper != null)? helper.getDatabaseName(): "N/A";
	}

	/**
	 * Initializing transaction manager
	 *  
	 * @param prop
	 *            properties specific to database and connection mode
	 *            
	 * @throws SingletonException
	 * @throws SQLException
	 */
	public static void setUpTransactionManagers(String source, PropertiesChecked prop) throws SQLException, SingletonException {
		// The instance is not kept here; registration presumably happens in the TransactionManager
		// base class, which is why construction is enough.
		new OracleUCPTransactionManager(source, prop);
	}

	@Override
	public void setServerShutDown(boolean shutDown) {
		// Only sets the shared flag; it does not close anything.
		serverShutDown = shutDown;

	}

}
