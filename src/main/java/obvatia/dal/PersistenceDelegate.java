/*
 * Wraps table-specific SQL in a common create, load, store and remove flow for persistent objects.
 * Subclasses supply the SQL strings (CREATE, STORE, LOAD, REMOVE, LOCK_AND_GET_UPD_INFO) and the
 * statement-level create, store and loadInfo; this class adds connection lookup through
 * Transaction, per-transaction caching, optimistic timestamp checks under lock, before/after hooks
 * and error mapping through ExceptionHandlerServer. Per-delegate switches such as the logging
 * flags and column-group overrides live in SessionCache, keyed by the delegate's runtime class. A
 * public call like store sets them, runs storeInfo, and resets them in a finally block.
 * SQL-building helpers cover where clauses, split IN lists, description subselects and bind
 * markers, and generic methods find another PO's delegate by naming convention and forward to it.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.PDClient;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of Persistence delegate from GoF.
 * <p>PersistenceDelegate Acts on database staff.
 * <ul>
 * <li>Stores/loads persistent objects to/from database.
 * <li>Stores/loads collections of persistent objects to/from database.
 * <li>Implements basic searching.
 * </ul>
 *
 */

public abstract class PersistenceDelegate<T extends PersistentObject> implements IPersistenceDelegate<T>, IDynamicSqlHelper, IPersistenceCollectionHelper {

    /**
     * Resource bundle read by getResourceBundle() for localized messages, such as msgDatabaseError
     * in the no-data path and the operator texts in getMsgShouldBe.
     */
    public static final String BUNDLE_NAME = "PersistenceDelegateMessages_Res";

    protected final static int QUERY_TIMEOUT = 5;

    /**
     * Maximum number of values placed in one IN list by prepareConditionsForSqlInSplitted; longer
     * lists become several IN lists joined by OR.
     */
    public final static int SELECT_SPLIT_SIZE = 999;

    protected final Logger logger = LogManager.getLogger();

    /**
     * Delete SQL run by remove; it must take the row ID as its only bind parameter, since remove
     * binds nothing but setLong(1, id).
     */
    protected String REMOVE = null;

    /**
     * Insert SQL prepared by getPrepareStatement for createInfo; its parameters are bound by the
     * subclass's create(PreparedStatement, T, long).
     */
    protected String CREATE = null;

    /**
     * Update SQL prepared by getPrepareStatement for storeInfo; its parameters are bound by the
     * subclass's store(PreparedStatement, T, long).
     */
    protected String STORE = null;

    /**
     * Select SQL prepared by loadInfo and handed to the subclass's loadInfo(PreparedStatement, T),
     * which binds and reads it; reload logs it when retrying.
     */
    protected String LOAD = null;

    /**
     * Comma-separated column list: getTableFieldsCount counts its comma-split pieces, and
     * getTableFields returns it with an alias prefix or with the not-loaded entries removed.
     */
    protected String TABLE_FIELDS;

    /**
     * Substrings cut out of TABLE_FIELDS by getTableFields when all is false, by plain text
     * replacement, so an entry should carry its own comma if the remaining list is to stay well
     * formed.
     */
    protected String[] TABLE_FIELDS_NOTLOADED;

    /**
     * Locking query run by lockAndGetUpdateInfo: it binds the object ID as parameter 1 and must
     * return the system user ID in column 1 and the timestamp in column 2. While it is null, store
     * skips the timestamp check and lockAndGetUpdateInfo throws.
     */
    protected String LOCK_AND_GET_UPD_INFO = null;

    /**
     * Table name used by checkLifeSpan and by getPOUpdateInfo(long), which forms the key column as
     * TABLENAME + "_ID".
     */
    protected String TABLENAME = null;

    /**
     * Key column excluded in checkLifeSpan, so the row being checked never overlaps with itself.
     */
    protected String TABLENAME_ID = null;

    /**
     * Column names that checkLifeSpan uses for the start and end of a row's validity period; a
     * subclass may point them at other columns.
     */
    protected String DATEACTIVE = "DATEACTIVE";

    protected String DATEINACTIVE = "DATEINACTIVE";

    /**
     * Groups of column indexes: when the first index of a row is visible, removeDuplicateColumns
     * drops the others of that row. A session value set through
     * setDuplicateColumnsByRowNumOverride takes priority.
     */
    protected int[][] duplicateColumnsByRowNum;

    /**
     * Each row holds Integer column indexes in every cell but the last;
     * getVisibleAdditionalColumns flags the row when any of those is visible. The last cell is not
     * read in this class.
     */
    protected Object[][] additionalColumnsByRowNum;

    /**
     * Built once per delegate instance and used for where-clause building and binding.
     */
    protected final PersistenceDelegateHelper persistenceDelegateHelper;

    /**
     * Read by getAutoFlag; it is not assigned anywhere in this class.
     */
    protected AppServerCache appServerCache;

    /**
     * getClass() yields the concrete subclass, not PersistenceDelegate, so the helper is created
     * for the actual delegate type.
     */
    public PersistenceDelegate() {
        super();
        persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());
    }

    /**
     * this method scans the list given as parameter, and remove duplicate columns
     * from this list
     *
     * @param visibleColumns
     */
    protected void removeDuplicateColumns(List visibleColumns) {
        // Passing the same list twice makes idxOffset 0 in the two-list form, so values are
        // removed as they are.
        removeDuplicateColumns(visibleColumns, visibleColumns);
    }

    /**
     * this method scans the list given as parameter, and remove duplicate columns
     * from this list
     *
     * @param visibleColumns
     */
    protected void removeDuplicateColumns(List visibleColumns, List orderedColumns) {
        // Returns at once when there are no groups, neither from the session override nor from the
        // field.
        if (getDuplicateColumnsByRowNumOverride() == null || getDuplicateColumnsByRowNumOverride().length == 0) return;

        // sql starts columnindex from 1
        // list starts columnindex from 0
        int idxOffset = visibleColumns.equals(orderedColumns) ? 0 : 1;
        // idxOffset is 0 when the two lists are equal and 1 otherwise, because the ordered list
        // counts columns from 1. Example: group {4, 5, 6} with 4 visible removes 5 and 6 from a
        // single list, but 6 and 7 from a separate ordered list. equals compares contents, so two
        // distinct lists with the same elements also get offset 0.
        for (int i = 0; i < getDuplicateColumnsByRowNumOverride().length; i++) {
            // Only the first index of a group is tested for visibility; the other members are
            // never checked.
            Integer first = getDuplicateColumnsByRowNumOverride()[i][0];
            if (visibleColumns.contains(first)) {
                // if the first element of the row is contained in visible columns, then all other size values must be removed
                for (int j = 1; j < getDuplicateColumnsByRowNumOverride()[i].length; j++) {
                    // The cast to Object selects List.remove(Object), which removes the value and
                    // not the element at that position; only its first occurrence goes.
                    orderedColumns.remove((Object)(getDuplicateColumnsByRowNumOverride()[i][j] + idxOffset));
                }
            }
        }
    }

    /**
     * Returns the visible column indexes as a string, each preceded by a comma.
     *
     * @param sc
     * @return
     */
    protected String getVisibleColumns(SelectionCriteria sc) {
        // Example: visible [2, 5] gives ",2,5". A null visible list gives an empty string.
        StringBuilder result = new StringBuilder("");
        ArrayList visible = sc.getVisibleColumns();
        if (visible != null) {
            for (Iterator it = visible.iterator(); it.hasNext(); ) {
                // Each element must be an Integer; any other type makes the cast throw
                // ClassCastException.
                int idx = (Integer) (it.next());
                ABSStringUtils.concatenateStringsToStringBuilder(result,new String[] {",",String.valueOf(idx)});
            }
        }
        return result.toString();
    }

    /**
     * The list from sc is passed to removeDuplicateColumns, which edits it in place. Each
     * remaining index is then marked in an array of length maxCol, so an index of maxCol or more
     * throws ArrayIndexOutOfBoundsException. Example: visible [0, 3] with maxCol 5 gives {true,
     * false, false, true, false}.
     */
    public boolean[] getVisibleColumns(SelectionCriteria sc, int maxCol) {
        ArrayList visible = sc.getVisibleColumns();
        removeDuplicateColumns(visible);
        boolean[] result = new boolean[maxCol];
        for (Iterator it = visible.iterator(); it.hasNext(); ) {
            int idx = (Integer) (it.next());
            result[idx] = true;
        }
        return result;
    }

    /**
     * Checks if Visible columns contain any Additional column
     *
     * @param sc
     * @return
     */
    public boolean[] getVisibleAdditionalColumns(SelectionCriteria sc) {
        // The list from sc is edited in place by removeDuplicateColumns before the check, so group
        // members that were dropped cannot flag a row.
        ArrayList visible = sc.getVisibleColumns();
        removeDuplicateColumns(visible);
        // One flag per row of the additional-columns table, taken from the session override when
        // one is set.
        boolean[] result = new boolean[getAdditionalColumnsByRowNumOverride().length];
        for (int i = 0; i < getAdditionalColumnsByRowNumOverride().length; i++) {
            // length - 1 leaves out the last cell of each row, which is never read as an index.
            // Example: row {3, 7, x} with 7 visible sets that row's flag.
            for (int j = 0; j < getAdditionalColumnsByRowNumOverride()[i].length - 1; j++) {
                // Cells before the last must hold Integers; any other type throws
                // ClassCastException.
                Integer columnIndex = (Integer) getAdditionalColumnsByRowNumOverride()[i][j];
                if (visible.contains(columnIndex)) {
                    result[i] = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the database column name for the given column index; empty by default.
     * @param index
     * @return
     */
    @Override
    public String getDBColumnNameByIndex(int index){
        // The base maps no index to a name and returns "" for every index; subclasses override it.
        return "";
    }
    /**
     * Checks if the current select is a count on all database objects or only on a page.
     * @param sc
     * @return
     */
    public static boolean isCountSelect(SelectionCriteria sc){
        // A begin row of 0 marks a select over all rows, as used for counting;
        // doBindRowLoadVariables binds paging limits only when this is false.
        return (sc.getBeginRow() == 0);
    }

    /**
     * This method returns the next id of a sequence which have as name
     * SEQ_&lt;tableName&gt;.
     *
     * @param tableName the name of the table (without "SEQ_" prefix)
     * @return the next id
     * @throws ServerArchipelException
     */
    public long getTableNextID(String tableName)
            throws ServerArchipelException {
        // The sequence name is SEQ_ plus the table name, e.g. ORDERS gives SEQ_ORDERS; the
        // transaction connection is used.
        return getSequenceNextVal("SEQ_" + tableName);
    }

    /**
     * This method returns the next id of a sequence, using the transaction connection.
     *
     * @param seqName the name of the sequence
     * @return the sequence next value
     * @throws ServerArchipelException
     */
    @Override
    public long getSequenceNextVal(String seqName)
            throws ServerArchipelException {
        // id stays -1 if the lookup fails and ExceptionHandlerServer.handle returns without
        // throwing, so callers see -1 rather than an ID.
        long id = -1;
        logger.debug("getSequenceNextValOnTrans seqName=" + seqName);
        Connection conn = null;
        try {
            conn = Transaction.getConnection();
            id = getSequenceNextVal(conn, seqName);
            logger.debug("getSequenceNextValOnTrans returns " + id);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return id;
    }

    /**
     * This method returns the next id of a sequence which have as name
     * SEQ_&lt;tableName&gt;.
     *
     * @param conn      the database connection
     * @param tableName the name of the table (without "SEQ_" prefix)
     * @return the next id
     * @throws SQLException
     */
    public long getTableNextID(Connection conn, String tableName) throws SQLException {
        // Same SEQ_ naming as the transaction form, but on the connection the caller passes.
        return getSequenceNextVal(conn, "SEQ_" + tableName);
    }

    /**
     * This method returns the next id of a sequence.
     *
     * @param conn    the database connection
     * @param seqName the name of the sequence
     * @return the sequence next value
     * @throws SQLException
     */
    public long getSequenceNextVal(Connection conn, String seqName) throws SQLException {
        // Always routes to the Oracle form; the sequence name is placed in the SQL text, so it
        // must be a valid sequence identifier.
        return getSequenceNextValOracle(conn, seqName);
    }

    /**
     * This method returns the next id of a sequence.
     *
     * @param conn    the database connection
     * @param seqName the name of the sequence
     * @return the sequence next value
     * @throws SQLException
     */
    public long getSequenceNextValOracle(Connection conn, String seqName) throws SQLException {
        logger.debug("getSequenceNextValOracle seqName=" + seqName);
        long id = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Oracle syntax: reading nextval from DUAL advances the sequence once per execution.
        String sqlStatement = "select " + seqName + ".nextval from DUAL";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // -1 when no row comes back; both returns happen inside try, so finally still closes
            // rs and stmt.
            if (rs.next()) {
                id = rs.getLong(1);
            } else {
                return -1;
            }
            logger.debug("getSequenceNextValOracle returns=" + id);
            return id;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the next ID from Sequence SEQ_&lt;tableName&gt; the requested {@code count} times.
     *
     * @param tableName the name of the table (without "SEQ_" prefix)
     * @param count     the number of next IDs to get
     * @return the list with next IDs
     * @throws SQLException
     */
    public List<Long> getSequenceNextValsOracle(String tableName, long count) throws SQLException {
        // Fetches count sequence values in one round trip: "connect by level <= ?" makes DUAL
        // produce count rows, each evaluating nextval. Example: count 3 returns a list of three
        // IDs in the order the rows were read.
        logger.debug("getSequenceNextValsOracle seqName=SEQ_" + tableName);
        long id;
        // The connection is taken before try, so a failure obtaining it propagates directly and
        // nothing is left to close.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select SEQ_" + tableName + ".nextval from DUAL connect by level <= ?";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            // count is bound as the level limit rather than placed in the SQL text.
            stmt.setLong(1, count);
            rs = stmt.executeQuery();
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                id = rs.getLong(1);
                ids.add(id);
            }
            logger.debug("getSequenceNextValsOracle returns=" + ids);
            return ids;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Default form: unique-constraint errors are logged through ExceptionHandlerServer.
     */
    public long create(T obj) throws ServerArchipelException {
        return create(obj, true);
    }

    /**
     * The logging flag is held in the session cache only while createInfo runs; finally resets it
     * to true so later calls by this delegate log again. actionsBeforeCreatePO runs first, and
     * actionsAfterCreatePO only when createInfo returns normally.
     */
    public long create(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        actionsBeforeCreatePO(obj);
        long id = -1;
        try {
            setLogUniqueConstrainedException(logUniqueConstrainedException);
            id = createInfo(obj);
        } finally {
            setLogUniqueConstrainedException(true);
        }
        actionsAfterCreatePO(obj);
        return id;
    }

    /**
     * Same flow without touching the logging flag; the after-hook overload receives
     * withExtraInfoSet.
     */
    public long create(boolean withExtraInfoSet, T obj) throws ServerArchipelException {
        actionsBeforeCreatePO(obj);
        long id = -1;
        id = createInfo(obj);
        actionsAfterCreatePO(obj, withExtraInfoSet);
        return id;
    }

    /**
     * obj is not used by the base; an override can choose SQL per object. The method returns null
     * only when the prepare fails and ExceptionHandlerServer.handle returns instead of throwing.
     */
    protected PreparedStatement getPrepareStatement( Connection conn,PersistentObject obj, boolean createOperation) throws ServerArchipelException{
        try{
            if(createOperation){
                return conn.prepareStatement(CREATE);
            } else {
                return conn.prepareStatement(STORE);
            }
        }catch (Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    /**
     * Runs the subclass insert with the current user's ID and writes the returned ID into obj.
     * Only the statement is closed here; the connection belongs to the transaction. Errors go to
     * handleUniqueConstrainedExceptionLogging, and -1 is returned when that handler returns.
     */
    public long createInfo(T obj) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        long id = -1;
        try {
            conn = Transaction.getConnection();
            sysUserID = getSysUserID();
            stmt = getPrepareStatement(conn, obj, true);
            id = create(stmt, obj, sysUserID);
            // setID runs only after the subclass create has returned, so a failed insert leaves
            // obj's ID unchanged.
            obj.setID(id);
        } catch (Exception ex) {
            handleUniqueConstrainedExceptionLogging(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return id;
    }

    /**
     * Used by storeInfo and handleUniqueConstrainedExceptionLogging to choose between rethrowing
     * and logging; any exception that is not an SQLException counts as loggable.
     */
    protected boolean isNotLoggableException(Exception ex) {
        // Error codes 1 and -1 (and H2's duplicate key, 23505) are the ones treated as unique-constraint
        // violations. They are rethrown instead of logged when logging is switched off.
        return (ex instanceof SQLException && (
                ((SQLException) ex).getErrorCode() == 1 || (((SQLException) ex).getErrorCode() == -1)
                || ((SQLException) ex).getErrorCode() == 23505));
    }

    /**
     * The subclass binds CREATE's parameters from obj with the given sysUserID, executes it and
     * returns the new row's ID, which createInfo then sets on obj.
     */
    public abstract long create(PreparedStatement stmt, T obj, long sysUserID)
            throws Exception;

    /**
     * Administration before creation of PO.
     * Called directly from create(Perstistent obj).
     * If PO created not directly from create(PO) (ex. by cloneObject) then this
     * method must be called.
     *
     * @param obj
     * @throws ServerArchipelException
     */
    protected void actionsBeforeCreatePO(T obj)
            throws ServerArchipelException {
    }

    /**
     * Administration after creation of PO.
     * Called directly after creation of main table row.
     * If PO created not directly from create(PO) (ex. by cloneObject) then this
     * method must be called.
     *
     * @param obj
     * @throws ServerArchipelException
     */
    protected void actionsAfterCreatePO(T obj)
            throws ServerArchipelException {
    }


    /**
     * Called only by create(boolean, T); by default it does nothing and does not call the
     * one-argument hook.
     */
    protected void actionsAfterCreatePO(T obj, boolean withExtraInfoSet)
            throws ServerArchipelException {
    }

    /**
     * Locks the row through lockAndGetUpdateInfo and compares the database timestamp with the one
     * obj carries; any difference throws RecordChangedException with the current user ID and
     * timestamp from the database.
     */
    public void checkTimestamp(T obj) throws ServerArchipelException {
        POUpdateInfo poUpdateInfo = lockAndGetUpdateInfo(obj);
        // Timestamp.equals compares down to nanoseconds, so obj must hold exactly the value that
        // was read from the row.
        if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp())) {
            throw new RecordChangedException(poUpdateInfo);
        }
    }

    /**
     * Index 5 makes the LOCKINFO tag name the code that called store, not the store chain itself;
     * waitForLock text is appended after the lock SQL.
     */
    public void checkTimestamp(T obj, String waitForLock) throws ServerArchipelException {
        /**
         * 0 is getStackTrace
         * 1 is getStackTraceIndex
         * 2 is setStackTraceIndex
         * 3 is store
         * 4 is a store method in one Main or Child PDs
         * , 5 is actual source of lock
         */
        obj.setStackTraceIndex(5);
        // The lock runs in the transaction, so the row stays locked until that transaction ends.
        POUpdateInfo poUpdateInfo = lockAndGetUpdateInfo(obj, waitForLock);
        if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp())) {
            throw new RecordChangedException(poUpdateInfo);
        }
    }

    /**
     * Sets stack index 5 so the LOCKINFO tag names the caller above the store chain; the empty
     * waitForLock adds no suffix to the lock SQL.
     */
    public POUpdateInfo lockAndGetUpdateInfo(T obj) throws ServerArchipelException {
        /**
         * 0 is getStackTrace
         * 1 is getStackTraceIndex
         * 2 is setStackTraceIndex
         * 3 is store
         * 4 is a store method in one Main or Child PDs
         * , 5 is actual source of lock
         */
        obj.setStackTraceIndex(5);
        return lockAndGetUpdateInfo(obj, "");
    }

    private String getStackTraceInfo(int stackTraceIndex) {
        String ret = ABSStringUtils.getPrintStackTrace(stackTraceIndex,stackTraceIndex).strip();
        String[] call = ret.split("\\.");
        ret = "/* LOCKINFO: " + call[call.length-2] + "." + call[call.length-1] + " */ ";
        return ret;
    }

    public POUpdateInfo lockAndGetUpdateInfo(T obj, String waitForLock) throws ServerArchipelException {
        // An index of 0 means no caller set one, so frame 4 is used.
        int stackTraceIndex = (obj.getStackTraceIndex() == 0) ? 4 : obj.getStackTraceIndex();
        // A delegate without lock SQL fails here with a message naming its class, before any
        // statement is prepared.
        if (this.LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " + this.getClass().getName(),"");
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            // A non-empty waitForLock is appended after a space; null and "" both add nothing.
            if (waitForLock != null && !"".equals(waitForLock)) {
                stmt = conn.prepareStatement(getStackTraceInfo(stackTraceIndex) + this.LOCK_AND_GET_UPD_INFO + " " + waitForLock);
            }
            else {
                stmt = conn.prepareStatement(getStackTraceInfo(stackTraceIndex) + this.LOCK_AND_GET_UPD_INFO);
            }
            // The index is reset right after use so the next lock on this object starts from the
            // default again.
            obj.setStackTraceIndex(0);
            // The lock query's single parameter is the object's ID.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
            } else {
                // A missing row is raised as SQL error code 1403, the code this class treats as no
                // data found elsewhere; null is returned only if the handler does not throw.
                throw new java.sql.SQLException("", "", 1403);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public void load(T obj) throws ServerArchipelException {
        // loadInfo may fill obj from cache 1 or 0; loadDetailsWrapper then checks cache 1 on its
        // own before calling loadDetails.
        loadInfo(obj);
        loadDetailsWrapper(obj);
    }

    public void load(T obj, boolean logNoDataFound) throws ServerArchipelException {
        // With logNoDataFound false, a missing row throws NoDataFoundException from loadInfo
        // instead of going to ExceptionHandlerServer.
        loadInfo(obj, logNoDataFound);
        loadDetailsWrapper(obj);
    }

    // cache 1 holds fully loaded objects (with details), cache 0 holds objects with info only
    private void loadDetailsWrapper(T obj) throws ServerArchipelException
    {
        // On a cache-1 hit the cached values are copied into obj and loadDetails is skipped; cache
        // errors are only logged, so loading falls back to loadDetails.
        try {
            if(Transaction.isCaching() &&
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).isCached(obj)) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).copyValues(obj, obj.getID());
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        // Reached on a cache miss or cache error; once details are loaded, obj is added to cache 1
        // when caching is on.
        loadDetails(obj);
        try {
            if(Transaction.isCaching())
            {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).addToCache(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

    }

    public void loadInfo(T obj) throws ServerArchipelException {
        // Defaults: log missing rows and consult the caches.
        loadInfo(obj, true);
    }

    public void loadInfo(T obj, boolean logNoDataFoundException) throws ServerArchipelException {
        loadInfo(obj, logNoDataFoundException, true);
    }

    /**
     * Order: cache 1, which holds full objects, then cache 0, which holds info only, both only
     * when loadFromCache is true and caching is on; a hit copies values and returns without SQL.
     * On a miss the subclass runs LOAD, and obj is added to cache 0 only when loadFromCache is
     * true, so a call that bypasses the cache leaves it unchanged.
     */
    public void loadInfo(T obj, boolean logNoDataFoundException, boolean loadFromCache) throws
            ServerArchipelException {
        try {
            if (loadFromCache && Transaction.isCaching()) {
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).isCached(obj)) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).copyValues(obj, obj.getID());
                    return;
                } else if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(obj)) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).copyValues(obj, obj.getID());
                    return;
                }
            }
        } catch (Exception ex) {
            // Cache lookup errors are logged at debug level and the database read still happens.
            logger.debug("---loadInfo copyToToCache error: " + ex.toString());
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            // For the no-data rule below to apply, the subclass must report a missing row as
            // SQLException with error code 1403, as reload does.
            loadInfo(stmt, obj);

            if (loadFromCache) {
                try {
                    if (Transaction.isCaching()) {
                        ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(obj);
                    }
                } catch (Exception ex) {
                    logger.debug("---loadInfo addToCache error: " + ex.toString());
                }
            }
        } catch (SQLException ndfex) {
            // Code 1403 is the no-data case: with logging on it goes to the handler and returns,
            // with logging off it becomes NoDataFoundException carrying the localized
            // msgDatabaseError text and the code. Any other SQL error goes to the handler.
            if (ndfex.getErrorCode() == 1403) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(ndfex);
                    return;
                } else {
                    throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError")
                            + " " + ndfex.getErrorCode() + "."
                            , ndfex.getMessage());
                }
            } else {
                ExceptionHandlerServer.handle(ndfex);
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }


    public int getTableFieldsCount(){
        // Counts the comma-separated pieces; a null field list gives 0. Example: "A,B,C" gives 3.
        return TABLE_FIELDS!=null?TABLE_FIELDS.split(",").length:0;
    }

    /**
     * all false removes the TABLE_FIELDS_NOTLOADED entries; no alias is applied.
     */
    public String getTableFields(boolean all){ return getTableFields(null,all);}

    public String getTableFields() {
        return getTableFields(null);
    }

    public String getTableFields(String alias) {
        return getTableFields(alias,true);
    }

    public String getTableFields(String alias, boolean all) {
        // Without an alias the result is TABLE_FIELDS, minus each not-loaded entry when all is
        // false. With an alias, every comma-separated name gets the prefix. Removal is plain
        // substring replacement. Example: fields "A,B,C", not-loaded entry ",B", alias "T": all
        // true gives "T.A, T.B, T.C", all false gives "T.A, T.C".
        String x_table_fields = TABLE_FIELDS;
        if (alias == null) {
            if(!all&&TABLE_FIELDS_NOTLOADED!=null&&TABLE_FIELDS_NOTLOADED.length>0){
                for (int i=0;i<TABLE_FIELDS_NOTLOADED.length; i++)
                    if(TABLE_FIELDS_NOTLOADED[i]!=null)
                        if(x_table_fields.indexOf(TABLE_FIELDS_NOTLOADED[i])>=0)
                            x_table_fields = x_table_fields.replace(TABLE_FIELDS_NOTLOADED[i],"");
            }
            return x_table_fields;
        } else {
            String loadedFields = x_table_fields;
            if(!all&&TABLE_FIELDS_NOTLOADED!=null&&TABLE_FIELDS_NOTLOADED.length>0){
                for (int i=0;i<TABLE_FIELDS_NOTLOADED.length; i++)
                    if(TABLE_FIELDS_NOTLOADED[i]!=null)
                        loadedFields = loadedFields.replace(TABLE_FIELDS_NOTLOADED[i],"");
            }
            // Example: fields "A,B" with alias "T" give "T.A, T.B": the first name gets alias +
            // ".", and each comma becomes ", T.".
            return alias + "." + loadedFields.replace(",", ", " + alias + ".");
        }
    }



    /**
     * int idx is the value of column index parameter in the rs;
     * when calling the method or in the method, this parameter is incremented
     * because the POs have inheritance loadinfo
     *
     * @param rs
     * @param po
     * @param idx
     * @return
     * @throws SQLException
     */
    public int readDataIntoObject(ResultSet rs, T po, int idx)
            throws SQLException{
        // The base reads nothing from rs and returns 0; subclasses that take part in
        // genericReadDataIntoObject override it.
        return 0;
    }

    public int readDataIntoObject(ResultSet rs, T po, int idx,boolean loadAll)
            throws SQLException{
        // Same default for the loadAll overload, which genericReadDataIntoObject calls when a
        // loadAll flag is passed.
        return 0;
    }


    /**
     * Binds the object's ID into the prepared LOAD statement, reads the row into obj and reports a
     * missing row as SQLException code 1403.
     */
    public abstract void loadInfo(PreparedStatement stmt, T obj) throws Exception;

    /**
     * Hook for loading related data; the base loads nothing, so load amounts to loadInfo plus the
     * cache-1 handling.
     */
    public void loadDetails(T obj) throws ServerArchipelException {
    } // do nothing

    public void remove(long id) throws ServerArchipelException {
        // Default form: a missing row is logged, and both hooks run.
        remove(id, true);
    }

    public void remove(long id, boolean logNoDataFoundException) throws ServerArchipelException {
        remove(id, logNoDataFoundException, true);
    }

    /**
     * Order: before-hook, delete by ID with REMOVE, then after-hook; executeActions false skips
     * both hooks. Zero deleted rows become code 1403, which with logging on goes to the handler
     * and with logging off becomes NoDataFoundException, so the after-hook runs only when at least
     * one row was deleted.
     */
    public void remove(long id, boolean logNoDataFoundException, boolean executeActions)
            throws ServerArchipelException {
        int result = 0;
        // Taken outside try, so a failure obtaining the connection propagates without passing
        // through the handlers below.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            if (executeActions) {
                actionsBeforeRemovePO(id);
            }
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, id);
            result = stmt.executeUpdate();
            if (result < 1) {
                throw new java.sql.SQLException("", "", 1403);
            }
            if (executeActions) {
                actionsAfterRemovePO(id);
            }
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 1403) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(sqle);
                    return;
                } else {
                    throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError")
                            + " " + sqle.getErrorCode() + "."
                            , sqle.getMessage());
                }
            } else {
                ExceptionHandlerServer.handle(sqle);
                return;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Administration before removal of PO.
     * Called directly before actual removal of PO.
     * If PO removed not directly from remove(long) (ex. by delete or request invalidation ) then this
     * method must be called.
     *
     * @param id
     * @throws ServerArchipelException
     */
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    }

    /**
     * after Remove PO
     *
     * @param id
     * @throws ServerArchipelException
     */
    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
    }

    /**
     * Stores information only (without related details).
     */
    public void storeInfo(T obj) throws ServerArchipelException {
        // Runs only the subclass update, with no timestamp check, cache eviction or hooks; store
        // adds those around it.
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        try {
            conn = Transaction.getConnection();
            sysUserID = getSysUserID();
            stmt = getPrepareStatement(conn, obj, false);
            store(stmt, obj, sysUserID);
        } catch (Exception ex) {
            // The switches come from the session cache, set by store. With unique-constraint
            // logging off, the codes from isNotLoggableException become
            // UniqueConstrainedException; with no-data logging off, code 1403 becomes
            // NoDataFoundException. Everything else goes to ExceptionHandlerServer. Called
            // directly, both switches read true unless set.
            if (!isLogUniqueConstrainedException() && isNotLoggableException(ex)) {
                throw new UniqueConstrainedException("" + ((SQLException) ex).getErrorCode(),
                        ex.getMessage());
            } else if (!isLogNoDataFoundException()
                    && ex instanceof SQLException && ((SQLException) ex).getErrorCode() == 1403) {
                throw new NoDataFoundException("" + ((SQLException) ex).getErrorCode(),
                        ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    public void store(T obj) throws ServerArchipelException {
        // Default form: unique-constraint and no-data errors are both logged.
        store(obj, true);
    }

    public void store(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        store(obj, logUniqueConstrainedException, true);
    }

    /**
     * Order: evict obj from the transaction caches so later loads reread it, then check the
     * timestamp under lock when LOCK_AND_GET_UPD_INFO is set, run the before-hook, then storeInfo
     * with both logging switches set and always reset to true, then the after-hook. A
     * RecordChangedException from the check stops the call before any hook or update.
     */
    public void store(T obj, boolean logUniqueConstrainedException, boolean logNoDataFoundException)  throws ServerArchipelException {
        try {
            if(Transaction.isCaching() && obj.isCached()) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().removeFromCaches(obj);
            }
        } catch(Exception ex){
            // An eviction failure is only logged; the store continues.
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        if(LOCK_AND_GET_UPD_INFO != null) {
            checkTimestamp(obj);
        }
        actionsBeforeStorePO(obj);
        try {
            setLogUniqueConstrainedException(logUniqueConstrainedException);
            setLogNoDataFoundException(logNoDataFoundException);
            storeInfo(obj);
        } finally {
            setLogUniqueConstrainedException(true);
            setLogNoDataFoundException(true);
        }
        actionsAfterStorePO(obj);
    }

    /**
     * The subclass binds STORE's parameters from obj with the given sysUserID and executes it;
     * storeInfo maps the SQLExceptions it throws.
     */
    public abstract void store(PreparedStatement stmt, T obj, long sysUserID) throws Exception;

    protected void actionsBeforeStorePO(T obj) throws ServerArchipelException {
    }

    protected void actionsAfterStorePO(T obj) throws ServerArchipelException {
    }

    /**
     * This method return the db table column name for one Java PO property
     * @param property
     * @return the name of the table column mapped with property
     */
    @Override
    public String getDBColumnByProperty(String property){
        // Returns null for every property unless a subclass maps it.
        return null;
    }

    protected Object lpadForCode(String fieldName, Object value){
        // Only fields named code or ending in .code are padded, on the left with '0' to
        // getCodeLength(), which is 10 unless the session sets it. Example: 42 becomes
        // "0000000042". Other fields keep their value.
        if(fieldName.endsWith(".code") || "code".equals(fieldName)){
            return (ABSStringUtils.LeftPad(value.toString(), getCodeLength(), '0'));
        } else {
            return (value);
        }
    }

    public Object getBinding(int index, SelectionCriteria sc) {
        // Turns a criterion value into the object to bind. Boolean becomes "Y" or "N", operators 3
        // to 6 pad codes, LIKE variants add % wildcards, the ignore-case ones pass the text
        // through getUpperValueSpecialCasing first, and null tests get "". Example: operator 7
        // with "ab" gives "%ab%", operator 8 gives "ab%". Operators 1 and 2 fall to default, so
        // codes are not padded for = and <>.
        Object value = sc.getValue(index);
        if( value instanceof Boolean){
            boolean bValue = (Boolean) value;
            value = (bValue?"Y":"N");
        }
        Object o;

        String fieldName = sc.getField(index);

        switch (sc.getRelOperator(index)) {
            case 3: // >
                o = lpadForCode(fieldName, value);
                break;
            case 4: // >=
                o = lpadForCode(fieldName, value);
                break;
            case 5: // <=
                o = lpadForCode(fieldName, value);
                break;
            case 6: // <
                o = lpadForCode(fieldName, value);
                break;
            case 7: // like
                o = "%" + value.toString() + "%";
                break;
            case 8: // begins with
                o = value.toString() + "%";
                break;
            case 11: // begins with, ignore case
                o = ABSStringUtils.getUpperValueSpecialCasing(value.toString()) + "%";
                break;
            case 12: // like, ignore case
                o = "%" + ABSStringUtils.getUpperValueSpecialCasing(value.toString()) + "%";
                break;
            case 13: // is null
                // Operators 13 and 14 need no value; getRelationalOperator renders them as IS NULL
                // and IS NOT NULL.
                o = "";
                break;
            case 14: // is not null
                o = "";
                break;
            case 15: // ends with
                o = "%" + value.toString();
                break;
            case 16: // ends with, ignore case
                o = "%" + ABSStringUtils.getUpperValueSpecialCasing(value.toString());
                break;
            default:
                o = value;
                break;
        }
        return o;
    }

    /**
     * Maps criterion codes to SQL: 1 to 6 are comparisons, 7, 8, 11, 12, 15 and 16 all give LIKE,
     * with getBinding's pattern making the difference, and 13 and 14 are null tests. Codes 9 and
     * 10 belong to getBooleanOperator, so here they throw like any unknown code.
     */
    public String getRelationalOperator(int index) {

        String s;

        switch (index) {

            case 1:
                s = "=";
                break;
            case 2:
                s = "<>";
                break;
            case 3:
                s = ">";
                break;
            case 4:
                s = ">=";
                break;
            case 5:
                s = "<=";
                break;
            case 6:
                s = "<";
                break;
            case 7:
                s = "LIKE";
                break;

            case 8:
                s = "LIKE";
                break;
            case 11:
                s = "LIKE";
                break;
            case 12:
                s = "LIKE";
                break;
            case 13:
                s = "IS NULL";
                break;
            case 14:
                s = "IS NOT NULL";
                break;
            case 15:
                s = "LIKE";
                break;
            case 16:
                s = "LIKE";
                break;
            default:
                throw new IllegalArgumentException("Wrong relational operator " + index);
        }
        return s;
    }

    public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
        // The value text is "?", so the clause expects a bind variable, and buildValue is false.
        return persistenceDelegateHelper.getOneWhereClause(fieldName, propertyName, relOperator, "?", false);
    }

    protected String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value) {
        // value replaces the "?" marker text in the generated clause.
        return persistenceDelegateHelper.getOneWhereClause(fieldName, propertyName, relOperator, value, false);
    }

    protected String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
        return persistenceDelegateHelper.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
    }

    /**
     * Get SQL Where Clause to select the objects meeting the selection criteria.
     * Bind Variables * The where clause will utilize bind variables
     * (it is highly recommended for a better performance)
     *
     * @param sc with the selection conditions
     * @return SQL Where Clause
     */
    public String getSQLWhere(SelectionCriteria sc) {
        // Passes this delegate to the helper along with sc. loadWhere and getSumAmount treat a
        // null result as no conditions.
        return persistenceDelegateHelper.getSQLWhere(sc, this);
    }

    /**
     * The table's rows that meet the criteria (columns by getDBColumnByProperty) in ID order (idColumn), each made by
     * newObject from its ID and loaded with loadInfo.
     */
    protected List<T> loadWhere(String table, String idColumn, SelectionCriteria sc, java.util.function.LongFunction<T> newObject)
            throws ServerArchipelException {
        // Two phases: first all matching IDs are collected in idColumn order and the statement is
        // closed, then each object is built by newObject and filled by loadInfo, one query per row
        // unless a cache answers. A null sc or a null where clause selects every row.
        String where = sc == null ? null : getSQLWhere(sc);
        List<Long> ids = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + idColumn + " from " + table + (where == null ? "" : " where " + where)
                    + " order by " + idColumn);
            if (where != null) {
                // Binding starts at parameter 1 because the where clause holds the only markers.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        List<T> result = new ArrayList<>();
        for (long id : ids) {
            T po = newObject.apply(id);
            loadInfo(po);
            result.add(po);
        }
        return result;
    }

    /**
     * Do the bind variables to the SQL where Clause.
     *
     * @param stmt the database statement
     * @param sc
     * @throws SQLException
     */
    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc)
            throws SQLException {
        // Binding starts at parameter 1.
        doBindVariables(1, stmt, sc);
    }

    /**
     * Do the bind variables to the SQL where Clause from the {@code sc}.
     *
     * @param startBindingFrom the start bind variable, starting from 1
     * @param stmt             the database statement
     * @param sc
     * @throws SQLException
     */
    public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc)
            throws SQLException {
        // A start above 1 lets callers bind their own leading parameters before the criteria
        // values.
        persistenceDelegateHelper.doBindVariables(startBindingFrom, stmt, sc);
    }

    /**
     * bind begin row and end row to the statement
     * @param stmt
     * @param sc
     * @throws SQLException
     */
    public static void doBindRowLoadVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException{
        // Binds paging limits into the last two markers: the begin row into the last and the end
        // row into the one before it. A count select (begin row 0) or a null sc binds nothing.
        // Example: with 5 markers, beginRow goes to 5 and endRow to 4, so the SQL must place the
        // end-row marker before the begin-row marker.
        if(sc == null){
            return;
        }
        if(!isCountSelect(sc)){
            int parameterCount = stmt.getParameterMetaData().getParameterCount();
            stmt.setLong(parameterCount--, sc.getBeginRow());
            stmt.setLong(parameterCount--, sc.getEndRow());
        }
    }

    /**
     * A row other than id overlaps the period when its inactive date falls inside it, its active
     * date falls inside it, or it starts before and ends after it. Equality filters from the
     * parallel field and value lists are ANDed on and bound from parameter 8. Example: a period
     * from day 1 to day 10 against a row active from day 5 to day 20 overlaps through the
     * active-date test.
     */
    public boolean checkLifeSpan(
            long id,
            Date startDate,
            Date endDate,
            List<String> additionalWhereFields,
            List<Long> additionalWhereValues) throws ServerArchipelException {
        boolean found = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select count(*) from " + TABLENAME +
                                  " where " + TABLENAME_ID +
                                  " != ? and (("
                                  + DATEINACTIVE +
                                  " >= ? and " + DATEINACTIVE + " <= ?) or ("
                                  + DATEACTIVE + " >= ? and " + DATEACTIVE + " <= ?)or ("
                                  + DATEACTIVE + " <= ? and " + DATEINACTIVE + " >= ?))";
            if (additionalWhereFields != null) {
                int nrFields = additionalWhereFields.size();
                StringBuilder sqlBuilder = new StringBuilder(sqlStatement);
                for (int i = 0; i < nrFields; i++) {
                    ABSStringUtils.concatenateStringsToStringBuilder(sqlBuilder, new String[]{" and ", additionalWhereFields.get(i).toString(), " = ? "});
                }
                sqlStatement = sqlBuilder.toString();
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setDate(2, startDate);
            stmt.setDate(3, endDate);
            stmt.setDate(4, startDate);
            stmt.setDate(5, endDate);
            stmt.setDate(6, startDate);
            stmt.setDate(7, endDate);

            if (additionalWhereValues != null) {
                int nrValues = additionalWhereValues.size();
                for (int i = 0; i < nrValues; i++) {
                    // The first seven markers are the ID and six dates, so extra value i goes to
                    // marker 8 + i.
                    stmt.setObject(7 + i + 1, additionalWhereValues.get(i));
                }
            }
            rs = stmt.executeQuery();
            // count(*) returns exactly one row, so the result of next() is not checked.
            rs.next();
            if (rs.getLong(1) > 0)
                found = true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            DbUtils.close(rs, stmt);
        }
        // found means an overlap exists; the method returns its negation, so true means the period
        // is free.
        return (!found);

    }

    /**
     * The method will return a string with {noParams} times "?" separated by ", "
     * @return
     */
    public static String getParams(int noParams){
        // Example: 3 gives "?, ?, ?" and 0 gives an empty string; a negative count makes nCopies
        // throw IllegalArgumentException.
        return String.join(", ", Collections.nCopies(noParams,"?"));
    }


    /**
     * sqlStatement binds the parent ID as parameter 1 and must return the child ID in column 2,
     * the system user ID in column 3 and the timestamp in column 4; column 1 is not read. Each
     * child is made by reflection through its no-argument constructor, filled by this delegate's
     * loadInfo, and then given the user and timestamp from the query. An empty list comes back
     * when the handler returns after a failure.
     */
    public List loadRelatedChildren(String sqlStatement,long parentID, String childrenClassName)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            Class childrenClass = Class.forName(childrenClassName);
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();

            T po;
            List allChildren = new ArrayList();
            while (rs.next()) {
                po = (T) childrenClass.getDeclaredConstructor().newInstance();
                po.setID(rs.getLong(2));
                loadInfo(po);
                // The blank flag leaves the child untouched by updateRelatedChildren until it is
                // flagged 'I' or 'D'.
                if (po instanceof IPOChild)
                    ((IPOChild) po).setDbFlag(' ');
                po.setSystemUserID(rs.getLong(3));
                po.setTimestamp(rs.getTimestamp(4));
                allChildren.add(po);
            }
            return allChildren;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return new ArrayList();
    }

    /**
     * Stores list of related children PO.
     * Children flagged 'I' are inserted, children flagged 'D' are removed.
     */
    public void updateRelatedChildren(String CREATE, String REMOVE, long parentID, List objectList)
            throws ServerArchipelException {
        // The CREATE and REMOVE parameters hide the fields of the same names. A null or empty list
        // returns before any statement is prepared.
        if (objectList == null || objectList.isEmpty()) {
            return;
        }
        //sort the list
        Collections.sort(objectList, new PDPOChild.ChildComparator());

        // CREATE binds parent ID, child ID, current user ID and time; REMOVE binds parent ID and
        // child ID. Flags other than 'I' and 'D' are skipped, and every element must be both
        // IPOChild and PersistentObject.
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        Iterator it;
        IPOChild poChild = null;
        try {

            stmtCreate = con.prepareStatement(CREATE);
            stmtRemove = con.prepareStatement(REMOVE);
            for (it = objectList.iterator(); it.hasNext(); ) {

                poChild = (IPOChild) it.next();
                PersistentObject po;
                po = (PersistentObject) poChild;

                switch (poChild.getDbFlag()) {
                    case 'I':
                        int i = 1;
                        stmtCreate.setLong(i++, parentID);
                        stmtCreate.setLong(i++, po.getID());
                        stmtCreate.setLong(i++, sysUserID);
                        // The time comes from the application server's clock in its default zone,
                        // not from the database.
                        stmtCreate.setTimestamp(i++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
                        stmtCreate.executeUpdate();
                        break;
                    case 'D':
                        i = 1;
                        stmtRemove.setLong(i++, parentID);
                        stmtRemove.setLong(i++, po.getID());
                        stmtRemove.executeUpdate();
                        break;
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmtCreate, stmtRemove);
        }
    }

    public double getSumAmount(String amountColumn,
                               String tableName, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // "WHERE 0 = 0" lets the criteria clause be appended with AND whether or not one
            // exists.
            String sqlStatement = " SELECT SUM ( " + amountColumn + " ) " + "FROM " + tableName + " WHERE 0 = 0 ";

            // A null result adds no condition and skips binding.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            double result = 0;
            if (rs.next()) {
                // SUM over no rows gives SQL NULL, which getDouble reads as 0, so an empty
                // selection returns 0; a failure also returns 0 when the handler returns.
                result = rs.getDouble(1);
            } else {
                return 0;
            }
            return result;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * There is no conn object passed so take care when cascading processing!
     * Shall be used for a faster status change.
     *
     * @param tableName
     * @param id
     * @param newStatusID
     * @throws ServerArchipelException
     */
    public void updateStatus(String tableName, long id, long newStatusID) throws ServerArchipelException{
        // Updates STATUS_ID of the row whose key column is tableName + "_ID" and stamps the
        // current user and time; no timestamp check or cache eviction takes place.
        updateColumn(tableName, "STATUS_ID", id, newStatusID);
    }


    public void updateColumn(String tableName, String columnName, long id, Object value)
            throws ServerArchipelException {
        // Null is refused here because the sqlType passed on is used by the full form only for
        // null values, so it never takes effect on this path.
        if (value == null)
            throw new IllegalArgumentException("Value is null, please use method with sqlType ");
        updateColumn(tableName, columnName, id, value, 1);
    }

    public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType)
            throws ServerArchipelException {
        // The where column is tableName + "_ID", e.g. ORDERS gives ORDERS_ID, with the id boxed as
        // Long.
        updateColumn(tableName, tableName + "_ID" , Long.valueOf(id), columnName, value, sqlType);
    }

    public void updateColumn(String tableName, String columnWhere,
                             Object valueWhere, String columnToUpdate,
                             Object value, int sqlType)
            throws ServerArchipelException {


        // Sets columnToUpdate, SYSTEMUSER_ID and TIMESTAMP on every row whose columnWhere equals
        // valueWhere, or is null when valueWhere is null, in which case there is no fourth marker.
        // The Java type of value picks the setter, and unsupported types throw
        // IllegalArgumentException, which the catch passes to ExceptionHandlerServer. No matching
        // row is not treated as an error.
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE " + tableName + " SET " + columnToUpdate + " = ?, " +
                                  "SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE " + columnWhere;
            if (valueWhere == null)
                sqlStatement = sqlStatement + " is null ";
            else
                sqlStatement = sqlStatement + " = ? ";
            stmt = con.prepareStatement(sqlStatement);
            if (value == null) {
                // The sqlType parameter matters only here, for binding a null value.
                stmt.setNull(1, sqlType);
            } else if (value instanceof java.lang.Long) {
                stmt.setLong(1, ((Long) value).longValue());
            } else if (value instanceof java.lang.Integer) {
                stmt.setInt(1, ((Integer) value).intValue());
            } else if (value instanceof java.lang.String) {
                stmt.setString(1, (String) value);
            } else if (value instanceof java.lang.Double) {
                stmt.setDouble(1, ((Double) value).doubleValue());
            } else if (value instanceof java.sql.Date) {
                stmt.setDate(1, (java.sql.Date) value);
            } else if (value instanceof java.sql.Timestamp) {
                stmt.setTimestamp(1, (java.sql.Timestamp) value);
            } else if (value instanceof java.lang.Boolean) {
                // Booleans are stored as "Y"/"N", the same encoding getBinding uses for criteria.
                stmt.setString(1, ((java.lang.Boolean) value).booleanValue() ? "Y" : "N");
            } else if (value instanceof java.sql.Time) {
                stmt.setTime(1, (java.sql.Time) value);
            }else if (value instanceof java.lang.Short) {
                stmt.setShort(1, (Short) value);
            }else {
                throw new IllegalArgumentException("Wrong value class: " + value + " for column " + columnToUpdate);
            }
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            if (valueWhere != null) {
                if (valueWhere instanceof java.lang.Long) {
                    stmt.setLong(4, ((Long) valueWhere).longValue());
                } else if (valueWhere instanceof java.lang.Integer) {
                    stmt.setInt(4, ((Integer) valueWhere).intValue());
                } else if (valueWhere instanceof java.lang.String) {
                    stmt.setString(4, (String) valueWhere);
                } else if (valueWhere instanceof java.lang.Double) {
                    stmt.setDouble(4, ((Double) valueWhere).doubleValue());
                } else if (valueWhere instanceof java.sql.Date) {
                    stmt.setDate(4, (java.sql.Date) valueWhere);
                } else if (valueWhere instanceof java.sql.Timestamp) {
                    stmt.setTimestamp(4, (java.sql.Timestamp) valueWhere);
                } else
                    throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnWhere);
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }


    protected String getEquivalentINStatement(String idColumn, List possibleValues, boolean useBindVariable, boolean in) {
        // Builds "col IN (a , b ) " or NOT IN; a null or empty list returns null. With binding
        // each value becomes ?, otherwise its text is written into the SQL: strings as given with
        // no quotes added, numbers and characters via String.valueOf, PersistentObjects by ID.
        // Example: "ID", [3, 7], no binding, in true gives "ID IN (3 , 7) ".
        String sqlOR = "(";
        if (possibleValues == null || possibleValues.isEmpty())
            return null;
        boolean firstTime = true;
        StringBuilder result = new StringBuilder(sqlOR);
        for (int i = 0; i < possibleValues.size(); i++) {

            if (firstTime) {
                firstTime = false;
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" , "});
            }
            if (useBindVariable) {
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{"?"});
            } else {
                Object possibleValue = possibleValues.get(i);
                if (possibleValue instanceof String) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{(String) possibleValue});
                } else if (possibleValue instanceof Long) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Integer) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Character) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Double) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof PersistentObject) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(((PersistentObject) possibleValue).getID())});
                }
            }
        }
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{") "});
        sqlOR = result.toString();
        return idColumn + (in ? " IN " : " NOT IN ") + sqlOR;
    }

    /**
     * return col in (x1,x2,x3..xn)
     *
     * @param idColumn
     * @param possibleValues
     * @return
     */
    public String getEquivalentINStatement(String idColumn, List possibleValues, boolean useBindVariable) {
        // Default form produces IN, not NOT IN.
        return getEquivalentINStatement(idColumn, possibleValues, useBindVariable, true);
    }

    protected String getSmallSql(String idColumn, Object possibleValue, boolean useBindVariable) {
        // Builds "(col - value)" for one value, or "(col - ? )" with binding, using the same type
        // handling as getEquivalentINStatement. Example: "ID" with 5L gives "(ID - 5)".
        String sqlOR = "(" + idColumn + " - ";
        if (useBindVariable) {
            sqlOR += "? ";
        } else if (possibleValue instanceof String) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Long) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Integer) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Character) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Double) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof PersistentObject) {
            sqlOR += ((PersistentObject) possibleValue).getID();
        }
        sqlOR += ")";
        return sqlOR;
    }

    /**
     * Checks in memory whether a value read from the database satisfies the
     * relational operator against the wanted value.
     */
    protected boolean realValueMatchWantedValue(int relOperator, Object wantedValue, long dbObj) {
        // Boxing the long sends the value to the Long branch of the object form.
        return realValueMatchWantedValue(relOperator, wantedValue, Long.valueOf(dbObj));
    }

    protected boolean realValueMatchWantedValue(int relOperator, Object wantedValue, Object dbObj) {

        // Operators 13 and 14 test dbObj for null; for every other operator a null dbObj never
        // matches.
        if (relOperator == 13)
            return (dbObj == null);
        if (relOperator == 14)
            return (dbObj != null);
        if (dbObj == null)
            return false;
        // Each branch is an AND of implications, so only the term for the given operator can fail.
        // An operator outside 1 to 6, such as a LIKE code, makes every term true and matches.
        // Strings and other objects check only 1 and 2. Example: operator 4, wanted 10, dbObj 12L
        // gives true.
        if (dbObj instanceof java.sql.Date) {

            // For a date in the database, wantedValue must also be a java.sql.Date; otherwise the
            // cast throws ClassCastException.
            Date wantedDate = (Date) wantedValue;
            Date dbDate = (Date) dbObj;

            return ((relOperator != 1 || dbDate.equals(wantedDate)) &&
                    (relOperator != 2 || !dbDate.equals(wantedDate)) &&
                    (relOperator != 3 || dbDate.after(wantedDate)) &&
                    (relOperator != 4 || !dbDate.before(wantedDate)) &&
                    (relOperator != 6 || dbDate.before(wantedDate)) &&
                    (relOperator != 5 || !dbDate.after(wantedDate)));
        } else if ((dbObj instanceof Integer) || (dbObj instanceof Long)) {

            // wantedValue must be a Long or an Integer here; any other type throws
            // ClassCastException.
            long wantedLong = ((wantedValue instanceof Long) ?
                               ((Long) wantedValue).longValue() : ((Integer) wantedValue).longValue());
            long dbLong = ((dbObj instanceof Long) ?
                           ((Long) dbObj).longValue() : ((Integer) dbObj).longValue());

            return ((relOperator != 1 || dbLong == wantedLong) &&
                    (relOperator != 2 || dbLong != wantedLong) &&
                    (relOperator != 3 || dbLong > wantedLong) &&
                    (relOperator != 4 || dbLong >= wantedLong) &&
                    (relOperator != 6 || dbLong < wantedLong) &&
                    (relOperator != 5 || dbLong <= wantedLong));
        } else if (dbObj instanceof Double) {

            double wantedDouble = ((Double) wantedValue).doubleValue();
            double dbDouble = ((Double) dbObj).doubleValue();

            return ((relOperator != 1 || dbDouble == wantedDouble) &&
                    (relOperator != 2 || dbDouble != wantedDouble) &&
                    (relOperator != 3 || dbDouble > wantedDouble) &&
                    (relOperator != 4 || dbDouble >= wantedDouble) &&
                    (relOperator != 6 || dbDouble < wantedDouble) &&
                    (relOperator != 5 || dbDouble <= wantedDouble));
        } else if (dbObj instanceof String) {

            // Boolean wanted values become "Y"/"N", the same encoding used when booleans are
            // written.
            String wantedString = (wantedValue instanceof Boolean ?
                                   (((Boolean) wantedValue).booleanValue() ? "Y" : "N") : (String) wantedValue);

            String dbString = (String) dbObj;

            return ((relOperator != 1 || dbString.equals(wantedString)) &&
                    (relOperator != 2 || !dbString.equals(wantedString)));

        } else {

            return ((relOperator != 1 || dbObj.equals(wantedValue)) &&
                    (relOperator != 2 || !dbObj.equals(wantedValue)));
        }
    }


    public long getUnique(T po) throws ServerArchipelException {
        // The base has no uniqueness lookup and returns -1 for every object.
        return -1;
    }

    /**
     * This method returns the last number of a sequence, as found in user_sequences.
     *
     * @param seqName the name of the sequence
     * @return the sequence last number, or an empty string if the sequence does not exist
     * @throws SQLException
     */
    public String getSequenceNextNumber(String seqName)
            throws SQLException {

        // Reads LAST_NUMBER from Oracle's user_sequences view, which lists sequences of the
        // current schema, as text; a missing sequence gives an empty string. The name is compared
        // exactly as given, and the query does not advance the sequence.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Connection conn = Transaction.getConnection();

        String sqlStatement = "";

        sqlStatement = "select to_char(last_number)" +
                       "from user_sequences " +
                       "where sequence_name = ? ";

        try {
            stmt = conn.prepareStatement(sqlStatement);

            stmt.setString(1, seqName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return "";
            }
        } finally {
            DbUtils.close(rs, stmt);
        }

    }


    protected static String getCFsDescription(String columnIDName, String columnIDNameDesc, String tableNameDesc, long languageID) {
        // Builds a LEFT OUTER JOIN to a description table limited to one language. A languageID of
        // -1 or less leaves a ? marker to bind, otherwise the number is written into the SQL.
        String bind = "? ";
        if (languageID > -1)
            bind = String.valueOf(languageID);
        return " LEFT OUTER JOIN " + tableNameDesc + " ON (" + columnIDName + " = " + columnIDNameDesc + " AND "
               + tableNameDesc + ".LANGUAGE_ID = " + bind + " ) ";
    }


    public static String getCFsDescription(String columnIDName, String tableName, long languageID) {
        // The description table is tableName + "_DESC" and its key is tableName + "_ID". Example:
        // ("O.STATUS_ID", "STATUS", -1) joins STATUS_DESC on O.STATUS_ID = STATUS_DESC.STATUS_ID
        // with LANGUAGE_ID = ?.
        return getCFsDescription(columnIDName, (tableName + "_DESC." + tableName + "_ID"), (tableName + "_DESC"), languageID);
    }

    public static String getCFsDescription(String columnIDName, String tableName) {
        // Always leaves the language as a ? marker for the caller to bind.
        return getCFsDescription(columnIDName, (tableName + "_DESC." + tableName + "_ID"), (tableName + "_DESC"), -1);
    }

    public static String getCFsDescriptionSubSelect(String columnIDName, String tableName) {
        // Scalar subquery returning DESCRIPTION for one language bound by a ? marker; it must
        // match at most one row.
        return "(select DESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName + " and LANGUAGE_ID = ?)";
    }
    public static String getCFsDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
        // DIALOGS is special-cased: its description rows are keyed by DIALOG_ID and by the license
        // language whose CODE equals the language's CODE. languageID is written into the SQL as
        // text in both branches.
        if("DIALOGS".equals(tableName)){
            return "(select DESCRIPTION\n" +
                   "  from DIALOGS_DESC\n" +
                   " where DIALOGS_DESC.DIALOG_ID = " +
                   columnIDName +
                   "\n" +
                   "   and LICENSE_LANGUAGE_ID =\n" +
                   "       (select LL.LICENSE_LANGUAGE_ID\n" +
                   "          from LICENSE_LANGUAGES LL\n" +
                   "          join LANGUAGES L\n" +
                   "            on LL.CODE = L.CODE\n" +
                   "         where L.LANGUAGE_ID = " +
                   languageID +
                   "))";
        } else {
            return "(select DESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName + " and LANGUAGE_ID = " +languageID+")";
        }
    }

    public static String getCFsLongDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
        // Same lookup as getCFsDescriptionSubSelect for the LONGDESCRIPTION column, with the
        // language written into the SQL.
        return "(select "+tableName+"_DESC.LONGDESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName + " and LANGUAGE_ID = " +languageID+")";
    }

    public static String getCFsLongDescriptionSubSelect(String columnIDName, String tableName) {
        // LONGDESCRIPTION variant with the language left as a ? marker.
        return "(select "+tableName+"_DESC.LONGDESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName + " and LANGUAGE_ID = ?)";
    }


    public static String getCFsDescriptionSubSelectForWeb(String columnIDName, String tableName) {
        // Holds two description subselects, each with its own ? marker, so the caller binds two
        // language values in order; COALESCE returns the first non-null description.
        return " COALESCE(" + getCFsDescriptionSubSelect(columnIDName, tableName) + ", "+getCFsDescriptionSubSelect(columnIDName, tableName)+")";
    }

    public static String getCFsLongDescriptionSubSelectForWeb(String columnIDName, String tableName) {
        // Same two-marker COALESCE over the LONGDESCRIPTION subselects.
        return " COALESCE(" + getCFsLongDescriptionSubSelect(columnIDName, tableName) + ", "+getCFsLongDescriptionSubSelect(columnIDName, tableName)+")";
    }

    /**
     * Reads SYSTEMUSER_ID and TIMESTAMP without locking from the row whose tableName + "_ID"
     * equals id. A missing row makes the column reads throw, which the catch hands to the handler;
     * null is returned if the handler does not throw.
     */
    public static POUpdateInfo getPOUpdateInfo(String tableName, long id)
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + tableName
                                         + " where " + tableName + "_ID = ? ");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            rs.next();
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Same read with an explicit key column, for tables whose key is not tableName + "_ID".
     */
    public static POUpdateInfo getPOUpdateInfo(String tableName, String primaryKey, long id)
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + tableName
                                         + " where " + primaryKey + " = ? ");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            rs.next();
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public POUpdateInfo getPOUpdateInfo(long id)
            throws ServerArchipelException {
        // A null or blank TABLENAME is refused with IllegalArgumentException before any database
        // access.
        if (TABLENAME == null || "".equalsIgnoreCase(TABLENAME.trim())) {
            throw new IllegalArgumentException("TABLENAME was not set in " + getClass().getName());
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        POUpdateInfo po = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + TABLENAME
                                         + " where " + TABLENAME + "_ID = ? ");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            rs.next();
            po = new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
            po = null;
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    /**
     * Deletes rows matching all column/value pairs; columnsWhere and valuesWhere are parallel
     * lists read by position. Only Long, Integer, String and Double values can be bound. Example:
     * columns [A, B, C] with values [5, null, "x"] give "A = ? AND B is null AND C = ?", with 5
     * bound at marker 1 and "x" at marker 2.
     */
    public void removeRecords(String tableName, ArrayList columnsWhere,
                              ArrayList valuesWhere)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();

            String sqlStatement = "DELETE " + tableName + " WHERE ";

            StringBuilder result = new StringBuilder(sqlStatement);
            for (int i = 0; i < columnsWhere.size(); i++) {
                if (i > 0)
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {" AND "});
                Object valueWhere = valuesWhere.get(i);
                // Null values become "is null" and bind nothing. Parameter numbers count only
                // the non-null values, in list order.
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {(String) columnsWhere.get(i), (valueWhere == null ? " is null " : " = ? ")});
            }
            sqlStatement = result.toString();

            stmt = con.prepareStatement(sqlStatement);
            // bindIndex advances only for non-null values, matching the markers written in the
            // first loop.
            int bindIndex = 0;
            for (int i = 0; i < columnsWhere.size(); i++) {
                Object valueWhere = valuesWhere.get(i);
                if (valueWhere != null) {
                    bindIndex++;
                    if (valueWhere instanceof java.lang.Long) {
                        stmt.setLong(bindIndex, ((Long) valueWhere).longValue());
                    } else if (valueWhere instanceof java.lang.Integer) {
                        stmt.setInt(bindIndex, ((Integer) valueWhere).intValue());
                    } else if (valueWhere instanceof java.lang.String) {
                        stmt.setString(bindIndex, (String) valueWhere);
                    } else if (valueWhere instanceof java.lang.Double) {
                        stmt.setDouble(bindIndex, ((Double) valueWhere).doubleValue());
                    } else {
                        DbUtils.close(stmt);
                        throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnsWhere.get(i));
                    }
                }
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Single-condition form; a null valueWhere deletes the rows where the column is null.
     */
    public void removeRecords(String tableName, String columnWhere,
                              Object valueWhere)
            throws ServerArchipelException {
        ArrayList<String> columnsWhere = new ArrayList<>();
        ArrayList<Object> valuesWhere = new ArrayList<>();
        columnsWhere.add(columnWhere);
        valuesWhere.add(valueWhere);
        removeRecords(tableName, columnsWhere, valuesWhere);
    }

    /**
     * Returns the SQL function used to measure string length in characters
     * (length, rather than lengthb which counts bytes).
     *
     * @return
     */
    public static String getSQLLenghtFunction(){
            // Returned as a function name for callers to place in SQL text.
            return "length";
    }


    /**
     * True when user_sequences holds a row with exactly that name; the name is bound, not written
     * into the SQL. False is also returned when the query fails and the handler returns.
     */
    public boolean existsSequence(String seqName)
            throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";

        sqlStatement = "select * "
                       + "from user_sequences "
                       + "where sequence_name = ? ";

        try {
            stmt = conn.prepareStatement(sqlStatement);

            stmt.setString(1, seqName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    protected String getMsgShouldBe(int relOp) {
        // Localized text for the comparison codes 1 to 6, the same codes as getRelationalOperator;
        // any other code gives "?".
        String string = "?";
        switch (relOp){
            case 1:
                string = getResourceBundle().getString("msgEqual");
                break;
            case 2:
                string = getResourceBundle().getString("msgNotEqual");
                break;
            case 3:
                string = getResourceBundle().getString("msgGreaterThan");
                break;
            case 4:
                string = getResourceBundle().getString("msgGreaterOrEqualThan");
                break;
            case 5:
                string = getResourceBundle().getString("msgLessOrEqualThan");
                break;
            case 6:
                string = getResourceBundle().getString("msgLessThan");
                break;
            default:
                break;
        }
        return string;
    }

    public Object selectOneColumnGeneric(String sqlStatement)
            throws ServerArchipelException {
        // Uses the transaction connection and no criteria, so sqlStatement runs unchanged.
        Connection conn = Transaction.getConnection();
        return selectOneColumnGeneric(conn, sqlStatement, null);
    }

    public Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc)
            throws ServerArchipelException {
        // Uses the transaction connection; the criteria clause is appended and bound.
        Connection conn = Transaction.getConnection();
        return selectOneColumnGeneric(conn, sqlStatement, sc);
    }

    public Object selectOneColumnGeneric(Connection conn, String sqlStatement)
            throws ServerArchipelException {
        return selectOneColumnGeneric(conn, sqlStatement, null);
    }

    /**
     * This db function is using SelectionCriteria to build the output sql
     * statement(where)
     * The sqlStatement param is the start clause:
     * example: sqlStatement = select distinct SHIP.NAME from SHIP
     *
     * @param conn
     * @param sqlStatement
     * @param sc
     * @return the first column of the first row found
     * @throws ServerArchipelException
     */
    public Object selectOneColumnGeneric(Connection conn, String sqlStatement, SelectionCriteria sc)
            throws ServerArchipelException {
        // The criteria clause starts with the first condition's boolean operator, e.g. "  AND
        // ...", and is appended straight after sqlStatement. Column 1 of the first row is
        // returned; with no row, or after an error passed to handleWithLogOnly, ret stays null.
        Object ret = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlWhere = "";
        try {
            if (sc != null) {
                sqlWhere = getSQLWhereForOneColumnGeneric(sc);
                sqlStatement = sqlStatement + sqlWhere + " ";
            }
            stmt = conn.prepareStatement(sqlStatement);
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the first row is read; the loop stops at once.
                ret = rs.getObject(1);
                break;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    public String getSQLWhereForOneColumnGeneric(SelectionCriteria sc) {
        // Joins one clause per condition, each preceded by its boolean operator (9 AND, 10 OR),
        // with an empty field-name prefix and ? markers; a null sc or zero conditions return null.
        // Example: conditions (9, name, 1) and (10, code, 3) give "  AND " plus the name clause,
        // then " OR " plus the code clause.
        if (sc == null) {
            return null;
        }
        int noOfConditions = sc.getNoConditions();
        if (noOfConditions == 0) {
            return null;
        }
        String sqlWhere = "  " + getBooleanOperator(sc.getBoolOperator(0)) + " "
                          + getOneWhereClause("", sc.getField(0), sc.getRelOperator(0));

        for (int i = 1; i < noOfConditions; i++) {
            sqlWhere = sqlWhere.concat(" " + getBooleanOperator(sc.getBoolOperator(i)) +
                                       " " + getOneWhereClause("", sc.getField(i), sc.getRelOperator(i)));
        }

        return sqlWhere;
    }

    public ResultSet reload(PreparedStatement stmt, T obj)
            throws Exception {
        ResultSet rs = null;
        // Retries the query up to two times, pausing 500 ms and logging before each attempt, and
        // returns the result set already moved onto its first row, so the caller reads it without
        // calling next() again. An ID of 0 or less fails at once. Both failures surface as
        // SQLException code 1403, the no-data code loadInfo maps.
        if (obj.getID() > 0) {
            boolean statusLoad = false;
            for (int i = 0; !statusLoad && i < 2; i++) {
                Timestamp currentTimestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
                ExceptionHandlerServer.addToLog("Time : " + currentTimestamp + " SQL : " + LOAD + " for id =  "
                                                + obj.getID() + " FAILED!!");
                try {
                    // An interrupt cuts the pause short; the interrupt flag is restored and the
                    // retry still runs.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                rs = stmt.executeQuery();
                if (rs.next()) {
                    statusLoad = true;
                    ExceptionHandlerServer.addToLog("Time : " + currentTimestamp + " id : " + obj.getID()
                                                    + " loaded OK after reload nr : " + i);
                }
            }
            if (statusLoad) {
                return rs;
            } else {
                throw new java.sql.SQLException("", "", 1403);
            }
        } else {
            ExceptionHandlerServer.addToLog(LOAD + " for id =  " + obj.getID() + " not found!!");
            throw new java.sql.SQLException("", "", 1403);
        }
    }

    /**
     * @param visibleColumns param as a string discerning all columns on query separate by ','
     * @param col            the number of column to be inspected
     * @return true if is visible
     */
    public boolean isVisibleCol(String visibleColumns, int col) {
        // visibleColumns must be framed by commas: ",2,5," finds column 5 through ",5,". A string
        // of just "," counts every column as visible.
        String framedCol = "," + col + ",";
        return ((",".equals(visibleColumns) || visibleColumns.indexOf(framedCol) >= 0));
    }

    public static StringBuilder saveReader(java.io.Reader body) {
        // Reads every line and ends each with "\n", so line endings become "\n" and a body without
        // a final newline gains one; null gives null. A non-null reader is closed with close
        // errors ignored, and after a read error, which goes to handleWithLogOnly, the text read
        // so far is returned.
        if(body == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader b = new BufferedReader(body);
            String line;
            while ((line = b.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"");
        } finally {
            try {
                body.close();
            } catch (Exception x) { }
        }
        return sb;
    }

    public static String getStrFromReader(java.io.Reader body) {
        // Null in gives null out; otherwise the text that saveReader read.
        if(body == null){
            return null;
        }
        StringBuilder result = saveReader(body);

        if(result==null){
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * This method will execute the following:
     * columnToUpdate = columnToUpdate + value
     *
     * @param tableName
     * @param columnWhere
     * @param valueWhere
     * @param columnToUpdate
     * @param value
     * @throws ServerArchipelException
     */
    public void updateByAddingToColumn(String tableName, String columnWhere,
                                       Object valueWhere, String columnToUpdate,
                                       Object value)
            throws ServerArchipelException {
        // Adds value to the column through NVL(column, 0), so a null column counts as 0. Example:
        // a column holding 7 plus value 3 becomes 10; a null column plus 3 becomes 3. The update
        // also stamps SYSTEMUSER_ID and TIMESTAMP.
        if (value == null)
            throw new IllegalArgumentException("Value is null, please use method with sqlType ");
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE " + tableName + " SET " + columnToUpdate + " = ? + NVL(" + columnToUpdate + ",0), " +
                                  "SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE " + columnWhere + " = ? ";
            stmt = con.prepareStatement(sqlStatement);
            if (value instanceof java.lang.Long) {
                stmt.setLong(1, ((Long) value).longValue());
            } else if (value instanceof java.lang.Integer) {
                stmt.setInt(1, ((Integer) value).intValue());
            } else if (value instanceof java.lang.String) {
                stmt.setString(1, (String) value);
            } else if (value instanceof java.lang.Double) {
                stmt.setDouble(1, ((Double) value).doubleValue());
            } else if (value instanceof java.sql.Date) {
                stmt.setDate(1, (java.sql.Date) value);
            } else if (value instanceof java.sql.Timestamp) {
                stmt.setTimestamp(1, (java.sql.Timestamp) value);
            } else
                throw new IllegalArgumentException("Wrong value class: " + value + " for column " + columnToUpdate);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            if (valueWhere != null) {
                if (valueWhere instanceof java.lang.Long) {
                    stmt.setLong(4, ((Long) valueWhere).longValue());
                } else if (valueWhere instanceof java.lang.Integer) {
                    stmt.setInt(4, ((Integer) valueWhere).intValue());
                } else if (valueWhere instanceof java.lang.String) {
                    stmt.setString(4, (String) valueWhere);
                } else if (valueWhere instanceof java.lang.Double) {
                    stmt.setDouble(4, ((Double) valueWhere).doubleValue());
                } else if (valueWhere instanceof java.sql.Date) {
                    stmt.setDate(4, (java.sql.Date) valueWhere);
                } else if (valueWhere instanceof java.sql.Timestamp) {
                    stmt.setTimestamp(4, (java.sql.Timestamp) valueWhere);
                } else
                    throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnWhere);
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    protected boolean[] getOrdereredColumns(SelectionCriteria sc, int maxCol) {
        // Group members are removed from the ordered list with offset 1 unless the two lists are
        // equal. Each ordered index is then flagged by its absolute value, so a negative entry
        // marks the same column as its positive. The array has maxCol + 1 slots, so index maxCol
        // is allowed. Example: ordered [2, -4] sets result[2] and result[4].
        ArrayList visibleColumns = sc.getVisibleColumns();
        ArrayList<Integer> orderedColumns = sc.getOrderedColumns();
        removeDuplicateColumns(visibleColumns, orderedColumns);
        boolean[] result = new boolean[maxCol + 1];

        for (Iterator<Integer> it = orderedColumns.iterator(); it.hasNext(); ) {
            int idx = it.next();
            result[Math.abs(idx)] = true;
        }
        return result;
    }

    protected ABSResourceBundle getResourceBundle() {
        // Default bundle for this class's messages.
        return getResourceBundle(BUNDLE_NAME);
    }

    protected ABSResourceBundle getResourceBundle(String bundleName) {
        // Uses the session's locale, or the JVM default when no session is current.
        return ABSResourceBundle.getBundle(bundleName, (getSession() == null ? Locale.getDefault() : getSession().getLocale()));
    }

    protected Session getSession() {
        return (ServerSessionMgr.getCurrentSession());
    }

    protected long getSysUserID() {
        // Needs a current session; every create, store and update that stamps a user goes through
        // this.
        return (getSession().getSysUserProfile().getID());
    }

    protected void setSessionVariable(String key, Object value){
        // Session variables are scoped by the delegate's runtime class, so two delegate subclasses
        // keep separate values under the same key.
        SessionCache.setSessionVariable(getClass(), key, value);
    }

    protected <U> U getSessionVariable(String key){
        return SessionCache.<U>getSessionVariable(getClass(), key);
    }

    protected <U> U getSessionVariable(String key, U defaultValue){
        return SessionCache.<U>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Byte getSessionVariableByteType(String key, Byte defaultValue){
        return SessionCache.<Byte>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Short getSessionVariableShortType(String key, Short defaultValue){
        return SessionCache.<Short>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Integer getSessionVariableIntegerType(String key, Integer defaultValue){
        return SessionCache.<Integer>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Long getSessionVariableLongType(String key, Long defaultValue){
        return SessionCache.<Long>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Float getSessionVariableFloatType(String key, Float defaultValue){
        return SessionCache.<Float>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Double getSessionVariableDoubleType(String key, Double defaultValue){
        return SessionCache.<Double>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Character getSessionVariableCharacterType(String key, Character defaultValue){
        return SessionCache.<Character>getSessionVariable(getClass(), key, defaultValue);
    }

    protected Boolean getSessionVariableBooleanType(String key, Boolean defaultValue){
        return SessionCache.<Boolean>getSessionVariable(getClass(), key, defaultValue);
    }

    public void removeSessionVariable(String key){
        SessionCache.removeSessionVariable(getClass(), key);
    }

    protected boolean isLogUniqueConstrainedException(){
        // Reads true when unset; create and store set it for one call and reset it to true in
        // finally.
        return getSessionVariableBooleanType("logUniqueConstrainedException", true);
    }
    protected void setLogUniqueConstrainedException(boolean logUniqueConstrainedException){
        setSessionVariable("logUniqueConstrainedException", logUniqueConstrainedException);
    }

    protected void setCodeLength(int codeLength){
        // Read by getCodeLength, which sets the padding width in lpadForCode.
        setSessionVariable("codeLength", codeLength);
    }

    protected int getCodeLength(){
        // 10 when never set for this session and delegate class.
        return getSessionVariableIntegerType("codeLength",10);
    }


    protected boolean isLogNoDataFoundException(){
        // Reads true when unset; store sets it for one call and resets it to true in finally.
        return getSessionVariableBooleanType("logNoDataFoundException", true);
    }
    protected void setLogNoDataFoundException(boolean logNoDataFoundException){
        setSessionVariable("logNoDataFoundException", logNoDataFoundException);
    }

    /**
     * A session value set through setDuplicateColumnsByRowNumOverride takes priority over the
     * field; every reader in this class goes through this method.
     */
    @Override
    public int[][] getDuplicateColumnsByRowNumOverride(){
        int[][] overrideValue = getSessionVariable("duplicateColumnsByRowNum", null);
        if(overrideValue != null){
            return overrideValue;
        } else {
            return duplicateColumnsByRowNum;
        }
    }
    protected void setDuplicateColumnsByRowNumOverride(int[][] overrideValue){
        // Replaces the grouping for this session and delegate class until the session variable is
        // removed.
        setSessionVariable("duplicateColumnsByRowNum", overrideValue);
    }

    /**
     * A session value takes priority over additionalColumnsByRowNum, the same way as the
     * duplicate-column override.
     */
    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride(){
        Object[][] overrideValue = getSessionVariable("additionalColumnsByRowNum", null);
        if(overrideValue != null){
            return overrideValue;
        } else {
            return additionalColumnsByRowNum;
        }

    }

    protected String getBooleanOperator(int index) {
        String s;

        // Criterion codes 9 and 10 map to AND and OR; any other code throws
        // IllegalArgumentException.
        switch (index) {

            case 9:
                s = "AND";
                break;

            case 10:
                s = "OR";
                break;

            default:
                throw new IllegalArgumentException("Wrong boolean operator " + index);
        }
        return s;
    }

    public Flag getAutoFlag(int type){
        Flag flag = null;
        // Any failure, including an unassigned appServerCache, is passed to handleWithLogOnly and
        // null is returned.
        try {
            flag = appServerCache.getAutoFlag(type);
        } catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e,"");
        }
        return flag;
    }


    /**
     *
     * @param entity
     * @return list of columns that have the same name in both the entity table and its contract entity
     * @throws ServerArchipelException
     */
    protected List<String> getSymmetricContractColumns(ContractCompliancyHelper.Entity entity)
            throws ServerArchipelException {
        // Reads the column names of the entity table (entity.name()) and of its contract entity,
        // each filtered by ContractCompliancyHelper, and keeps the entity's columns that also
        // appear in the contract list, in the entity's column order. Names are matched as exact
        // strings.
        return getTableColumns(entity.name())
                .stream()
                .filter(getTableColumns(entity.getContractEntity())::contains)
                .collect(Collectors.toList());
    }

    /**
     *
     * @param columnList list of columns to be selected
     * @param fromSqlStatement the rest of the statement after the selected columns, with one bind variable for whereId
     * @param whereId id (PO_ID/Contract_ID) to filter the records by
     * @return Map of Column-Values list from DB
     * @throws ServerArchipelException
     */
    protected Map<String, List> mapColumnToValueList(List<String> columnList, String fromSqlStatement, long whereId)
            throws ServerArchipelException {

        // The select list "c1, c2, " is passed through
        // ContractCompliancyHelper.removeLastCharSqlStatement before fromSqlStatement is appended,
        // and whereId is bound as parameter 1. Values are collected row by row, so index i of
        // every list belongs to row i, and each passes through castColumnValue. Columns are read
        // by name, so every listed name must appear in the result.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        Map<String, List> columnValuesMap = new HashMap<>();
        sqlStatement = "select ";

        for (String columnName: columnList) {
            columnValuesMap.put(columnName, new ArrayList());
            sqlStatement = sqlStatement + columnName + ", ";
        }
        sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
        sqlStatement = sqlStatement + fromSqlStatement;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, whereId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                for (String columnName: columnList) {
                    columnValuesMap.get(columnName)
                            .add(ContractCompliancyHelper.castColumnValue(columnName,
                    rs.getObject(columnName)));
                }
            }
        }  catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return columnValuesMap;
    }

    /**
     *
     * @param entityName table name/contract view name for which the data is needed
     * @return the view/table columns that are not filtered out by ContractCompliancyHelper
     */
    private List<String> getTableColumns(String entityName) throws ServerArchipelException {

        // "where 0=1" returns no rows but still supplies result-set metadata, so column names and
        // types come back without reading data. Columns for which filterQueryColumns returns true
        // are left out.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        List<String> resultColumnList = new ArrayList<>();

        try {
            sqlStatement = "select * from " + entityName + " where 0=1";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            for(int i = 1; i <= columnCount; i++ ) {
                String columnName = rsmd.getColumnName(i);
                if (!ContractCompliancyHelper.filterQueryColumns(columnName, rsmd.getColumnType(i))) {
                    resultColumnList.add(columnName);
                }
            }
        }  catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultColumnList;
    }

    /* GENERIC PO METHODS */
    protected <T extends PersistentObject> void genericLoad(T po) throws ServerArchipelException {
        // The generic methods find the delegate for the PO's runtime class through
        // getPersistenceDelegateByPO and call its public method, with its own caching and hooks.
        // Their type parameter T hides the class's T.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.load(po);
    }
    protected <T extends PersistentObject> void genericLoad(T po, Class<T> poClass) throws ServerArchipelException {
        // An explicit poClass chooses the delegate by that class instead of po.getClass().
        PersistenceDelegate.<T>getPersistenceDelegateByPO(poClass).load(po);
    }
    protected <T extends PersistentObject> void genericLoad(T po, boolean logNoDataFound) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.load(po, logNoDataFound);
    }
    protected <T extends PersistentObject> void genericLoad(T po, boolean logNoDataFound, Class<T> poClass) throws ServerArchipelException {
        PersistenceDelegate.<T>getPersistenceDelegateByPO(poClass).load(po, logNoDataFound);
    }

    protected <T extends PersistentObject> long genericCreate(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // The target delegate's create runs with its own hooks and unique-constraint logging
        // switched on.
        return (pdTable.create(po));
    }
    protected <T extends PersistentObject> long genericCreate(T po, boolean logUniqueConstrainedException) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return (pdTable.create(po, logUniqueConstrainedException));
    }

    protected <T extends PersistentObject> long genericCreate(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return (pdTable.create(po));
    }

    protected <T extends PersistentObject> void genericStore(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.store(po);
    }
    protected <T extends PersistentObject> void genericStore(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.store(po);
    }

    protected <T extends PersistentObject> void genericStoreInfo(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // Calls storeInfo directly, so no timestamp check, cache eviction or hooks take place.
        pdTable.storeInfo(po);
    }

    protected <T extends PersistentObject> void genericLoadInfo(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.loadInfo(po);
    }
    protected <T extends PersistentObject> void genericLoadInfo(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadInfo(po);
    }

    protected <T extends PersistentObject> void genericLoadInfo(T po, boolean logNoDataFoundException) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.loadInfo(po, logNoDataFoundException);
    }
    protected <T extends PersistentObject> void genericLoadInfo(T po, boolean logNoDataFoundException, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadInfo(po, logNoDataFoundException);
    }

    protected <T extends PersistentObject> void genericLoadDetails(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.loadDetails(po);
    }
    protected <T extends PersistentObject> void genericLoadDetails(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadDetails(po);
    }

    protected <T extends PersistentObject>void genericRemove(long id, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.remove(id);
    }

    protected <T extends PersistentObject> List<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws
            ServerArchipelException {
        // Returns the target delegate's getCollection result for sc.
        return PersistenceDelegate.<T>getPersistenceDelegateByPO(poClass).getCollection(sc);
    }

    protected <T extends PersistentObject> String getGenericTableFields(Class<T> poClass) {
       return getGenericTableFields(null, poClass);
    }

    protected <T extends PersistentObject> String getGenericTableFields(String alias, Class<T> poClass) {
        return getGenericTableFields(alias,true, poClass);
    }

    protected <T extends PersistentObject> String getGenericTableFields(boolean notAll, Class<T> poClass) {
        return getGenericTableFields(null, notAll, poClass);
    }

    protected <T extends PersistentObject> String getGenericTableFields(String alias, boolean notAll, Class<T> poClass)
    {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        // alias and the flag are passed to the target delegate's getTableFields as its alias and
        // all arguments.
        return pdTable.getTableFields(alias, notAll);
    }

    protected <T extends PersistentObject>  int genericReadDataIntoObject(ResultSet rs, T po, int idx)
            throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        // The target delegate's readDataIntoObject decides which columns it reads from rs,
        // starting at idx.
        return pdTable.readDataIntoObject(rs,po,idx);
    }

    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx,boolean loadAll)
            throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.readDataIntoObject(rs,po,idx, loadAll);
    }

    protected <T extends PersistentObject>  int genericReadDataIntoObject(ResultSet rs, T po, int idx, Class<T> poClass)
            throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.readDataIntoObject(rs,po,idx);
    }

    protected <T extends PersistentObject>  int genericReadDataIntoObject(ResultSet rs, T po, int idx,  boolean loadAll, Class<T> poClass)
            throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.readDataIntoObject(rs,po,idx, loadAll);
    }

    /* GENERIC POCHILD METHODS */

    protected <T extends PersistentObject & IPOChild> void genericRemoveChild(T po) throws ServerArchipelException {
        // The target delegate must implement IPDPOChild; otherwise the cast throws
        // ClassCastException.
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.remove(po);
    }

    protected <T extends PersistentObject & IPOChild> List<T> genericLoadAll(long parentId, Class<T> poClass) throws
            ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // Returns the children the target delegate loads for parentId.
        return pdTable.loadAll(parentId);
    }
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentID, List<T> objectList) throws
            ServerArchipelException {

        if (objectList == null || objectList.isEmpty()) {
            return;
        }
        // The delegate is chosen from the first element's class, so every element must share that
        // delegate. A null or empty list returns before any lookup.
        Class<T> poClass = (Class<T>) objectList.get(0).getClass();
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentID, objectList);
    }
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentID, List<T> arrayList, Class poClass)
            throws ServerArchipelException {

        if (arrayList == null || arrayList.isEmpty()) {
            return;
        }
        // poClass is a raw Class here, so nothing at compile time ties it to T.
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentID, arrayList);
    }

    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentId, ArrayList<T> objectList, boolean onlyInfo) throws
            ServerArchipelException {

        if (objectList == null || objectList.isEmpty()) {
            return;
        }
        Class<T> poClass = (Class<T>) objectList.get(0).getClass();
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // onlyInfo is passed to the target delegate's storeAll.
        pdTable.storeAll(parentId, objectList, onlyInfo);
    }


    protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentId, Class<T> poClass)
            throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // Removes all children of parentId through the target delegate.
        pdTable.removeAll(parentId);
    }
    protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentId, boolean throwNoDataFound, Class<T> poClass)
            throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        // throwNoDataFound is passed to the target delegate's removeAll.
        pdTable.removeAll(parentId, throwNoDataFound);
    }

    protected <T extends IPersistenceDelegate<?>> T getPD(Class<T> iPersistenceDelegateClass){
        // Looks up the delegate bean by the given interface or class through Main.getBean.
        return Main.getBean(iPersistenceDelegateClass);
    }

    public static <T extends PersistentObject> IPersistenceDelegate<T> getPersistenceDelegateByPO(Class<T> poClass) {
        // Delegates are beans found by class, with the class resolved from the PO class by
        // getPDClassForPO.
        return (IPersistenceDelegate<T>) Main.getBean(getPDClassForPO(poClass));
    }

    private static <T extends PersistentObject> Class<?> getPDClassForPO(Class<T> poClass) {
        // some POs share a PD: ClientResident and ClientPrivatePerson both use PDClient
        if (poClass.equals(ClientResident.class) || poClass.equals(ClientPrivatePerson.class)) {
            return PDClient.class;
        } else {
            // Convention: ".bl." or ".entities." in the package becomes ".dal.", and the simple
            // name gets the prefix PD. Example: obvatia.bl.garment.Flag maps to
            // obvatia.dal.garment.PDFlag. The pattern needs a dot on both sides, so a package that
            // merely ends in "bl" is left unchanged. A missing class surfaces as an unchecked
            // RuntimeException.
            String packageName = poClass.getPackage().getName().replace(".bl.", ".dal.").replace(".entities.", ".dal.");
            String className = "PD" + poClass.getSimpleName();
            try {
                return Class.forName(packageName + "." + className);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String prepareConditionsForSqlInSplitted(String columnName, int size) {
        // Marker-only form: size sets how many ? markers are generated.
        return PersistenceDelegate.prepareConditionsForSqlInSplitted(columnName, null, size);
    }

    public static String prepareConditionsForSqlInSplitted(String columnName, List<?> possibleValues, int size) {
        // Splits a large IN into chunks of SELECT_SPLIT_SIZE joined by OR inside outer
        // parentheses, using ? markers when no values are given and written-in literals otherwise.
        // Example: size 1000 gives "( col in (? , ? ... 999 markers ) OR col in (? ) ) ", while
        // size 999 gives a single chunk. A null or empty list with size 0 or less returns an empty
        // string.
        int splitSize = SELECT_SPLIT_SIZE;
        String sqlStatement = "";
        boolean isLast = false;
        boolean isLastNoMoreItems = false;

        if (splitSize == 0) {
            return sqlStatement;
        }

        StringBuilder builder = new StringBuilder(sqlStatement);
        builder.append(" ( ");
        if ((possibleValues == null || possibleValues.isEmpty()) && size <= 0) {

            return sqlStatement;
        }
        int currentPosition = 0;
        boolean isString = false;

        if(possibleValues != null && !possibleValues.isEmpty()) {
            size = possibleValues.size();
            // The first element decides whether every value is quoted as a string.
            isString = possibleValues.get(0)instanceof String;
        }

        // k runs up to size / splitSize inclusive; when size is an exact multiple, the last pass
        // adds nothing because isLastNoMoreItems is set.
        for (int k = 0; k <= size / splitSize; k++) {

            if (k == (size / splitSize)) {
                isLast = true;
                if (size == k * splitSize) {
                    isLastNoMoreItems = true;
                }
            }
            // A length other than 3 means a chunk already follows the opening " ( ", so OR goes
            // only between chunks.
            builder.append((builder.length() != 3 && !isLastNoMoreItems) ? " OR " : "");

            if (!isLastNoMoreItems) {
                if (possibleValues != null && !possibleValues.isEmpty()) {
                    builder.append( columnName + " in ( ");
                    /* Order of params respect the order of the list */
                    if (isString) {
                        // Single quotes inside a value are doubled, as SQL string literals
                        // require.
                        builder.append("'" + String.valueOf(possibleValues.get(currentPosition)).replace("'", "''") + "'");
                    } else {
                        builder.append(possibleValues.get(currentPosition));
                    }
                    currentPosition++;
                } else {
                    builder.append( columnName + " in (? ");
                }
            }
            int max = 0;
            if (!isLast) {
                max = splitSize;
            } else {
                max = size - k * splitSize;
            }
            for (int j = 1; j < max; j++) {
                if (possibleValues != null && !possibleValues.isEmpty()) {
                    builder.append( " , ");
                    if (isString) {
                        builder.append("'" + String.valueOf(possibleValues.get(currentPosition++)).replace("'", "''") + "'");
                    } else {
                        builder.append(possibleValues.get(currentPosition++));
                    }
                } else {
                    builder.append( ", ? ");
                }
            }
            builder.append( max > 0 ? " )" : "");
        }
        builder.append(" ) ");
        sqlStatement = builder.toString();
        return sqlStatement;
    }

    public static String prepareConditionsForSqlNotInSplitted(String columnName, int size, int splitSize) {

        // Same chunking for NOT IN with a caller-chosen chunk size, joined by AND, with ? markers
        // only and no outer parentheses. Example: size 3 with splitSize 2 gives "col not in (? , ?
        // ) AND col not in (?  )"; size 0 gives "".
        String sqlStatement = "";
        boolean isLast = false;
        boolean isLastNoMoreItems = false;

        if (splitSize == 0)
            return sqlStatement;

        StringBuilder builder = new StringBuilder(sqlStatement);
        for (int k = 0; k <= size / splitSize; k++) {
            if (k == (size / splitSize)) {
                isLast = true;
                if (size == k * splitSize)
                    isLastNoMoreItems = true;
            }
            builder.append((builder.length() != 0 && !isLastNoMoreItems) ? " AND " : "");

            if (!isLastNoMoreItems) {
                builder.append( columnName + " not in (? ");
            }
            int max = 0;
            if (!isLast) {
                max = splitSize;
            } else {
                max = size - k * splitSize;
            }
            for (int j = 1; j < max; j++) {
                builder.append( ", ? ");
            }
            builder.append( max > 0 ? " )" : "");
        }
        sqlStatement = builder.toString();
        return sqlStatement;
    }

    /**
     * Gets the number of rows of {@code set}.
     * <p>
     * Note that this method moves the set to the last row and then restores the original position.
     * </p>
     * @return the number of rows
     * @throws SQLException
     */
    public static int getRowCount(ResultSet set) throws SQLException
    {
        // Needs a scrollable result set, since last, beforeFirst and absolute are not allowed on
        // forward-only ones. A cursor before the first row, or after the last, reports row 0 and
        // ends up before the first row. Example: a cursor on row 3 of 10 returns 10 and is put
        // back on row 3.
        int currentRow = set.getRow();
        int rowCount = set.last() ? set.getRow() : 0;
        if( currentRow == 0) {
            set.beforeFirst();
        } else {
            set.absolute(currentRow);
        }
        return rowCount;
    }

    /**
     * Builds a parenthesized list of {@code n} bind markers: "( ?, ?,  ?) ".
     */
    public static String addMarksInSQLStatement(int n) {
        // Example: 3 gives "( ?, ?,  ?) " and 1 gives "(  ?) "; 0 or less still yields one marker.
        String results = "( ";
        StringBuilder builder = new StringBuilder();
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{results});
        for (int i = 0; i < n - 1; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {"?, "});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {" ?) "});

        results = builder.toString();
        return results;
    }

    /**
     * Optimized version for IN conditions in order to use indexes.
     * Should be used when trying to compare indexed with non-indexed column.
     * There is no support for splitting.
     * Pairs (indexed column, non-indexed column) must all be present within caller PO for the return
     * value to be correct.
     *
     * @param nonIndexedColumnName name of non-indexed column, second in pair
     * @param listID list of non-indexed column values
     * @return
     */
    public static String prepareConditionsForOptimizedSqlIn(String nonIndexedColumnName, List listID) {
        // Produces "(1,col) in ((1,v1),(1,v2))", with DTONumber entries written by ID and others
        // by String.valueOf. Values are written into the SQL, not bound. Example: "col" with [5,
        // 9] gives "(1,col) in ((1,5),(1,9))".
        StringBuilder clause = new StringBuilder("(1"+","+nonIndexedColumnName+")" + " in (");
        String nonIndexedValue = null;
        if (listID == null || listID.isEmpty()) {
            return clause.toString();
        }
        for (int i = 0; i < listID.size(); i++) {
            nonIndexedValue = String.valueOf(listID.get(i) instanceof DTONumber ?
                    ((DTONumber) listID.get(i)).getID() : listID.get(i));
            clause.append("("+1+","+nonIndexedValue+")"+",");

        }
        // Replaces the trailing comma after the last pair with the closing parenthesis.
        clause.replace(clause.length() - 1, clause.length(), ")");
        return clause.toString();
    }

    /**
     * Returns the localized number of the day of week for default locale
     * @param utilDate
     * @return
     */
    public static int getLocalizedDayOfWeek(java.util.Date utilDate){
        // Pattern "e" gives the localized day-of-week number, so the first day depends on the
        // default locale: a Monday is 1 where weeks start on Monday and 2 where they start on
        // Sunday. The date is read in the system default time zone.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("e", Locale.getDefault());
        return Integer.valueOf(Instant.ofEpochMilli(utilDate.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(dtf));
    }

    public static java.sql.Timestamp removeMilliseconds(java.sql.Timestamp timestamp){
        // Zeroes the millisecond field through a calendar; the new Timestamp is built from
        // milliseconds, so any finer fraction is dropped too. Example: 10:15:30.456 becomes
        // 10:15:30.000.
        Calendar cal = ABSCalendar.getInstance();
        cal.setTime(timestamp);
        cal.set(Calendar.MILLISECOND, 0);
        return new java.sql.Timestamp(cal.getTimeInMillis());
    }


    /**
     * Returns array with all dates between startDate and endDate.
     * StartDate and endDate are included.
     */
    protected static ArrayList<String> calculateAllDatesInPeriodToString(Date startDate, Date endDate) {
        // Walks from startDate one day at a time until past endDate, adding each date as
        // java.sql.Date.toString, which gives yyyy-mm-dd. Example: an end date two days after the
        // start gives three strings. A start after the end, or a null bound, gives an empty list.
        ArrayList<String> helperDates = new ArrayList<>();
        if (startDate == null || endDate == null) {
            return helperDates;
        }
        Date date = startDate;
        while (ABSDateUtils.compareSQLDates(date, endDate) <= 0) {
            helperDates.add(date.toString());
            date = ABSDateUtils.getDatePlusDays(date, 1);
        }
        return helperDates;
    }

    public static String addPairMarksInSQLStatement(int n) {
        // Example: 2 gives "((?,?), (?,?))"; a count below 1 gives an empty string.
        if (n < 1) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {"((?,?)"});
        for (int i = 0; i < n - 1; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {", (?,?)"});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {")"});
        return builder.toString();
    }

    /**
     * Returns the first column of the first row, read as a Timestamp when {@code type} is Timestamp.
     */
    public Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc, Class type)
            throws ServerArchipelException {
        // Same flow as the other selectOneColumnGeneric, but a Timestamp type is read with
        // getTimestamp and anything else with getObject. No row, or an error passed to
        // handleWithLogOnly, gives null.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlWhere = "";
        try {
            if (sc != null) {
                sqlWhere = getSQLWhereForOneColumnGeneric(sc);
                sqlStatement = sqlStatement + sqlWhere + " ";
            }
            stmt = conn.prepareStatement(sqlStatement);
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            if (type.equals(java.sql.Timestamp.class)) {
                return rs.getTimestamp(1);
            } else {
                return rs.getObject(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    protected <T extends PersistentObject> void genericLoadInfoByNumber(T po, long poNumber) throws ServerArchipelException {
        // Defaults: the NUMBER column is prefixed with the entity name, and no load runs.
        genericLoadInfoByNumber(po, poNumber, true);
    }
    protected <T extends PersistentObject> void genericLoadInfoByNumber(T po, long poNumber, boolean useNumberPrefix) throws ServerArchipelException {
        genericLoadInfoByNumber(po, poNumber, useNumberPrefix, false);
    }
    protected <T extends PersistentObject> void genericLoadInfoByNumber(T po, long poNumber, boolean useNumberPrefix, boolean loadInfo) throws ServerArchipelException {
        // Table, key and number column come from the PO's simple class name in upper case.
        // Example: a class Invoice gives "select INVOICE_ID from INVOICE where INVOICENUMBER = n",
        // or NUMBER without the prefix. The ID is converted by ABSNumberUtils.toInt with default
        // -1 and set on po. The full load runs only when loadInfo is true.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        String poName =  po.getClass().getSimpleName().toUpperCase();
        String sqlString = " select " + poName + "_ID from " + poName + " where  "
                + (useNumberPrefix ? poName : "")
                + "NUMBER = " + poNumber;
        long id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString),-1);
        po.setID(id);
        if(loadInfo){
            pdTable.load(po);
        }
    }

    protected <T extends PersistentObject> void genericLoadInfoByCode(T po, String poCode) throws ServerArchipelException {
        // Defaults: the CODE column is prefixed with the entity name, and no load runs.
        genericLoadInfoByCode(po, poCode, true);
    }
    protected <T extends PersistentObject> void genericLoadInfoByCode(T po, String poCode, boolean useEntityCodePrefix) throws ServerArchipelException {
        genericLoadInfoByCode(po, poCode, useEntityCodePrefix, false);
    }
    protected <T extends PersistentObject> void genericLoadInfoByCode(T po, String poCode, boolean useEntityCodePrefix, boolean loadInfo) throws ServerArchipelException {
        // Same lookup by CODE, with the code quoted and its single quotes doubled. Example:
        // Invoice with "A1" gives "select INVOICE_ID from INVOICE where INVOICECODE = 'A1'".
        // loadInfo, not load, runs only when requested and an ID above 0 was found.
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        String poName =  po.getClass().getSimpleName().toUpperCase();
        String sqlString = " select " + poName + "_ID from " + poName + " where  "
                + (useEntityCodePrefix ? poName : "")
                + "CODE = '" + String.valueOf(poCode).replace("'", "''") + "'";
        long id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString),-1);
        po.setID(id);
        if(loadInfo && id > 0){
            pdTable.loadInfo(po);
        }
    }
    public void handleUniqueConstrainedExceptionLogging(Exception ex)
            throws ServerArchipelException {
        // With unique-constraint logging switched off and an error code that
        // isNotLoggableException accepts, the exception is rethrown as UniqueConstrainedException
        // with ex as its cause; everything else goes to ExceptionHandlerServer.handle. The
        // SQLException cast relies on isNotLoggableException having checked the type.
        if (!isLogUniqueConstrainedException() && isNotLoggableException(ex)) {
            throw new UniqueConstrainedException("" + ((SQLException) ex).getErrorCode(),
                    ex.getMessage(), ex);
        } else {
            ExceptionHandlerServer.handle(ex);
        }
    }


}
