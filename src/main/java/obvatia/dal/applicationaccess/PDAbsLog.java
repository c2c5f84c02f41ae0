/*
 * Stores and queries application log rows in the ABSLOG table, reads the ERP and EDI transaction
 * log tables, resets or reprocesses their transfers, and looks up Oracle data-dictionary details
 * for a constraint or index name. For single records, the SQL strings set in the constructor work
 * with the inherited CRUD flow through createOrStore, loadInfo, loadDetails and
 * actionsAfterCreatePO. The list queries share one pattern: a base select ending in WHERE 0 = 0,
 * an optional condition from getSQLWhere, then doBindVariables and column-by-column reads. Each
 * method takes its connection from Transaction and closes only its own statements and result sets.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.applicationaccess.EDILogMessage;
import obvatia.bl.applicationaccess.ERPLogMessage;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for AbsLog records, also serving the ERP and EDI log queries and the
 * dictionary lookups.
 */
@Repository
public class PDAbsLog extends PDGenericDatabaseLog<AbsLog> {

  private PDAbsLogStackTrace pdAbsLogStackTrace;

  /**
   * The SQL builders are static, so they can run here to fill the inherited CREATE, STORE, REMOVE
   * and LOAD strings before any operation uses them.
   */
  public PDAbsLog() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();

    // ABSLOG.SYSTEMUSER_ID is the only additional column, tied to index 6 as in
    // getDBColumnNameByIndex. getDynamicCollection therefore tests element 0 of the
    // additional-visibility array for it.
    additionalColumnsByRowNum = new Object[][] {
    { Integer.valueOf(6), "ABSLOG.SYSTEMUSER_ID" }
        };
  }

  /**
   * Returns a List of AbsLog objects matching the search criteria sc
   * 
   * @param sc the selection criteria
   * @return List of AbsLog objects 
   */
  @Override
  public List<AbsLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    // Returns null when a failure happens before the list is created and
    // ExceptionHandlerServer.handle then returns; otherwise it returns the rows read so far.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<AbsLog> al = null;

    try {
      String sqlStatement = "SELECT ABSLOG.ABSLOG_ID, ABSLOG.LOGTYPE, ABSLOG.LOGSOURCE, "
        + "ABSLOG.PLANT_ID, PLANT.CODE, \n"
        + "       ABSLOG.PRIORITY, ABSLOG.MESSAGE, \n"
        + "       ABSLOG.SYSTEMUSER_ID, ABSLOG.TIMESTAMP \n"
        + "FROM ABSLOG LEFT OUTER JOIN PLANT ON PLANT.PLANT_ID = ABSLOG.PLANT_ID \n"
        + "WHERE 0 = 0 ";

      String sqlWhere = getSQLWhere(sc);
      if(sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);
      // Bind only when a condition was appended; without one the statement has no placeholders.
      if(sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      int index = 1;
      long id = -1;
      AbsLog abslog = null;
      al = new ArrayList<AbsLog>();

      while(rs.next()) {
        index = 1;

        abslog = new AbsLog(rs.getLong(index++));
        abslog.setLogType(rs.getInt(index++));
        abslog.setLogSource(rs.getString(index++));
        // PLANT.CODE comes from a left outer join, so it is read only when ABSLOG.PLANT_ID is not
        // null. For a row with no plant, index is still advanced past the code column so PRIORITY
        // stays at column 6.
        id = rs.getLong(index++);
        if(!rs.wasNull()) {
          abslog.setPlant(new Plant(id));
          abslog.getPlant().setCode(rs.getString(index++));
        }
        else {
          abslog.setPlant(null);
          index++;
        }
        abslog.setPriority(rs.getInt(index++));
        abslog.setMessage(rs.getString(index++));
        // getLong yields 0 for a null SYSTEMUSER_ID.
        abslog.setSystemUserID(rs.getLong(index++));
        abslog.setTimestamp(rs.getTimestamp(index++));

        if(!al.add(abslog)) {
          break;
        }
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(al);
  }

  /**
   * Lists rows of erp_transaction_log that match the criteria. Property names with the t. alias
   * from getDBColumnByProperty fit this query's table alias.
   */
  public List<ERPLogMessage> getAllERPLogMessages(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<ERPLogMessage> al = null;

    try {
      String sqlStatement = "select t.erp_tablename,\n" 
        +  "       t.transfer_id,\n"
        + "       t.transfer_status,\n" 
        + "       t.process_status,\n"
        + "       t.text,\n"
        + "       t.timestamp\n" 
        + "  from erp_transaction_log t\n"
        + " where 0 = 0 ";

      String sqlWhere = getSQLWhere(sc);
      if(sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);
      if(sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      int index = 1;
      ERPLogMessage erpLogMessage = null;
      al = new ArrayList<ERPLogMessage>();

      while(rs.next()) {
        index = 1;

        // The message is constructed with transfer_id (column 2) as its ID. The index-based reads
        // that follow still start at column 1, the table name.
        erpLogMessage = new ERPLogMessage(rs.getLong(2));
        erpLogMessage.setERPTableName(rs.getString(index++));
        erpLogMessage.setTranferID(rs.getLong(index++));
        erpLogMessage.setTransferStatus(rs.getInt(index++));
        erpLogMessage.setProcessStatus(rs.getInt(index++));
        erpLogMessage.setText(rs.getString(index++));
        erpLogMessage.setTimestamp(rs.getTimestamp(index++));

        if(!al.add(erpLogMessage)) {
          break;
        }
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(al);
  }

  @Override
  public String getDBColumnNameByIndex(int index) {
    String s;

    switch(index) {

      case 0:
        s = "ABSLOG.PLANT_ID,PLANT.CODE";
        break;
      case 1:
        s = "ABSLOG.LOGTYPE";
        break;
      case 2:
        s = "ABSLOG.TIMESTAMP";
        break;
      case 3:
        s = "ABSLOG.PRIORITY";
        break;
      case 4:
        s = "ABSLOG.LOGSOURCE";
        break;
      case 5:
        s = "ABSLOG.MESSAGE";
        break;
      case 6:
        s = "ABSLOG.SYSTEMUSER_ID";
        break;
      case 7:
        s = "ABSLOG.ABSLOG_ID";
        break;
      default:
        s = "";
        break;

    }

    return(s);
  }

  /**
   * Returns an ArrayList of AbsLog objects matching the search criteria sc, loading only
   * the visible columns, or the row count when a count select is requested.
   *
   * @param sc the selection criteria
   * @return ArrayList of AbsLog objects
   */
  public ArrayList getDynamicCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // Only the FROM and WHERE part is written here; prepareDynamicSql builds the select list,
      // ordering and row-window SQL around it, keyed on ABSLOG.ABSLOG_ID.
      String sqlStatement = " " 
        + " FROM ABSLOG \n" 
        + "       LEFT OUTER JOIN PLANT ON PLANT.PLANT_ID = ABSLOG.PLANT_ID \n" 
        + "       WHERE 0 = 0 \n";

      String sqlWhere = getSQLWhere(sc);
      if(sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      // Eight visibility flags, one for each index 0 to 7 of getDBColumnNameByIndex. Only flags 0
      // to 5 are read back below, together with the additional SYSTEMUSER_ID flag.
      boolean[] columns = getVisibleColumns(sc, 8);
      boolean[] extraColumns = getVisibleAdditionalColumns(sc);

      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, "ABSLOG.ABSLOG_ID", "ABSLOG.ABSLOG_ID",
          this);

      stmt = con.prepareStatement(sqlToExecute);
      if(sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      // Row-window variables are bound after the condition variables, following the placeholder
      // order of the prepared dynamic SQL.
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();

      int index = 1;
      long id = -1;
      AbsLog abslog = null;
      al = new ArrayList();

      // For a count request the list holds just one Long, the count from column 1, instead of
      // AbsLog objects.
      if(isCountSelect(sc)) {
        if(rs.next()) {
          al.add(rs.getLong(1));
          return al;
        }
      }

      while(rs.next()) {
        index = 1;

        // The reads below must follow the order of the select list that prepareDynamicSql produces
        // from the visible columns. For example, with only plant and priority visible, column 1 is
        // the ID, columns 2 and 3 are plant ID and code, and column 4 is priority. A null plant
        // still skips column 3.
        abslog = new AbsLog(rs.getLong(index++));

        if(extraColumns[0]) {
          abslog.setSystemUserID(rs.getLong(index++));
        }
        if(columns[0]) {
          id = rs.getLong(index++);
          if(!rs.wasNull()) {
            abslog.setPlant(new Plant(id));
            abslog.getPlant().setCode(rs.getString(index++));
          }
          else {
            abslog.setPlant(null);
            index++;
          }
        }
        if(columns[1]) {
          abslog.setLogType(rs.getInt(index++));
        }
        if(columns[2]) {
          abslog.setTimestamp(rs.getTimestamp(index++));
        }
        if(columns[3]) {
          abslog.setPriority(rs.getInt(index++));
        }
        if(columns[4]) {
          abslog.setLogSource(rs.getString(index++));
        }
        if(columns[5]) {
          abslog.setMessage(rs.getString(index++));
        }

        if(!al.add(abslog)) {
          break;
        }
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(al);
  }

  @Override
  public void loadInfo(PreparedStatement stmt, AbsLog po) throws Exception {
    int index = 1;
    AbsLog abslog = po;
    ResultSet rs = null;

    try {
      stmt.setLong(index++, abslog.getID());
      rs = stmt.executeQuery();
      if(!rs.next()) {
        // No matching row raises an SQLException with vendor code 1403 and an empty message and
        // SQL state.
        throw(new SQLException("", "", 1403));
      }

      abslog.setLogType(rs.getInt(index++));
      abslog.setLogSource(rs.getString(index++));

      long id = rs.getLong(index++);
      if(!rs.wasNull()) {
        abslog.setPlant(new Plant(id));
      }
      else {
        abslog.setPlant(null);
      }

      abslog.setPriority(rs.getInt(index++));
      abslog.setMessage(rs.getString(index++));
      abslog.setSystemUserID(rs.getLong(index++));
      abslog.setTimestamp(rs.getTimestamp(index++));
    }
    finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the detailed information about the AbsLog object po.
   *
   * @param po the AbsLog object to be loaded
   */
  @Override
  public void loadDetails(AbsLog po) throws ServerArchipelException {
    // Fills the plant loaded only by ID in loadInfo and attaches the stack trace stored for this
    // log ID.
    AbsLog abslog = po;

    if(abslog.getPlant() != null) {
      genericLoadInfo(abslog.getPlant());
    }

    abslog.setAbsLogStackTrace(PDAbsLogStackTrace.getStackTraceForAbsLog(abslog.getID()));
  }

  @Override
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
      throws Exception {
    try {
      long id = 0;
      int index = 1;
      AbsLog abslog = (AbsLog)po;

      if(createOperation) {
        try {
          id = getTableNextID(Transaction.getConnection(), "ABSLOG");
        }
        catch(Exception ex) {
          // A failure to get the next ID is wrapped as an SQLException, so it reaches the outer
          // catch like every other database error.
          throw(new SQLException(getResourceBundle().getString("msgFail_to_get_nextID") + ex.getMessage(), ex));
        }

        abslog.setID(id);
        stmt.setLong(1, abslog.getID());
        // Moves past the ID placeholder, so LOGTYPE binds at position 2 on insert but at position
        // 1 on update.
        index++;
      }
      stmt.setInt(index++, abslog.getLogType());
      stmt.setString(index++, abslog.getLogSource());

      if(abslog.getPlant() != null) {
        stmt.setLong(index++, abslog.getPlant().getID());
      }
      else {
        stmt.setNull(index++, Types.NUMERIC);
      }

      stmt.setInt(index++, abslog.getPriority());
      // Messages longer than 1000 characters are cut to their first 1000; for example, a
      // 1500-character message is stored as characters 0 to 999. A null message is bound as null.
      stmt.setString(index++, abslog.getMessage() != null && abslog.getMessage().length() > 1000
        ? abslog.getMessage().substring(0, 1000)
            : abslog.getMessage());

      // A sysUserID of 0 keeps the user ID already held by the object; any other value replaces it
      // in the stored row, but not in the object.
      if(sysUserID == 0) {
        stmt.setLong(index++, abslog.getSystemUserID());
      }
      else {
        stmt.setLong(index++, sysUserID);
      }

      // The stored TIMESTAMP is always the current time, whatever the object holds.
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

      if(!createOperation) {
        stmt.setLong(index++, po.getID());
      }
      int rows = stmt.executeUpdate();
      // An update that matches no row is treated as a missing record and handled through the same
      // catch as other SQL errors.
      if(!createOperation && rows == 0) {
        throw(new SQLException("", "", 1403));
      }

      return(id);

    }
    catch(SQLException sqlEx) {
      handleExceptionForDBLogWritingOnCreate(sqlEx);

      return(-1);
    }
  }

  /**
   * Column order here (ID, type, source, plant, priority, message, user, timestamp) is what
   * loadInfo reads by position.
   */
  private static String getSQLSelectOneRecord() {
    StringBuffer sql;

    sql = new StringBuffer();
    sql.append(" select ABSLOG_ID, LOGTYPE, LOGSOURCE,");
    sql.append(" PLANT_ID, PRIORITY,");
    sql.append("         MESSAGE,");
    sql.append("         SYSTEMUSER_ID, TIMESTAMP");
    sql.append("  from ABSLOG ");
    sql.append(" where ABSLOG_ID = ? ");

    return(sql.toString());
  }

  /**
   * The eight placeholders line up with the bind order in createOrStore on create.
   */
  private static String getSQLInsert() {
    StringBuffer sql;

    sql = new StringBuffer();
    sql.append("insert into ABSLOG (ABSLOG_ID, LOGTYPE, LOGSOURCE, PLANT_ID, PRIORITY,");
    sql.append("  MESSAGE,");
    sql.append("  SYSTEMUSER_ID, TIMESTAMP)");
    sql.append("  values ( ");
    sql.append(getParams(8));
    sql.append(" )");

    return(sql.toString());
  }

  /**
   * SET order matches the bind order in createOrStore; the ID comes last, for the WHERE clause.
   */
  private static String getSQLUpdate() {
    StringBuffer sql;

    sql = new StringBuffer();
    sql.append(" update ABSLOG ");
    sql.append(" set LOGTYPE = ?,");
    sql.append(" LOGSOURCE = ?,");
    sql.append(" PLANT_ID = ?, PRIORITY = ?,");
    sql.append("      MESSAGE = ?,");
    sql.append("      SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
    sql.append(" where ABSLOG_ID = ? ");

    return(sql.toString());
  }

  private static String getSQLDelete() {
    return("delete from ABSLOG where ABSLOG_ID = ? ");
  }

  /**
   * Selects the audit columns of one record and locks that row for update.
   */
  private static String getLockAndGetUpdateInfo() {
    return("select SYSTEMUSER_ID, TIMESTAMP from ABSLOG where ABSLOG_ID = ? for update ");
  }

  @Override
  protected void actionsAfterCreatePO(AbsLog obj) throws ServerArchipelException {
    AbsLog abslog = obj;
    if((abslog.getAbsLogStackTrace() != null) && (abslog.getAbsLogStackTrace().getStackTrace() != null)) {
      genericCreate(abslog.getAbsLogStackTrace());
    }
  }

  @Override
  public String getDBColumnByProperty(String property) {
    if(property.equals("PLANT_ID")) {
      return("ABSLOG.PLANT_ID");
    }
    if(property.equals("PLANT_CODE")) {
      return("PLANT.CODE");
    }
    if(property.equals("LOG_TYPE")) {
      return("ABSLOG.LOGTYPE");
    }
    if(property.equals("TIMESTAMP")) {
      return("ABSLOG.TIMESTAMP");
    }
    if(property.equals("TIMESTAMP_DATE")) {
      // TRUNC removes the time part, so a condition on TIMESTAMP_DATE compares whole days.
      return("TRUNC(ABSLOG.TIMESTAMP)");
    }
    if(property.equals("PRIORITY")) {
      return("ABSLOG.PRIORITY");
    }
    if(property.equals("LOG_SOURCE")) {
      return("ABSLOG.LOGSOURCE");
    }
    if(property.equals("MESSAGE")) {
      return("ABSLOG.MESSAGE");
    }

    if(property.equals("ERP_TABLE_NAME")) {
      return("t.erp_tablename");
    }
    if(property.equals("TRANFER_ID")) {
      return("t.transfer_id");
    }
    if(property.equals("TRANSFER_STATUS")) {
      return("t.transfer_status");
    }
    if(property.equals("PROCESS_STATUS")) {
      return("t.process_status");
    }
    if(property.equals("TEXT")) {
      return("t.text");
    }
    if(property.equals("ERP_LOG_MESSAGE_TIMESTAMP")) {
      return("t.timestamp");
    }

    if(property.equals("EDI_TABLE_NAME")) {
      return("t.edi_tablename");
    }
    if(property.equals("TRANFER_ID")) {
      return("t.transfer_id");
    }
    if(property.equals("TRANSFER_STATUS")) {
      return("t.transfer_status");
    }
    if(property.equals("PROCESS_STATUS")) {
      return("t.process_status");
    }
    if(property.equals("TEXT")) {
      return("t.text");
    }
    if(property.equals("EDI_LOG_MESSAGE_TIMESTAMP")) {
      return("t.timestamp");
    }
    return(null);
  }

  /**
   * Deletes at most 1500 log rows older than the given date, each either without a plant (null or
   * 0) or belonging to the process's plant. It returns the number deleted, so a return of 1500
   * means more matching rows may remain.
   */
  public int deleteAbsLog(Date cleanUpDateForAbsLog, PlantProcess plantProcess)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    int nrOfLinesDeleted = 0;

    try {
      sqlStatement = " delete abslog alog\n" 
        + " where ( nvl(alog.plant_id, 0) = 0 or alog.plant_id = ?)\n"
        + "   and alog.timestamp < ?    and rownum <= 1500 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantProcess.getPlant().getID());
      stmt.setDate(2, cleanUpDateForAbsLog);
      nrOfLinesDeleted = stmt.executeUpdate();

      DbUtils.close(stmt);
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(stmt);
    }

    return(nrOfLinesDeleted);
  }

  /**
   * A table name of "ABSLOG" deletes the ABSLOG row whose ID equals tranferID. Any other name sets
   * process_status to 0 on that table for the transfer; the name is checked through sqlName before
   * it is concatenated into the SQL.
   */
  public void markToDeleteERPLogMessage(String erpTableName, long tranferID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      if("ABSLOG".equals(erpTableName)) {
        sqlStatement = "delete abslog where abslog_id = ?";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, tranferID);

        stmt.executeUpdate();
      }
      else {
        sqlStatement = "update " + sqlName(con, erpTableName) + " set process_status = 0 " + "where transfer_id = ?";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, tranferID);

        stmt.executeUpdate();
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Groups the matching log rows by message text and returns the noOfMessages most frequent
   * groups. Each result carries the highest ABSLOG ID in its group as its ID, the occurrence
   * count, and the latest timestamp.
   */
  public List<AbsLog> getAbsLogMessagesStatistics(SelectionCriteria sc, long noOfMessages)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<AbsLog> al = null;

    try {
      String sqlStatement = "select statistics.maxid, statistics.MESSAGE, statistics.noOfOccurences, statistics.maxtimestamp \n" 
        + "  from (select  /*+ first_rows */ "
        + "                MESSAGE, \n"
        + "                count(abslog_id) noOfOccurences, max(abslog_id) maxid, max(abslog.timestamp) maxtimestamp \n"
        + "          from abslog LEFT OUTER JOIN PLANT ON PLANT.PLANT_ID = abslog.PLANT_ID "
        + "          where 0=0 " + " \n";

      String sqlWhere = getSQLWhere(sc);
      if(sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      // Sorting by count inside the subquery and then applying ROWNUM outside keeps the top-N rows
      // after sorting, not an arbitrary N before it.
      sqlStatement += "        group by  MESSAGE \n"
        + "         order by count(abslog_id) desc) statistics \n" 
        + " where rownum <= ?  \n";

      stmt = con.prepareStatement(sqlStatement);
      if(sqlWhere != null) {
        doBindVariables(1, stmt, sc);
      }

      // the row limit parameter follows the bound selection conditions
      int i = 1;
      if(sc != null) {
        i = sc.getNoConditions() + 1;
      }

      // For example, with two bound conditions the row limit binds at position 3; without criteria
      // it binds at position 1.
      stmt.setLong(i, noOfMessages);
      rs = stmt.executeQuery();

      int index = 1;
      long id = -1;
      AbsLog abslog = null;
      al = new ArrayList<>();

      while(rs.next()) {
        index = 1;

        abslog = new AbsLog(rs.getLong(index++));
        abslog.setMessage(rs.getString(index++));
        abslog.setNoOfOccurencies(rs.getLong(index++));
        abslog.setTimestamp(rs.getTimestamp(index++));

        if(!al.add(abslog)) {
          break;
        }
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(al);
  }

  /**
   * Looks up the procedure linked to the ERP table in erp_transaction_link and calls it with the
   * transfer ID and the value 1. It returns false when no link row exists or the stored procedure
   * name is null, and true otherwise.
   */
  public boolean callErpProcedure(String erpTableName, long transferID) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    CallableStatement stmt = null;
    PreparedStatement stmtFind = null;
    ResultSet rs = null;

    try {
      stmtFind = conn.prepareStatement("select t.erp_procedurecall "
          + "from erp_transaction_link t where t.erp_tablename = ?");
      stmtFind.setString(1, erpTableName);
      rs = stmtFind.executeQuery();

      String erpProcedure = null;
      if(rs.next()) {
        erpProcedure = rs.getString(1);
      }

      if(erpProcedure == null) {
        return(false);
      }

      // The procedure name from the link table is placed in a JDBC call escape that expects two
      // parameters.
      stmt = conn.prepareCall("{call " + erpProcedure + "(?, ?)}");

      stmt.setLong(1, transferID);
      stmt.setInt(2, 1);

      stmt.execute();
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt, stmtFind);
    }

    return(true);
  }

  /**
   * Finds the data tables behind an ERP log table and resets transfer_status to 0 on each of them
   * for the given transfer.
   */
  public void reprocess_ERP_O_tables(String erpTableName, long transferID) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ArrayList allTableNames = new ArrayList();

    if("ERP_O_INVOICE_LOG".equals(erpTableName)) {
      allTableNames.add("ERP_O_INVOICEHEADER");
      allTableNames.add("ERP_O_INVOICELINE");
    }
    else if("ERP_O_PACKINGNOTE_LOG".equals(erpTableName)) {
      allTableNames.add("ERP_O_PACKINGNOTE");
      allTableNames.add("ERP_O_PACKINGNOTELINE");
    }
    else if("ERP_O_WORKORDER_LOG".equals(erpTableName)) {
      allTableNames.add("ERP_O_WORKORDER");
      allTableNames.add("ERP_O_WORKORDERLINE");
      allTableNames.add("ERP_O_WORKORDERLINEMEBLEM");
      allTableNames.add("ERP_O_WORKORDERLINERES");
    }
    else {
      // Any other log table maps to its name up to the first "_LOG", for example "ERP_O_STOCK_LOG"
      // to "ERP_O_STOCK". This runs before the try block, so a name without "_LOG" makes substring
      // throw out of the method.
      allTableNames.add(erpTableName.substring(0, erpTableName.indexOf("_LOG")));
    }

    try {
      for(int i = 0; i < allTableNames.size(); i++) {

        // Closes the previous iteration's statement before a new one is prepared into the same
        // variable; the finally block closes the last.
        DbUtils.close(stmt);
        String tableName = sqlName(conn, (String)allTableNames.get(i));
        String logTableName = sqlName(conn, erpTableName);
        // Resets only rows with a nonzero transfer_status, and only when the log table has a row
        // for the same transfer with a nonzero process_status. Both table names come from sqlName.
        stmt = conn.prepareStatement("update " + tableName + " t "
            + "set   t.transfer_status = 0 " + "where t.transfer_status <> 0 " + "and   t.transfer_id = " + transferID
            + " " + "and exists (select 1 " + "       from   " + logTableName + " l " + "       where  l.process_status <> 0 "
            + "       and    l.transfer_id = t.transfer_id)");

        stmt.executeUpdate();
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns the table of the index with the given name from the user_indexes dictionary view, or
   * null if there is none. The literal 'I' in column 1 is not read.
   */
  public String getTableNameFromUserIndexes(String constraintName) throws SQLException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;

    try {
      stmt = conn.prepareStatement("select 'I', table_name " + "\t\t\tfrom user_indexes "
          + "\t\t\twhere index_name = ?");
      stmt.setString(1, constraintName);

      rs = stmt.executeQuery();

      if(rs.next()) {
        result = rs.getString(2);
      }

      return(result);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the index's columns in position order as one string, for example "A, B". The trailing
   * separator is removed, and the result is an empty string when no column is found.
   */
  public String getColumnNameFromUserIndexes(String constraintName) throws SQLException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuilder indexColumnList = new StringBuilder();
    String result = "";

    try {
      stmt = conn.prepareStatement("select column_name from user_ind_columns " + "\t\t\t\twhere index_name = ? "
          + "\t\t\t\torder by column_position");
      stmt.setString(1, constraintName);

      rs = stmt.executeQuery();

      while(rs.next()) {
        indexColumnList.append(rs.getString(1));
        indexColumnList.append(", ");
      }
      if(!"".equals(indexColumnList.toString())) {
        result = indexColumnList.toString().substring(0, indexColumnList.toString().length() - 2);
      }
      return(result);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the constraint's type, table, search condition and referenced constraint name, in that
   * order, or null when user_constraints has no such constraint.
   */
  public ArrayList<String> getDetailsForConstraintDescriptionLogging(String constraintName) throws SQLException {
    ArrayList<String> details = null;

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String constraintType = null;
    String tableName = null;
    String searchCondition = null;
    String rConstraintName = null;

    try {
      stmt = con.prepareStatement("select constraint_type, table_name, search_condition, r_constraint_name "
          + "\t\t\t\tfrom user_constraints " + "\t\t\t\twhere constraint_name = ?");
      stmt.setString(1, constraintName);

      rs = stmt.executeQuery();

      if(rs.next()) {
        details = new ArrayList<>();

        constraintType = rs.getString(1);
        tableName = rs.getString(2);
        searchCondition = rs.getString(3);
        rConstraintName = rs.getString(4);

        details.add(constraintType);
        details.add(tableName);
        details.add(searchCondition);
        details.add(rConstraintName);
      }
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(details);
  }

  /**
   * Returns the table that owns the named constraint, or null. Given the referenced constraint
   * name from getDetailsForConstraintDescriptionLogging, this is the referenced table.
   */
  public String getReferencedTableNameForLogging(String constraintName) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement("select table_name " + "\t\t\t\tfrom user_constraints " + "\t\t\t\twhere constraint_name = ?");
      stmt.setString(1, constraintName);

      rs = stmt.executeQuery();

      if(!rs.next()) {
        return(null);
      }
      else {
        return(rs.getString(1));
      }

    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * EDI counterpart of callErpProcedure, using edi_transaction_link; it returns false only when no
   * procedure name is found.
   */
  public boolean callEdiProcedure(String ediTableName, long transferID) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    CallableStatement stmt = null;
    PreparedStatement stmtFind = null;
    ResultSet rs = null;

    try {
      stmtFind = conn.prepareStatement("select t.edi_procedurecall from edi_transaction_link t where t.edi_tablename = ?");
      stmtFind.setString(1, ediTableName);
      rs = stmtFind.executeQuery();

      String ediProcedure = null;
      if(rs.next()) {
        ediProcedure = rs.getString(1);
      }

      if(ediProcedure == null) {
        return(false);
      }

      stmt = conn.prepareCall("{call " + ediProcedure + "(?, ?)}");

      stmt.setLong(1, transferID);
      stmt.setInt(2, 1);

      stmt.execute();
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt, stmtFind);
    }

    return(true);
  }

  /**
   * EDI counterpart of markToDeleteERPLogMessage: "ABSLOG" deletes by log ID, and any other name
   * resets process_status on that table.
   */
  public void markToDeleteEDILogMessage(String ediTableName, long tranferID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      if("ABSLOG".equals(ediTableName)) {
        sqlStatement = "delete abslog where abslog_id = ?";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, tranferID);

        stmt.executeUpdate();
      }
      else {
        sqlStatement = "update " + sqlName(con, ediTableName) + " set process_status = 0 " + "where transfer_id = ?";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, tranferID);

        stmt.executeUpdate();
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * EDI counterpart of getAllERPLogMessages, reading edi_transaction_log with transfer_id (column
   * 2) as the message ID.
   */
  public List<EDILogMessage> getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<EDILogMessage> al = null;

    try {
      String sqlStatement = "select t.edi_tablename,\n" 
        + "       t.transfer_id,\n"
        + "       t.transfer_status,\n" 
        + "       t.process_status,\n"
        + "       t.text,\n"
        + "       t.timestamp\n" 
        + "  from edi_transaction_log t\n"
        + " where 0 = 0 ";

      String sqlWhere = getSQLWhere(sc);
      if(sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);
      if(sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      int index = 1;
      EDILogMessage ediLogMessage = null;
      al = new ArrayList<EDILogMessage>();

      while(rs.next()) {
        index = 1;

        ediLogMessage = new EDILogMessage(rs.getLong(2));
        ediLogMessage.setEDITableName(rs.getString(index++));
        ediLogMessage.setTranferID(rs.getLong(index++));
        ediLogMessage.setTransferStatus(rs.getInt(index++));
        ediLogMessage.setProcessStatus(rs.getInt(index++));
        ediLogMessage.setText(rs.getString(index++));
        ediLogMessage.setTimestamp(rs.getTimestamp(index++));

        if(!al.add(ediLogMessage)) {
          break;
        }
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(al);
  }

  /**
   * Passes the name through Oracle's dbms_assert.qualified_sql_name, which returns it unchanged if
   * it is a valid qualified SQL name and raises an error otherwise. The caller then concatenates
   * the returned value into SQL. The single row from dual is read without checking rs.next().
   */
  private static String sqlName(Connection con, String name) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement("select dbms_assert.qualified_sql_name(?) from dual");
      stmt.setString(1, name);
      rs = stmt.executeQuery();
      rs.next();
      return(rs.getString(1));
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the message of a row that has the latest timestamp for the given log source, or an
   * empty string when none exists. The filter is on log source only.
   */
  public String getLatestLogForSysUserAndLogSource(String logSource) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String result = "";
    try {
      String sqlStatement = "select L.MESSAGE "
        + "  from ABSLOG L " 
        + " where L.LOGSOURCE = ? "
        + "   and L.TIMESTAMP = (select max(A.TIMESTAMP) from ABSLOG A where A.LOGSOURCE = L.LOGSOURCE) "
        + "   and ROWNUM = 1";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setString(1, logSource);

      rs = stmt.executeQuery();

      if(rs.next()) {
        result = rs.getString(1);
      }
    }
    catch(Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return(result);
  }
}
