package obvatia.dal;

import obvatia.bl.ServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import oracle.jdbc.replay.ReplayableConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * The Class Transaction.<br/>
 * 
 * This class represents a transaction handled by the server and takes care of
 * caching objects and object transaction handling of connection pools etc.
 */
public class Transaction implements IUpdateNotifier {
	
	/**
	 * Method names whose presence anywhere in a commit or rollback stack trace suppresses the
	 * trace log, matched by substring against the whole trace text.
	 */
	private enum MethodsNotUsefulEnum {
		WRITE_LOG_TO_DB("writeAbsProcessLogLineToDB"),
		UPDATE_EXECUTED("updateExecuted");
		
		private String methodName;
		
		private MethodsNotUsefulEnum(String methodName) {
			this.methodName = methodName;
		}
		
		public String getMethodName() {
			return methodName;
		}
		
		/**
		 * Returns false for a null or empty trace; otherwise true as soon as any listed name
		 * occurs as a substring.
		 */
		public static boolean containsNotUsefulMethodName(String content) {
			if (ABSStringUtils.isEmpty(content))
				return false;
			return Stream.of(values()).anyMatch(m -> content.contains(m.getMethodName()));
		}
		
	}
	
	private final static Logger logger = LogManager.getLogger();
	/**
	 * Shared across all transactions; the first ID handed out is 2, because incrementAndGet runs
	 * before the value is read.
	 */
	private static AtomicInteger counter = new AtomicInteger(1);

	/** The resource bundle for messages. */
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	
	/** The con. */
	private Connection con = null;
	/** The current user. */
	private long sysUserID = 0;
	/** The in use. */
	private boolean inUse = false;
	/** The print stack. */
	private String printStack = null;
	private boolean aborted = false;
	/**
	 * Only set when this transaction opened its own connection through the Properties constructor;
	 * it drives the garbage-collection leak warning in finalize.
	 */
	private boolean isOwnerOfConnection = false;
	
	/** The caching in use. */
	private boolean cacheInUse = false;
	
	/** The cache manager. */
	private CacheManager cacheManager;
	
	/** The unique ID. */
	private final String uniqueID = "TRANS" + counter.incrementAndGet() + " - " + Timestamp.valueOf(LocalDateTime.now());
	
	/**
	 * Set by the first update on a non-autocommit connection and cleared by commit, rollback or
	 * abort; if it is still set at release, a fatal log entry is written.
	 */
	private boolean mustCommitOrRollbackBeforeRelease = false;
	
	/**
	 * Stack captured at the first pending update only, so the release warning points at where the
	 * uncommitted work began.
	 */
	private String stackForFirstUpdateStatement = null;
	
	private List<CacheManager.WHEN_CALL> whenCalls;
	
	private Properties label;

	/**
	 * Instantiates a new transaction.
	 * 
	 * @param con the connection for the transaction
	 * 
	 * @throws SQLException the sQL exception if an unprecise error occurs
	 */
	Transaction(Connection con) throws SQLException {
		initialize(con, false);
	}
	
	/**
	 * Opens its own connection from the label and owns it; the label is assigned after the
	 * delegating constructor, so the trace logged by initialize has no caller yet.
	 */
	Transaction( Properties label ) throws SQLException {
		this( TransactionManager.getInstance().createConnection(label) );
		this.label = label;
		isOwnerOfConnection = true;
	}
	
	/**
	 * Instantiates a new transaction.
	 * 
	 * @param con the connection for the transaction
	 * 
	 * @throws SQLException the sQL exception if an unprecise error occurs
	 */
	public Transaction(Connection con, boolean inUse) throws SQLException {
		this(con, inUse, false);
	}
	
	public Transaction(Connection con, boolean inUse, boolean autoCommit) throws SQLException {
		this.inUse = inUse;
		initialize(con, autoCommit);
	}
	
	/**
	 * Every JDBC call is routed through a dynamic proxy. ReplayableConnection is added to the
	 * proxied interfaces only when the driver connection implements it, so the instanceof check in
	 * internalCommit stays true for the proxy.
	 */
	private void initialize(Connection connection, boolean autoCommit) throws SQLException {
		AbsConnectionInvocationHandler invocationHandler = new AbsConnectionInvocationHandler(this);
		invocationHandler.setConnection(connection);
		Connection proxyConnection;
		if (connection instanceof ReplayableConnection) {
			proxyConnection = (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
					new Class[] { Connection.class, ReplayableConnection.class }, invocationHandler);
		} else {
			proxyConnection = (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
					new Class[] { Connection.class }, invocationHandler);
		}
		
		// With debug logging on, the proxy is wrapped once more; that wrapper sits outside the
		// proxy, so instanceof checks against con see the wrapper's type rather than the proxy's.
		if (TransactionDebugLogger.getInstance().isEnabled())
			con = new ABSConnection(this, proxyConnection);
		else
			con = proxyConnection;
		printStack = ABSStringUtils.getPrintStackTrace(7, -1);	
		
		// Runs after the wrapping, so the auto-commit change also goes through the proxy and the
		// debug wrapper.
		con.setAutoCommit(autoCommit);
		
		logger.trace("Transaction@{}{} - created from {}", System.identityHashCode(this), (autoCommit  ? " AUTOCOMMIT" : ""), ABSStringUtils.replaceLineBreaksTabs(printStack, " | "));
	}
	
	public String getUniqueID() {
		// When no label is set, the ternary yields null, and string concatenation appends the
		// literal text "null".
		return uniqueID + ((label != null) ? " - caller: " + label.getProperty("caller") : null);
	}

	public String getStackTrace() {
		return printStack;
	}

	
	@SuppressWarnings({ "deprecation" })
	@Override
	@Deprecated(since = "9")
	protected void finalize() throws Throwable {
		try {
			try {
				// Stops caching only while the session manager reports open transactions, because
				// stopCaching acts on the current thread's transaction, not necessarily this one.
				if (ServerSessionMgr.getTransactionsNumber() > 0) {
					stopCaching();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLogOnly(e.getMessage());
			}
			// Only logs an owned connection that is still open; it does not close it here.
			if ( ( con != null )&&( isOwnerOfConnection )&&( !con.isClosed() ) )
				ExceptionHandlerServer.addToLogOnly(printStack + " -  The transaction " + toString() + " created here is released through garbage collector...");
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		} finally {
			super.finalize();
		}
	}

	/**
	 * Commit.
	 * 
	 * @throws ServerArchipelException the server archipel exception
	 */
	private void internalCommit() throws ServerArchipelException {
		try {
			// Abort is checked before inUse, so an aborted transaction reports the abort message
			// even when it is no longer in use.
			if (aborted)
				throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));
			
			if (!inUse)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the"));
			
			// The pending flag is cleared before the no-commit test switch, so a skipped commit
			// still releases without the missing-commit warning.
			setMustCommitOrRollbackBeforeRelease(false, false);

			if (ServerConfig.isNoCommit()) {
				ExceptionHandlerServer.addToLogOnly("Transaction not committed (intended for test purpose only)!!!" + ABSStringUtils.getPrintStackTrace(1, -1));
				return;
			}
			
			// Auto-commit is forced off before committing; with auto-commit on, JDBC drivers may
			// reject an explicit commit.
			setConnectionAutoCommitOnFalse();
			con.commit();
			// After each commit a new replay request is opened, so the next unit of work can be
			// replayed as a whole.
			if (con instanceof ReplayableConnection)
				((ReplayableConnection) con).beginRequest();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e, " ");
		}
	}

	/**
	 * Rollback.
	 * 
	 * @throws ServerArchipelException the server archipel exception
	 */
	void internalRollback() throws ServerArchipelException {
		try {
			// An aborted transaction may still be rolled back even when it is no longer in use.
			if (!inUse && !aborted)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the1"));
			setMustCommitOrRollbackBeforeRelease(false, true);
			setConnectionAutoCommitOnFalse();
			con.rollback();
		} catch (SQLException e) {
			// error code 31 on an aborted transaction is not reported
			if ( !( (aborted)&&(e.getErrorCode() == 31) ) )
				ExceptionHandlerServer.handle(e, " ");
		}
	}
	
	/**
	 * Any failure is swallowed, because this runs on commit, rollback and abort paths that must
	 * not fail just because of the auto-commit toggle.
	 */
	private void setConnectionAutoCommitOnFalse(){
		try {
			if ( con.getAutoCommit() )
				con.setAutoCommit(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Gets the connection. If you perform a transaction handling based on this
	 * connection, you have to commit or rollback the transaction manually. If
	 * someone uses the connection return by using code similar to this:<br>
	 * <br>
	 * <i>con.conn.close();</i><br>
	 * <br>
	 * it is likely to break the operation or to close a connection that is in
	 * use by someone else!
	 * 
	 * @return Connection the connection
	 */
	public static Connection getConnection() {
		return ServerSessionMgr.getCurrentTransaction().getInternalConnection();
	}

	/**
	 * Gets the internal connection.
	 * 
	 * @return the internal connection
	 */
	Connection getInternalConnection() {
		// When the transaction is aborted or not in use, its connection is closed as invalid
		// before the exception is thrown, so a stale handle cannot keep being used.
		if ( ( aborted ) || ( !inUse ) ) {
			try {
				if ( ( con != null ) && ( !con.isClosed() ) ) {
					TransactionManager.getInstance().closeInvalidConnection(con, false);
					ExceptionHandlerServer.addToLogOnly("\n Connection closed for not in use Transaction ID: " + getUniqueID());						
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.addToLogOnly("\n Error closing connection for not in use Transaction ID: " + getUniqueID() +  "\n Error: " + e.getMessage());
			}
			
			if (aborted)
				throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));
			if (!inUse)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the2"));
		}
		return con;
	}

	/**
	 * Gets the current user.
	 * 
	 * @return the current user
	 */
	public long getSysUserID() {
		return sysUserID;
	}

	/**
	 * Sets the current user.
	 * 
	 * @param current_user the new current user
	 */
	public void setSysUserID(long current_user) {
		this.sysUserID = current_user;
	}

	/**
	 * Sets the in use.
	 * 
	 * @param inUse the new in use
	 */
	synchronized void setInUse(boolean inUse) {
		// Setting the same state twice is rejected, which catches a double acquire or a double
		// release.
		if ( this.inUse == inUse ) {
			throw new UnsupportedOperationException(res.getString("msgTransaction_is") + inUse);
		}
		this.inUse = inUse;
	}

	/**
	 * Checks if is in use.
	 * 
	 * @return true, if is in use
	 */
	synchronized boolean isInUse() {
		return inUse;
	}
	
	/**
	 * Aborting drops the pending-changes flag, so a later release does not report missing commit
	 * or rollback.
	 */
	synchronized void setAborted() {
		this.aborted = true;
		setMustCommitOrRollbackBeforeRelease(false, false);
		setConnectionAutoCommitOnFalse();
	}
	
	synchronized boolean isAborted() {
		return aborted;
	}

	/**
	 * returns the transaction as String.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		return "[ " + getUniqueID() + " ] " + ABSStringUtils.replaceLineBreaksTabs(printStack, "");
	}

	/**
	 * Gets the cache manager.
	 * 
	 * @return the cache manager
	 */
	public CacheManager getCacheManager() {
		// Created lazily; internalStopCaching sets it back to null, so the next access creates a
		// fresh, empty manager.
		if ( cacheManager == null )
			cacheManager = new CacheManager();
		return cacheManager;
	}

	/**
	 * Start caching for the list of objects provided.<br/>
	 * 
	 * @param cacheableObjects the cacheable or null
	 */
	private void internalStartCaching(List<Class<?>> cacheableObjects) {
		cacheInUse = true;
		getCacheManager().setCacheableObjects(cacheableObjects);
		getCacheManager().setEnabled(cacheInUse);
	}
	
	/**
	 * Stop caching, empties and destroys the Cache Manager.
	 */
	void internalStopCaching() {
		if (cacheManager != null) {
			getCacheManager().setEnabled(false);
			cacheManager.clear();
			cacheManager = null;
		}
		cacheInUse = false;
	}
	
	/**
	 * Calling getCacheManager here can create a new manager even when caching is off.
	 */
	public static void stopCachingForObjects(List<Class<?>> cacheableObjectsToBeStopped) {
		ServerSessionMgr.getCurrentTransaction().getCacheManager().removeCacheableObjects(cacheableObjectsToBeStopped);
	}
	
	boolean isCachingInternal() {
		return cacheInUse;
	}
	
	@Deprecated
	public static void commit() throws ServerArchipelException {
		ServerSessionMgr.getCurrentTransaction().internalCommit();
	}
	
	@Deprecated
	public static void rollback() throws ServerArchipelException {
		ServerSessionMgr.getCurrentTransaction().internalRollback();
	}
	
	public static void startCaching(List<Class<?>> cacheableObjects) {
		ServerSessionMgr.getCurrentTransaction().internalStartCaching(cacheableObjects);
	}
	
	/**
	 * WHEN_CALL values build up across calls, and duplicates are kept; only internalStopCaching
	 * leaves the list as it was, since it does not clear it.
	 */
	public static void startCaching(List<Class<?>> cacheableObjects, CacheManager.WHEN_CALL newWhenCall) {
		startCaching(cacheableObjects);
		if (ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal() == null)
			ServerSessionMgr.getCurrentTransaction().setWhenCallsInternal(new ArrayList<CacheManager.WHEN_CALL>());
		ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal().add(newWhenCall);
	}
	
	/**
	 * Returns true if any of the given WHEN_CALL values was registered; an empty argument list
	 * gives false.
	 */
	public static boolean isCaching(List<CacheManager.WHEN_CALL> whenCallsToCheck) {
		if (!ServerSessionMgr.getCurrentTransaction().isCachingInternal())
			return false;
		if (ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal() == null)
			return false;
		for (CacheManager.WHEN_CALL whenCalltoCheck : whenCallsToCheck) {
			if (ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal().contains(whenCalltoCheck))
				return true;
		}
		
		return false;
	}
	
	List<CacheManager.WHEN_CALL> getWhenCallsInternal() {
		return whenCalls;
	}
	
	void setWhenCallsInternal(List<CacheManager.WHEN_CALL> whenCalls) {
		this.whenCalls = whenCalls;
	}
	
	public static void stopCaching() {
		ServerSessionMgr.getCurrentTransaction().internalStopCaching();
	}
	
	public static boolean isCaching() {
		return ServerSessionMgr.getCurrentTransaction().isCachingInternal();
	}
	
	/**
	 * Marks pending changes only for non-autocommit connections. If the auto-commit query fails,
	 * the changes are treated as pending. This uses the thread's current transaction, not
	 * necessarily this one.
	 */
	@Override
	public void updateExecuted() {
		try {
			if (getConnection().getAutoCommit())
				return;
		} catch (SQLException e) {
			;
		}
		setMustCommitOrRollbackBeforeRelease(true, false);
	}
	
	/**
	 * Passing true records the stack only for the first update; passing false logs the commit or
	 * rollback and forgets that stack.
	 */
	private void setMustCommitOrRollbackBeforeRelease(boolean b, boolean fromRollback) {
		this.mustCommitOrRollbackBeforeRelease = b;
		if (mustCommitOrRollbackBeforeRelease) {
			if (stackForFirstUpdateStatement == null) {
				// Captures a single frame at depth 8, chosen to land on the caller that issued the
				// update.
				stackForFirstUpdateStatement = ABSStringUtils.getPrintStackTrace(8, 8);
				if (stackForFirstUpdateStatement != null) {
					stackForFirstUpdateStatement = stackForFirstUpdateStatement.trim();
				}
				logger.trace("Transaction@{}  - UPDATE executed by {}", System.identityHashCode(this), stackForFirstUpdateStatement);
			}
		}
		if (!mustCommitOrRollbackBeforeRelease) {
			logCommitRollbackStackTrace(fromRollback);
			if (stackForFirstUpdateStatement != null)
				stackForFirstUpdateStatement = null;
		}
	}
	
	private void logCommitRollbackStackTrace(boolean fromRollback) {
		if (!logger.isDebugEnabled())
			return;
		// A full stack trace is built only when debug is enabled, but it is logged at trace level.
		String stackTrace = ABSStringUtils.replaceLineBreaksTabs(ABSStringUtils.getPrintStackTrace(0, -1), " | ");
		if (!MethodsNotUsefulEnum.containsNotUsefulMethodName(stackTrace))
			logger.trace("Transaction@{} - {} executed. Stack trace : {}", System.identityHashCode(this), fromRollback ? "Rollback" : "Commit", stackTrace);
	}

	void checkMissingCommitOrRollback() {
		if (mustCommitOrRollbackBeforeRelease) {
			String message = "Transaction@" + System.identityHashCode(this) + " - will be released with pending changes!!!"
					+ " No commit/rollback was issued by the developer: " + stackForFirstUpdateStatement;
			logger.fatal(message);
			ExceptionHandlerServer.addToLogOnly(message, 5);
		}
	}
	
	void logCloseOperation() {
		logger.trace("Transaction@{} - closed.", System.identityHashCode(this));
	}
}
