/*
 * Logs web service calls in the WEBSERVICELOG table. The constructor fills the inherited CRUD SQL
 * templates, create and store share one binder whose parameter order follows those templates, and
 * loadInfo reads a row back, including three CLOB columns read through character streams. Other
 * methods find the latest successful log for a message ID and application, purge old entries, and
 * patch an existing row with a request result or a CardConnect authorization response. Each query
 * uses the connection held by Transaction and closes only its own statements and result sets,
 * while getCollection returns an empty list without querying.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSRestUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.ws.cardconnect.types.CardConnectAuthorizationResponseObject;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Repository;

@Repository
public class PDWebServiceLog extends PersistenceDelegate<WebServiceLog> {

    public PDWebServiceLog() {
    // createOrStore binds the sixteen placeholders in this column order, with the new ID first.
    this.CREATE = "insert into WEBSERVICELOG " +
                "(WEBSERVICELOG_ID, REQUESTTIMESTAMP, MESSAGEID, " +
                "TRANSACTIONTYPE, FUNCTION, APPLICATION " +
                " , CUSTOMER, WEBUSER, DATA, " +
                "RETURNCODE, CODE, MESSAGE, " +
                "WEBSERVICEPROCESS_ID, REQUESTBODY, RESPONSETIMESTAMP, " +
                "TRANSACTIONLIST) " +
                "values (" + getParams(16) + ")";

    // STORE lists the same fifteen data columns as CREATE, with the ID moved to the last
    // placeholder for the WHERE clause.
    this.STORE = "update WEBSERVICELOG set REQUESTTIMESTAMP = ?, MESSAGEID = ?, " +
                "TRANSACTIONTYPE = ?, FUNCTION = ?, " +
                "  APPLICATION = ?, CUSTOMER = ?, WEBUSER = ?, " +
                "DATA = ?, RETURNCODE = ?, " +
                "  CODE = ?, MESSAGE = ?, WEBSERVICEPROCESS_ID = ?, " +
                "REQUESTBODY = ?, RESPONSETIMESTAMP = ?, " +
                "TRANSACTIONLIST = ? " +
                "  where WEBSERVICELOG_ID = ?";

    this.LOAD = "select WEBSERVICELOG_ID, REQUESTTIMESTAMP, MESSAGEID, " +
                "TRANSACTIONTYPE, FUNCTION, APPLICATION " +
                " , CUSTOMER, WEBUSER, DATA, " +
                "RETURNCODE, CODE " +
                " , MESSAGE, WEBSERVICEPROCESS_ID, REQUESTBODY, " +
                "RESPONSETIMESTAMP, TRANSACTIONLIST " +
                "from WEBSERVICELOG " +
                "where WEBSERVICELOG_ID = ? ";

    this.REMOVE = "delete from WEBSERVICELOG where WEBSERVICELOG_ID = ? ";
    }

    public List<WebServiceLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No filtering is supported, so every call returns an empty list whatever the criteria.
        return Collections.emptyList();
    }

    public void loadInfo(PreparedStatement stmt, WebServiceLog log) throws Exception {
        ResultSet rs = null;
        try {

            int index = 1;
            WebServiceLog websrvLog = log;
            SQLException sqle = new SQLException("", "", 1403);
            Reader reader = null;
            stmt.setLong(1, websrvLog.getID());
            // Column 1 of LOAD is the ID already on the entity, so reading starts at column 2.
            index++;

            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw sqle;
            }

            websrvLog.setRequestTimestamp(rs.getTimestamp(index++));
            websrvLog.setMessageID(rs.getString(index++));
            websrvLog.setTransactionType(rs.getString(index++));
            websrvLog.setFunction(rs.getString(index++));
            websrvLog.setApplication(rs.getString(index++));
            websrvLog.setCustomer(rs.getString(index++));
            websrvLog.setWebUser(rs.getString(index++));

            // DATA, REQUESTBODY and TRANSACTIONLIST are read as character streams and turned into
            // strings by the inherited saveReader.
            reader = rs.getCharacterStream(index++);
            websrvLog.setData(saveReader(reader));

            websrvLog.setReturnCode(rs.getString(index++));
            websrvLog.setCode(rs.getString(index++));
            websrvLog.setMessage(rs.getString(index++));
            long id = rs.getLong(index++);
            // getLong returns 0 for a SQL NULL, so wasNull decides whether a WebServiceProcess
            // reference is set; for NULL the entity's reference is left untouched.
            if (!rs.wasNull()) {
                websrvLog.setWebServiceProcess(new WebServiceProcess(id));
            }

            reader = rs.getCharacterStream(index++);
            websrvLog.setRequestBody(saveReader(reader));

            websrvLog.setResponseTimestamp(rs.getTimestamp(index++));

            reader = rs.getCharacterStream(index);
            websrvLog.setTransactionList(saveReader(reader));

        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Returns the most recent log whose RETURNCODE is OK for the trimmed message ID and
     * application, fully loaded through the inherited load. It returns null when no row matches,
     * or when the exception handler returns after a failure.
     */
    public WebServiceLog getWebSrvLog(String messageID, String application) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Ordering by newest request first, with the higher ID breaking ties on equal
            // timestamps, makes the first row the one returned.
            String sqlStatement = "select WEBSERVICELOG_ID from WEBSERVICELOG " +
                    "where MESSAGEID = ? " +
                    " and APPLICATION = ? and RETURNCODE ='OK' ORDER BY REQUESTTIMESTAMP DESC, WEBSERVICELOG_ID DESC";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, messageID.trim());
            stmt.setString(2, application.trim());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            WebServiceLog webSrvLog = new WebServiceLog(rs.getLong(1));

            load(webSrvLog);

            return webSrvLog;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    /**
     * Binds every column for both create (ID first, 16 parameters) and store (ID last, also 16)
     * with one running index, so the order must stay identical to CREATE and STORE. Returns the
     * generated ID on create and 0 on store. A store that matches no row throws the 1403
     * SQLException.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject persistentObj, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        WebServiceLog websrvLog = (WebServiceLog) persistentObj;

        if (createOperation) {
            // On create, the next WEBSERVICELOG ID is fetched, bound as parameter 1 and written
            // back onto the entity, which shifts every later index by one.
            id = getTableNextID(Transaction.getConnection(), "WEBSERVICELOG");
            stmt.setLong(index++, id);
            persistentObj.setID(id);
        }

        stmt.setTimestamp(index++, websrvLog.getRequestTimestamp());
        // A blank or whitespace-only message ID is stored as -1: "  " becomes -1, while " A1 "
        // becomes A1.
        String messageID = !websrvLog.getMessageID().trim().isEmpty() ? websrvLog.getMessageID().trim() : "-1";
        stmt.setString(index++, messageID);
        stmt.setString(index++, websrvLog.getTransactionType());
        stmt.setString(index++, websrvLog.getFunction());
        stmt.setString(index++, websrvLog.getApplication().trim());
        stmt.setString(index++, websrvLog.getCustomer());
        stmt.setString(index++, websrvLog.getWebUser());

        // A missing DATA value is written as a single space instead of SQL NULL, unlike the
        // request body and transaction list below.
        String text = (websrvLog.getData() != null) ? websrvLog.getData().substring(0) : " ";
        StringReader stringReaderData = new StringReader(text);
        stmt.setCharacterStream(index++, stringReaderData, text.length());


        // The return code is cut to its first 10 characters, so a 14-character code loses its last
        // 4, and null becomes an empty string.
        stmt.setString(index++, trimToSize(websrvLog.getReturnCode(), 10));
        stmt.setString(index++, websrvLog.getCode());
        stmt.setString(index++, websrvLog.getMessage());

        // Without a linked process the column is bound to NULL as NUMERIC.
        if (websrvLog.getWebServiceProcess() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, websrvLog.getWebServiceProcess().getID());
        }

        StringReader stringReaderRequest = null;
        if (websrvLog.getRequestBody() == null) {
            stmt.setNull(index++, Types.CLOB);
        } else {
            text = websrvLog.getRequestBody().substring(0);
            stringReaderRequest = new StringReader(text);
            stmt.setCharacterStream(index++, stringReaderRequest, text.length());
        }

        stmt.setTimestamp(index++, websrvLog.getResponseTimestamp());

        StringReader stringReaderTransList = null;
        if (websrvLog.getTransactionList() == null) {
            stmt.setNull(index++, Types.CLOB);
        } else {
            text = websrvLog.getTransactionList().substring(0);
            stringReaderTransList = new StringReader(text);
            stmt.setCharacterStream(index++, stringReaderTransList, text.length());
        }

        if (!createOperation) {
            // On store, index has reached 16 here, the WHERE placeholder that follows the fifteen
            // data columns.
            stmt.setLong(index, persistentObj.getID());
        }

        int rows = stmt.executeUpdate();

        // The readers are closed only after executeUpdate, because the driver consumes the streams
        // during execution.
        stringReaderData.close();

        if (stringReaderRequest != null) {
            stringReaderRequest.close();
        }

        if (stringReaderTransList != null) {
            stringReaderTransList.close();
        }

        if (!createOperation && rows == 0) {
            SQLException sqle = new SQLException("", "", 1403);
            throw sqle;
        }
        return id;
    }

    /**
     * Returns str cut to at most size characters, treating null as an empty string; shorter
     * strings come back unchanged.
     */
    private static String trimToSize(String str, int size) {
        if ((str == null)) {
            str = "";
        }

        if (str.length() > size) {
            return str.substring(0, size);
        }

        return str;
    }

    public long create(PreparedStatement stmt, WebServiceLog log, long sysUserID) throws Exception {

        return createOrStore(stmt, log, true);

    }

    public void store(PreparedStatement stmt, WebServiceLog log, long sysUserID) throws Exception {
        createOrStore(stmt, log, false);
    }

    /**
     * Maps a lower-case property name, or webServiceProcess in camel case, to its column qualified
     * with alias A. Matching is exact and case-sensitive, and any other name, such as requestbody
     * or transactionlist, throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("requesttimestamp")) {
            return "A.REQUESTTIMESTAMP";
        } else if (property.equals("messageid")) {
            return "A.MESSAGEID";
        } else if (property.equals("transactiontype")) {
            return "A.TRANSACTIONTYPE";
        } else if (property.equals("function")) {
            return "A.FUNCTION";
        } else if (property.equals("application")) {
            return "A.APPLICATION";
        } else if (property.equals("customer")) {
            return "A.CUSTOMER";
        } else if (property.equals("webuser")) {
            return "A.WEBUSER";
        } else if (property.equals("data")) {
            return "A.DATA";
        } else if (property.equals("returncode")) {
            return "A.RETURNCODE";
        } else if (property.equals("code")) {
            return "A.CODE";
        } else if (property.equals("message")) {
            return "A.MESSAGE";
        } else if (property.equals("webServiceProcess")) {
            return "A.WEBSERVICEPROCESS_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Deletes each log whose request timestamp is earlier than now minus days and returns the
     * number of rows removed; with days = 30 the cutoff is 30 calendar days before the current
     * time. An SQLException is only logged, and -1 is returned.
     */
    public int removeFromDate(int days) {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "delete from WEBSERVICELOG " +
                    "where REQUESTTIMESTAMP < ?";

            Calendar cd = ABSCalendar.getInstance();
            cd.setTime(Timestamp.valueOf(LocalDateTime.now()));
            // Subtracting from DAY_OF_YEAR lets Calendar roll across month and year boundaries. A
            // negative days value puts the cutoff in the future.
            cd.add(Calendar.DAY_OF_YEAR, (-1 * days));
            Timestamp startTimestamp = new Timestamp(cd.getTime().getTime());

            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, startTimestamp);

            return stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error when removing records from web service log");
        } finally {
            DbUtils.close(stmt);
        }
        return -1;
    }

    /**
     * Patches an existing log with a call's outcome. CODE gets errorCode truncated to 20
     * characters, and RETURNCODE gets the HTTP status as text, so 404 becomes "404".
     */
    public void updateRequest(long webServiceLogId, int httpStatus, Object resultBody, String errorCode, String messageID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // DATA and MESSAGEID are set only when supplied, so the placeholder count varies from
            // 3 to 5; with a body but no message ID, for example, the ID is bound at position 4.
            String sqlStatement =
                    "update WEBSERVICELOG set CODE = ?, RETURNCODE = ? " +
                            (resultBody != null ? ", DATA = ?" : "") +
                            (!ABSStringUtils.isEmpty(messageID) ? ", MESSAGEID = ?" : "") +
                            " where WEBSERVICELOG_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setString(index++, ABSStringUtils.truncate(errorCode, 20));
            stmt.setString(index++, String.valueOf(httpStatus));

            StringReader stringReader = null;
            if (resultBody != null) {
                // ABSRestUtils.getValue converts the body to text, which is then streamed into the
                // DATA column.
                String text = ABSRestUtils.getValue(resultBody);
                stringReader = new StringReader(text);
                stmt.setCharacterStream(index++, stringReader, text.length());
            }

            if (!ABSStringUtils.isEmpty(messageID)) {
                stmt.setString(index++, messageID);
            }

            stmt.setLong(index++, webServiceLogId);

            stmt.executeUpdate();

            if (stringReader != null) {
                stringReader.close();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Records a CardConnect authorization response on an existing log, stamping RESPONSETIMESTAMP
     * with the current time and binding the other columns in SET order.
     */
    public void updateResponseFromClient(long webServiceLogId, ResponseEntity<CardConnectAuthorizationResponseObject> resultObject) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "         update WEBSERVICELOG WL\n" +
                "            set WL.RESPONSETIMESTAMP = ?,\n" +
                "             \t\tWL.DATA              = ?,\n" +
                "                WL.RETURNCODE        = ?,\n" +
                "                WL.CODE              = ?,\n" +
                "                WL.MESSAGE           = ?\n" +
                "          where WL.WEBSERVICELOG_ID = ?\n";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            CardConnectAuthorizationResponseObject resultBody = null;
            StringReader stringReader = null;
            // With a response, DATA holds the serialized body and RETURNCODE the HTTP status code
            // text. Without one, DATA is an empty string and RETURNCODE is ERROR.
            if (resultObject != null) {
                resultBody = resultObject.getBody();
                String text = new StringBuilder(ABSRestUtils.getValue(resultObject.getBody())).substring(0);
                stringReader = new StringReader(text);
                stmt.setCharacterStream(index++, stringReader, text.length());
                stmt.setString(index++, resultObject.getStatusCode().toString());
            } else {
                stmt.setString(index++, "");
                stmt.setString(index++, "ERROR");
            }

            // CODE and MESSAGE come from the body's response code and text, or are empty strings
            // when there is no response or its body is null.
            stmt.setString(index++, ((resultBody != null) ? resultBody.getResponseCode() : ""));
            stmt.setString(index++, ((resultBody != null) ? resultBody.getResponseText() : ""));

            stmt.setLong(index++, webServiceLogId);

            stmt.executeUpdate();

            if (stringReader != null) {
                stringReader.close();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


}
