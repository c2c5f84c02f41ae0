package obvatia.dal;

import obvatia.bl.Main;
import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * 
 * The Class TransactionManager.<br/>
 * 
 * This class represents a Transaction Manager handled by the server and takes  
 * care of transaction handling of connection pools etc.
 */
public abstract class TransactionManager {
	
	/** The transaction manager singleton. */
	protected static TransactionManager transactionManager = null;

	/**
	 * The base class never reads this field.
	 */
	protected int maxConnectionDB = 0;	
	
	/** The resource bundle for messages. */
	static ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	
	/** The log of the open transactions. */
	private Hashtable<String,String> openTransactions = new Hashtable<String,String>();	
	
	protected DatabaseLogging databaseLogging = null;
	
	/**
	 * Instantiates a TransactionManager.
	 * 
	 * @throws SingletonException the singleton exception
	 */
	protected TransactionManager() throws SingletonException {
		// Enforces a single instance; the constructor registers itself, and a second construction
		// throws.
		if (transactionManager != null)
			throw new SingletonException(res.getString("msgTransaction_manager"));
		transactionManager = this;
		// Constructing a manager clears the shutdown state, so getInstance no longer reports the
		// server as stopped.
		serverShutDown = false;
		if (databaseLogging == null)
			databaseLogging = Main.getBean(DatabaseLogging.class);			
	}
	
	/**
	 * Gets the single instance of TransactionManager
	 * 
	 * @return TransactionManager singleton instance
	 */
	static TransactionManager getInstance() {
		// Reports a stopped server separately from a manager that was never created.
		if (transactionManager == null) {
			if (serverShutDown)
				throw new AppServerStoppedException();
			else
				throw new NullPointerException(res.getString("msgTransaction_manager1"));
		}
		return transactionManager;
	}
	
	/**
	 * Gets a new transaction with a uniqueID.
	 * 
	 * @param sysUserID the system user identifier concerned
	 * @param callerClassName the class name of the client requestor
	 * @param callerMethodName the class name of the client method requestor
	 * 
	 * @return Transaction 
	 * 
	 * @throws ServerArchipelException the server archipel exception
	 */
	abstract Transaction getTransaction(long sysUserID, String callerClassName, String callerMethodName) throws ServerArchipelException;
	
	/**
	 * Gets a new server Transaction.
	 * 
	 * @param callerClassName the class name of the client requestor
	 * @param callerMethodName the class name of the client method requestor
	 * 
	 * @return Transaction 
	 * 
	 * @throws ServerArchipelException the server archipel exception
	 */
	Transaction getServerTransaction(String callerClassName, String callerMethodName) throws ServerArchipelException {
		// Server transactions use sysUserID 0.
		Transaction t = getTransaction(0, callerClassName, callerMethodName);
		if ( databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer() )
			databaseLogging.updateConnectionInfoForServer(t.getInternalConnection(), callerClassName, callerMethodName);
		return t;
	}
	
	/**
	 * Gets a new auto-commit transaction for DBLogging.
	 * 
	 * @param sysUserID the system user identifier concerned
	 * @param callerClassName the class name of the client requestor
	 * @param callerMethodName the class name of the client method requestor
	 * 
	 * @return Transaction 
	 * 
	 * @throws ServerArchipelException the server archipel exception
	 */
	public Transaction getTransactionForDBLogging(long sysUserID, String callerClassName, String callerMethodName) throws ServerArchipelException {	
		// The logging transaction gets its own labelled, auto-commit connection at READ COMMITTED
		// isolation, so log writes commit on their own, apart from the caller's transaction.
		try {
			Properties label  = new Properties();
			label.setProperty("TRANSACTION_ISOLATION", Integer.toString(Connection.TRANSACTION_READ_COMMITTED));
			label.setProperty("scope", "dblogging");
			//debugging purpose
			label.setProperty("caller", callerClassName + "." + callerMethodName);
			// Created already in use, so getInternalConnection does not close the connection.
			Transaction t = new Transaction(TransactionManager.getInstance().createConnection(label), true, true);
			t.setSysUserID(sysUserID);
			if ( databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer() )
				databaseLogging.updateConnectionInfoForServer(t.getInternalConnection(), callerClassName, callerMethodName);
			return t;
		} catch (SQLException e) {
			throw new ServerArchipelException(res.getString("msgNo_database"), e.getMessage(), e);
		}
	}
	
	/**
	 * checks if the connection is valid.
	 * 
	 * @throws SQLException the SQL exception if a problem occurs in validation process
	 */
	public abstract boolean isValidConnection(Connection conn) throws SQLException;
	
	/**
	 * force the connection to be invalid.
	 * 
	 * @throws SQLException the SQL exception
	 */
	public abstract void invalidateConnection(Connection conn) throws SQLException;
	
	/**
	 * Gets a new transaction and specify if the session is the server session
	 * or a client session.
	 * 
	 * @param session the session concerned by the Transaction to be created
	 * @param callerClassName the class name of the client requestor
	 * @param callerMethodName the class name of the client method requestor
	 * @param resetPackageState the boolean value to reset the package state
	 * 
	 * @return Transaction 
	 * 
	 * @throws ServerArchipelException the server archipel exception
	 */
	Transaction getTransaction(Session session, String callerClassName, String callerMethodName, boolean resetPackageState) throws ServerArchipelException {
		// The session is dereferenced here before the null checks below, so a null session fails
		// at this line.
		Transaction t = getTransaction(session.getSysUserProfile().getObjectID(), callerClassName, callerMethodName);
		DatabaseLogging databaseLogging = Main.getBean(DatabaseLogging.class);
		// Package state is reset before the connection info is written, so the info written
		// afterwards is not wiped by the reset.
		if (resetPackageState) 
			databaseLogging.resetPackageState(t.getInternalConnection());
		if ( databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer() ) {
			// Profiles with an ID of 0 or less, or flagged as server sessions, are logged as the
			// server.
			if ((session != null)&&(session.getSysUserProfile() != null)&&((session.getSysUserProfile().getID() <= 0)||(session.getSysUserProfile().isServerSession()))) 
				databaseLogging.updateConnectionInfoForServer(t.getInternalConnection(), callerClassName, callerMethodName);		
			else
				databaseLogging.updateConnectionInfoForSession(t.getInternalConnection(), session, callerClassName, callerMethodName);
		}
		return t;
	}

	/**
	 * Put back a transaction in the connection pool to be re-utilized.
	 * 
	 * @param trans the Transaction to be released
	 */
	public void releaseTransaction(Transaction trans) {
		// The pending-changes check must run before closing, while the stack of the first update
		// is still held.
		trans.checkMissingCommitOrRollback();
		getInstance().closeTransaction(trans, false);
		trans.logCloseOperation();
	}
	
	public void abortTransaction(Transaction trans) {
		getInstance().closeTransaction(trans, true);
	}
	
	public abstract void closeTransaction(Transaction trans, boolean abort);

	/**
	 * Close all connections. 
	 * 
	 * @throws Exception exception during closing
	 */
	abstract public void closeAllConnections() throws Exception;	
	
	/**
	 * Creates a new connection with the properties specified.
	 * 
	 * @param label the properties for a Connection
	 * 
	 * @return a Connection with the properties specified
	 * 
	 * @throws SQLException a SQLException
	 */
	abstract public Connection createConnection(Properties label) throws SQLException;
	
	/**
	 * Gets the driver information.
	 * 
	 * @return the driver information
	 * @throws SQLException the SQL exception if not well done
	 */
	abstract public String getDriverInfo() throws SQLException;
	
	/**
	 * Checks if this Transaction is reusable.
	 * 
	 * @param trans the trans
	 * @return true, if is reusable
	 */
	public boolean isReleasable(Transaction trans) {
		// Only a null transaction is treated as not releasable.
		if (trans != null)
			return true;
		return false;
	}
	
	/**
	 * op 0 records the transaction with a short stack and op 1 removes it; any other value does
	 * nothing.
	 */
	protected void maintainOpenTransactions(Transaction trans, int op) {
		if (op == 0) {
			openTransactions.put(trans.getUniqueID(), ABSStringUtils.getPrintStackTrace(3, 4));
		}
		if (op == 1) {
			openTransactions.remove(trans.getUniqueID());
		}
	}
	
	/**
	 * Get the Transactions not removed from the pool.
	 * 
	 * @return the open transactions
	 */
	public String getOpenTransactions() {
		// Returns null when nothing is open; returns an empty string when entries exist but debug
		// mode is off.
		if ((openTransactions == null) || (openTransactions.size() < 1)) {
			return null;
		}
		
		String text = null;
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			for (Enumeration<String> e = openTransactions.keys() ; e.hasMoreElements() ;) {
				String key = e.nextElement();
				text = ((text != null) ? (text) : ("\n===================================\n Transactions not removed from pool:")) + "\n" + openTransactions.get(key) + "\n";
		    }
			text = ( (text != null) ? (text += "\n===================================\n") : "");
		}
		return text;
	}
	
	/**
	 * Set the flag that defines if the system is in shutdown condition.
	 */
	public abstract void setServerShutDown(boolean shutDown);
	
	/**	  
	 * Closes a invalid connection to the database.
	 * 
	 * @throws SQLException the SQL exception
	 */
	public abstract void closeInvalidConnection(Connection conn, boolean isLogReleaseConnection) throws SQLException;	
	
	/** The flag that defines if the system is in shutdown condition. */
	protected static boolean serverShutDown = false;
}
