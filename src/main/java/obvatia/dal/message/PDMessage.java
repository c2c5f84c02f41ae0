/*
 * Persists MESSAGE rows through the CREATE, LOAD, STORE and REMOVE strings that the constructor
 * hands to PersistenceDelegate, and links messages to documents through separate link tables.
 * create takes a new ID from getTableNextID("MESSAGE") and sets it on the message.
 * actionsAfterCreatePO then copies that ID, the type and the status into a MessageLog and saves it
 * with genericCreate. The link methods pick an insert statement by the link table's name and bind
 * document ID, message ID, current system user and timestamp. MESSAGE_CUSTOMER also takes a
 * message type, so it needs the WithMessageType method. getCollection always returns an empty list
 * and loadDetails does nothing.
 */
package obvatia.dal.message;

import obvatia.bl.message.Message;
import obvatia.bl.message.MessageLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDMessage extends PersistenceDelegate<Message> {

    /**
     * Each link insert lists four columns (document ID, message ID, system user, timestamp), and
     * getParams is given that count. Because these are static initializers, getParams must be a
     * static method.
     */
    private static final String INSERT_PO_MESS = "insert into PURCHASEORDERMESSAGE (PURCHASEORDERHEADER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) " + "values (" + getParams(4) + " )";
    private static final String INSERT_PN_MESS = "insert into PACKINGNOTEMESSAGE (PACKINGNOTE_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";
    private static final String INSERT_CN_MESS = "insert into CONSIGNMENTNOTEMESSAGE (CONSIGNMENTNOTE_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";
    private static final String INSERT_WO_MESS = "insert into WORKORDERMESSAGE (WORKORDER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";
    private static final String INSERT_IH_MESS = "insert into INVOICEHEADERMESSAGE (INVOICEHEADER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";
    private static final String INSERT_WEBORDER_MESS = "insert into WEBORDERMESSAGE (WEBORDER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";
    private static final String INSERT_INTERNETORDER_MESS = "insert into INTERNETORDERMESSAGE (INTERNETORDER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";
    /**
     * This is the only link statement with five columns, with the message type third, so only
     * createDocumentMessageLinkWithMessageType binds it correctly.
     */
    private static final String INSERT_MESSAGE_CUSTOMER = "insert into MESSAGE_CUSTOMER (CUSTOMER_ID, MESSAGE_ID, MESSAGE_TYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + " )";
    private static final String INSERT_CREDIT_CARD_TRANS_MESS = "insert into CREDITCARDTRANSMESSAGE (CREDITCARDTRANSACTION_ID , MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + " )";

    public PDMessage() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        // The SQL comes from the static helpers at the end of the class, and the column order
        // there fixes the bind order in create, store and loadInfo.
        LOAD = getSQLSelectOneRecord();
    }

    @Override
    public List<Message> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No selection is run for messages; callers always get an empty list regardless of the
        // criteria.
        return new ArrayList<Message>();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Message message) throws SQLException {
        int index = 1;

        ResultSet rs = null;
        try {
            stmt.setLong(1, message.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            // index is reset to 2 because column 1 of the select is MESSAGE_ID, which is already
            // on the message.
            index = 2;
            message.setBusinessUnitID(rs.getLong(index++));
            message.setMessageType(rs.getInt(index++));
            message.setMessageSource(rs.getString(index++));
            message.setStatus(rs.getInt(index++));
            message.setToBeSentDateTime(rs.getTimestamp(index++));
            message.setCreationUserID(rs.getLong(index++));
            message.setCreationTimeStamp(rs.getTimestamp(index++));
            message.setSystemUserID(rs.getLong(index++));
            message.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(Message message) throws ServerArchipelException {
    }

    @Override
    protected void actionsAfterCreatePO(Message obj) throws ServerArchipelException {
        MessageLog messageLog = new MessageLog();
        messageLog.setID(obj.getID());
        messageLog.setMessageType(obj.getMessageType());
        messageLog.setStatus(obj.getStatus());
        genericCreate(messageLog);
    }

    @Override
    public long create(PreparedStatement stmt, Message message, long sysUserID) throws SQLException {
        try {
            // The ID is taken before any parameter is bound because parameter 1 is the new
            // MESSAGE_ID; a failure here is rethrown as an SQLException with a message from the
            // resource bundle.
            message.setID(getTableNextID("MESSAGE"));
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
        }

        int index = 1;
        stmt.setLong(index++, message.getID());
        stmt.setLong(index++, message.getBusinessUnitID());
        stmt.setInt(index++, message.getMessageType());
        stmt.setString(index++, message.getMessageSource());
        stmt.setInt(index++, message.getStatus());
        stmt.setTimestamp(index++, message.getToBeSentDateTime());
        // sysUserID fills both CREATIONUSER_ID and SYSTEMUSER_ID, and both timestamps are set to
        // the current time, so the message's own creation fields are ignored on insert.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

        stmt.executeUpdate();

        return message.getID();
    }

    @Override
    public void store(PreparedStatement stmt, Message message, long sysUserID) throws SQLException {
        int index = 1;

        stmt.setLong(index++, message.getBusinessUnitID());
        stmt.setInt(index++, message.getMessageType());
        stmt.setString(index++, message.getMessageSource());
        stmt.setInt(index++, message.getStatus());
        stmt.setTimestamp(index++, message.getToBeSentDateTime());
        // The update does not touch CREATIONUSER_ID or CREATIONTIMESTAMP, so those keep their
        // values from create; only SYSTEMUSER_ID and TIMESTAMP are refreshed.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID is the eighth and last placeholder, the where clause of the update.
        stmt.setLong(index, message.getID());

        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Maps a link table name to its insert statement. The name "WebPortalFinancialDetails" selects
     * the CREDITCARDTRANSMESSAGE insert. Any other unmatched name yields an empty string, which
     * every caller passes straight to prepareStatement.
     */
    private static String getSqlInsertDocumentdMessageLink(String childTable) {
        String s;
        switch (childTable) {
            case "PURCHASEORDERMESSAGE":
                s = INSERT_PO_MESS;
                break;
            case "PACKINGNOTEMESSAGE":
                s = INSERT_PN_MESS;
                break;
            case "CONSIGNMENTNOTEMESSAGE":
                s = INSERT_CN_MESS;
                break;
            case "WORKORDERMESSAGE":
                s = INSERT_WO_MESS;
                break;
            case "INVOICEHEADERMESSAGE":
                s = INSERT_IH_MESS;
                break;
            case "WEBORDERMESSAGE":
                s = INSERT_WEBORDER_MESS;
                break;
            case "INTERNETORDERMESSAGE":
                s = INSERT_INTERNETORDER_MESS;
                break;
            case "MESSAGE_CUSTOMER":
                s = INSERT_MESSAGE_CUSTOMER;
                break;
            case "WebPortalFinancialDetails":
                s = INSERT_CREDIT_CARD_TRANS_MESS;
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Connect a message to a document.
     *
     * @param documentID, the document we are connecting the message to.
     * @param messageID, the message to be connected.
     * @param documentMessageLinkTable, the link table which connect the
     * document to the message.
     * @throws ServerArchipelException
     */
    public void createDocumentMessageLink(long documentID, long messageID, String documentMessageLinkTable) throws ServerArchipelException {

        // The connection belongs to the current Transaction; only the statement is closed in
        // finally.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int index = 1;
        String sqlStatement = getSqlInsertDocumentdMessageLink(documentMessageLinkTable);
        try {
            stmt = con.prepareStatement(sqlStatement);

            // These four binds match the four-column link statements; used with MESSAGE_CUSTOMER,
            // the fifth placeholder would be left unbound.
            stmt.setLong(index++, documentID);
            stmt.setLong(index++, messageID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();
        } catch (Exception e) {
            // Failures are handed to ExceptionHandlerServer instead of propagating as
            // SQLException.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Connect a message to different documents in batch mode.
     *
     * @param documentIDs, the list of different documents
     * @param messageID, the message to be connected.
     * @param documentMessageLinkTable, the link table which connect the
     * document to the message.
     * @throws ServerArchipelException
     */
    public void createDocumentMessageLinkInBatch(List<Long> documentIDs, long messageID, String documentMessageLinkTable) throws ServerArchipelException {

        // A null or empty list returns before any statement is prepared, so nothing is executed.
        if (documentIDs == null || documentIDs.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Parameter 1 is the document ID, which changes per row, so the shared values are bound
        // from parameter 2 onward.
        int index = 2;

        try {
            stmt = con.prepareStatement(getSqlInsertDocumentdMessageLink(documentMessageLinkTable));

            // JDBC keeps a parameter's value until it is set again, so message ID, user and
            // timestamp are bound once and reused by every batched row. Example: IDs [10, 11] add
            // rows (10, m, u, t) and (11, m, u, t) with one timestamp.
            stmt.setLong(index++, messageID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

            // Only parameter 1 is rebound before each addBatch; each document ID in the list adds
            // one row.
            for (long documentID : documentIDs) {
                stmt.setLong(1, documentID);
                stmt.addBatch();
            }
            stmt.executeBatch();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Connect a message to a document.
     *
     * @param documentID, the document we are connecting the message to.
     * @param messageID, the message to be connected.
     * @param messageType, the message type.
     * @param documentMessageLinkTable, the link table which connect the
     * document to the message.
     * @throws ServerArchipelException
     */
    public void createDocumentMessageLinkWithMessageType(long documentID, long messageID, int messageType, String documentMessageLinkTable) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int index = 1;
        String sqlStatement = getSqlInsertDocumentdMessageLink(documentMessageLinkTable);
        try {
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(index++, documentID);
            stmt.setLong(index++, messageID);
            // The message type is bound third, matching the column order of the MESSAGE_CUSTOMER
            // insert.
            stmt.setInt(index++, messageType);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Connect a message to different documents in batch mode.
     *
     * @param documentIDs, the list of documents to connect the message to.
     * @param messageID, the message to be connected.
     * @param documentMessageLinkTable, the link table which connect the
     * document to the message.
     * @throws ServerArchipelException
     */
    public void createDocumentMessageLinksInBatch(List<Long> documentIDs, long messageID, String documentMessageLinkTable) throws ServerArchipelException {

        // Unlike createDocumentMessageLinkInBatch, this method does not check the list first. A
        // null list throws a NullPointerException inside the try, which goes to
        // ExceptionHandlerServer.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int index = 1;
        String sqlStatement = getSqlInsertDocumentdMessageLink(documentMessageLinkTable);
        try {
            stmt = con.prepareStatement(sqlStatement);

            for (Long documentID : documentIDs) {
                // All four parameters are rebound for each document, so every row calls
                // getSysUserID again and gets its own timestamp.
                index = 1;
                stmt.setLong(index++, documentID);
                stmt.setLong(index++, messageID);
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
                stmt.addBatch();
            }
            stmt.executeBatch();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private static String getSQLSelectOneRecord() {
        // Column order here sets the read order in loadInfo: MESSAGE_ID first, then the nine
        // columns read from index 2.
        return " select MESSAGE_ID, BUSINESSUNIT_ID, MESSAGE_TYPE, MESSAGE_SOURCE, STATUS, " + "TOBESENT_DATETIME, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP " + " from MESSAGE " + " where MESSAGE_ID = ? ";
    }

    private static String getSQLInsert() {
        // Ten columns and ten placeholders, bound in this order by create.
        return " insert into MESSAGE " + " (MESSAGE_ID, BUSINESSUNIT_ID, MESSAGE_TYPE, MESSAGE_SOURCE, STATUS, " + "TOBESENT_DATETIME, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(10) + " )";
    }

    private static String getSQLUpdate() {
        // Seven assigned columns followed by the MESSAGE_ID key, eight parameters in all, bound in
        // this order by store.
        return " update MESSAGE " + " set  BUSINESSUNIT_ID = ?, MESSAGE_TYPE = ?, MESSAGE_SOURCE = ?, STATUS = ?, " + "TOBESENT_DATETIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where MESSAGE_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from MESSAGE" + " where MESSAGE_ID = ? ";
    }
}
