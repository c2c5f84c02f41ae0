/*
 * Persists CUSTOMERSURVEYTYPE rows, each pairing a customer with a survey type, last and next
 * survey dates, an interval and, once a survey is recorded, a contact person. The CRUD statements
 * leave out CUSTOMER_ID and CONTACTPERSON_ID. storeAll writes the customer after each create or
 * store, and updateCustomerSurveyTypeDate sets the contact person along with the last survey date.
 * Reads go through readRow, for one row in loadInfo or for many in selectList, which the customer
 * lookups and getCollection share. getContactPerson reads the stored contact person ID and loads
 * it through the delegate for ContactPerson.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerSurveyType (table CUSTOMERSURVEYTYPE). */
@Repository
public class PDCustomerSurveyType extends PersistenceDelegate<CustomerSurveyType> {

    public PDCustomerSurveyType() {
        this.TABLENAME = "CUSTOMERSURVEYTYPE";
        // CUSTOMER_ID is not in this insert; storeAll sets it straight after create.
        this.CREATE = "insert into CUSTOMERSURVEYTYPE (CUSTOMERSURVEYTYPE_ID, SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, LASTSURVEYDATE, NEXTSURVEYDATE, SURVEYINTERVAL) values (" + getParams(7) + ")";
        this.LOAD = "select CUSTOMERSURVEYTYPE_ID, SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, LASTSURVEYDATE, NEXTSURVEYDATE, SURVEYINTERVAL from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ?";
        this.STORE = "update CUSTOMERSURVEYTYPE set SURVEYTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, LASTSURVEYDATE = ?, NEXTSURVEYDATE = ?, SURVEYINTERVAL = ? where CUSTOMERSURVEYTYPE_ID = ?";
        this.REMOVE = "delete from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerSurveyType obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSURVEYTYPE");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The survey type is bound as the value DbUtils.idOf returns for it, through setObject
        // rather than setLong.
        stmt.setObject(index++, DbUtils.idOf(obj.getSurveyType()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setDate(index++, obj.getLastSurveyDate());
        stmt.setDate(index++, obj.getNextSurveyDate());
        // SURVEYINTERVAL is bound as a primitive int, so it cannot be written as NULL.
        stmt.setInt(index, obj.getSurveyInterval());
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerSurveyType obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setObject(index++, DbUtils.idOf(obj.getSurveyType()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setDate(index++, obj.getLastSurveyDate());
        stmt.setDate(index++, obj.getNextSurveyDate());
        stmt.setInt(index++, obj.getSurveyInterval());
        // The ID fills the where placeholder after the six set columns.
        stmt.setLong(index, obj.getID());
        // No updated row means the ID is unknown, and that is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerSurveyType obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The ID must be set beforehand, because it is the only lookup value.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerSurveyType obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // The column is checked with getObject first, so NULL gives a null survey type instead
            // of a reference with ID 0.
            obj.setSurveyType(rs.getObject(2) == null ? null : new obvatia.bl.customer.SurveyType(rs.getLong(2)));
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
            obj.setLastSurveyDate(rs.getDate(5));
            obj.setNextSurveyDate(rs.getDate(6));
            // A NULL interval reads as 0 under JDBC rules.
            obj.setSurveyInterval(rs.getInt(7));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerSurveyType> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerSurveyType> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended verbatim, so it must carry the where keyword, or be empty
            // for all rows.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERSURVEYTYPE_ID, SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, LASTSURVEYDATE, NEXTSURVEYDATE, SURVEYINTERVAL from CUSTOMERSURVEYTYPE " + where);
            for (int i = 0; i < values.length; i++) {
                // One value per placeholder, bound by position from index 1.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerSurveyType obj = new CustomerSurveyType();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerSurveyType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // With no criteria, or no clause, every row is selected.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerSurveyType> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERSURVEYTYPE_ID, SURVEYTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, LASTSURVEYDATE, NEXTSURVEYDATE, SURVEYINTERVAL from CUSTOMERSURVEYTYPE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerSurveyType obj = new CustomerSurveyType();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The contact person who answers the customer's surveys of the type, null when none is set. */
    public PersistentObject getContactPerson(long customerID, long surveyTypeID) throws ServerArchipelException {
        // Only rows that have a contact person are considered. The value -1 is passed as
        // queryLong's first argument, and any ID of 0 or below is treated as none.
        long id = DbUtils.queryLong(-1, "select CONTACTPERSON_ID from CUSTOMERSURVEYTYPE where CUSTOMER_ID = ? and SURVEYTYPE_ID = ? and CONTACTPERSON_ID is not null",
                customerID, surveyTypeID);
        if (id <= 0) {
            return null;
        }
        ContactPerson cp = new ContactPerson(id);
        // The contact person is passed to loadInfo of the delegate that getPersistenceDelegateByPO
        // returns for ContactPerson.class before it is returned, so it is not returned with only
        // its ID set.
        getPersistenceDelegateByPO(ContactPerson.class).loadInfo(cp);
        return cp;
    }

    /** The customer's survey type (of the survey type when given), the first one; null when it has none. */
    public CustomerSurveyType getCustomerSurveyTypeForSurveyType(long customerID, Long surveyTypeID, java.util.Date date, boolean loadDates, boolean onlyOne)
            throws ServerArchipelException {
        // Without a survey type the lookup covers all of the customer's rows. Ordering by ID
        // returns the lowest, so rows 5 and 8 give row 5.
        List<CustomerSurveyType> list = surveyTypeID == null ? selectList("where CUSTOMER_ID = ? order by CUSTOMERSURVEYTYPE_ID", customerID)
                : selectList("where CUSTOMER_ID = ? and SURVEYTYPE_ID = ? order by CUSTOMERSURVEYTYPE_ID", customerID, surveyTypeID);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<CustomerSurveyType> loadAll(long customerID) throws ServerArchipelException {
        // The customer's rows come sorted by survey type ID.
        return selectList("where CUSTOMER_ID = ? order by SURVEYTYPE_ID", customerID);
    }

    /** Stores the customer's survey types: new ones created for the customer, the others updated. */
    public void storeAll(long customerID, List surveyTypes) throws ServerArchipelException {
        // A null list is treated as empty, so nothing is written.
        for (Object o : surveyTypes == null ? new ArrayList<>() : surveyTypes) {
            CustomerSurveyType cst = (CustomerSurveyType) o;
            // An ID of 0 or below marks an unsaved object, which is created; the update below
            // relies on it then carrying its new ID.
            if (cst.getID() <= 0) {
                create(cst);
            } else {
                store(cst);
            }
            // This runs for new and existing rows alike, because neither CREATE nor STORE writes
            // CUSTOMER_ID.
            DbUtils.update("update CUSTOMERSURVEYTYPE set CUSTOMER_ID = ? where CUSTOMERSURVEYTYPE_ID = ?", customerID, cst.getID());
        }
    }

    /** Records the survey of the type done on the date with the contact person. */
    public void updateCustomerSurveyTypeDate(long customerID, long contactPersonID, long surveyTypeID, java.util.Date date) throws ServerArchipelException {
        // The date is converted to java.sql.Date from its milliseconds, and a contact person ID of
        // 0 or below is written as NULL. Every row of the customer with that survey type is
        // updated, and no updated-row count is checked.
        DbUtils.update("update CUSTOMERSURVEYTYPE set LASTSURVEYDATE = ?, CONTACTPERSON_ID = ? where CUSTOMER_ID = ? and SURVEYTYPE_ID = ?",
                date == null ? null : new java.sql.Date(date.getTime()), contactPersonID > 0 ? contactPersonID : null, customerID, surveyTypeID);
    }
}
