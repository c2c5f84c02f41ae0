/*
 * Reads and writes overuse history rows, which hold the contract, delivered, billed, comparison
 * and overuse quantities. Each row also has a delivery date, year and week, and optional links to
 * an email document, a product list line, a packing note line and a service employee. create,
 * store and loadInfo use caller-prepared statements from the constructor's templates, and
 * selectList and getCollection read rows through readRow. The seventeen columns keep one order in
 * CREATE, LOAD, STORE and readRow, so every index depends on it. existsOveruseHistoryForPLPD
 * checks for history by year and week.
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
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of OveruseHistory (table OVERUSEHISTORY). */
@Repository
public class PDOveruseHistory extends PersistenceDelegate<OveruseHistory> {

    public PDOveruseHistory() {
        this.TABLENAME = "OVERUSEHISTORY";
        // Seventeen columns and getParams(17) must stay equal, and their order sets the index
        // sequence in create.
        this.CREATE = "insert into OVERUSEHISTORY (OVERUSEHISTORY_ID, BILLEDQTY, COMPARISONQTY, CONTRACTQTY, CREATIONTIMESTAMP, DELIVEREDQTY, DELIVERYDATE, EMAILDOCUMENT_ID, OVERUSEQTY, OVERUSETYPE, PLPD_ID, PACKINGNOTELINE_ID, SERVICEEMPLOYEE_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
        this.LOAD = "select OVERUSEHISTORY_ID, BILLEDQTY, COMPARISONQTY, CONTRACTQTY, CREATIONTIMESTAMP, DELIVEREDQTY, DELIVERYDATE, EMAILDOCUMENT_ID, OVERUSEQTY, OVERUSETYPE, PLPD_ID, PACKINGNOTELINE_ID, SERVICEEMPLOYEE_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from OVERUSEHISTORY where OVERUSEHISTORY_ID = ?";
        this.STORE = "update OVERUSEHISTORY set BILLEDQTY = ?, COMPARISONQTY = ?, CONTRACTQTY = ?, CREATIONTIMESTAMP = ?, DELIVEREDQTY = ?, DELIVERYDATE = ?, EMAILDOCUMENT_ID = ?, OVERUSEQTY = ?, OVERUSETYPE = ?, PLPD_ID = ?, PACKINGNOTELINE_ID = ?, SERVICEEMPLOYEE_ID = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OVERUSEHISTORY_ID = ?";
        this.REMOVE = "delete from OVERUSEHISTORY where OVERUSEHISTORY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, OveruseHistory obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "OVERUSEHISTORY");
        int index = 1;
        // The ID takes index 1, and the sixteen values after it run up to the timestamp at 17.
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getBilledQty());
        stmt.setInt(index++, obj.getComparisonQty());
        stmt.setInt(index++, obj.getContractQty());
        // The creation timestamp is taken from obj and kept across updates, while TIMESTAMP below
        // is always the current time.
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setInt(index++, obj.getDeliveredQty());
        // A null delivery date is written as NULL; otherwise only its date part is stored.
        stmt.setDate(index++, obj.getDeliveryDate() == null ? null : new java.sql.Date(obj.getDeliveryDate().getTime()));
        // The four references go through setRef, so a missing link is stored as NULL rather than
        // 0.
        setRef(stmt, index++, obj.getEmailDocument());
        stmt.setInt(index++, obj.getOveruseQty());
        stmt.setInt(index++, obj.getOveruseType());
        setRef(stmt, index++, obj.getPLPD());
        setRef(stmt, index++, obj.getPackingNoteLine());
        setRef(stmt, index++, obj.getServiceEmployee());
        stmt.setInt(index++, obj.getWeek());
        stmt.setInt(index++, obj.getYear());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, OveruseHistory obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getBilledQty());
        stmt.setInt(index++, obj.getComparisonQty());
        stmt.setInt(index++, obj.getContractQty());
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setInt(index++, obj.getDeliveredQty());
        stmt.setDate(index++, obj.getDeliveryDate() == null ? null : new java.sql.Date(obj.getDeliveryDate().getTime()));
        setRef(stmt, index++, obj.getEmailDocument());
        stmt.setInt(index++, obj.getOveruseQty());
        stmt.setInt(index++, obj.getOveruseType());
        setRef(stmt, index++, obj.getPLPD());
        setRef(stmt, index++, obj.getPackingNoteLine());
        setRef(stmt, index++, obj.getServiceEmployee());
        stmt.setInt(index++, obj.getWeek());
        stmt.setInt(index++, obj.getYear());
        stmt.setLong(index++, sysUserID);
        // After the sixteen values the index reaches 17, the ID placeholder in the where clause of
        // STORE.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means no row has this ID, and that raises an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, OveruseHistory obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement stays with the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, OveruseHistory obj) throws SQLException {
            // Column positions follow LOAD and selectList, so a column added to one must be added
            // to all three.
            obj.setID(rs.getLong(1));
            obj.setBilledQty(rs.getInt(2));
            obj.setComparisonQty(rs.getInt(3));
            obj.setContractQty(rs.getInt(4));
            obj.setCreationTimestamp(rs.getTimestamp(5));
            obj.setDeliveredQty(rs.getInt(6));
            obj.setDeliveryDate(rs.getDate(7));
            long emailDocumentID = rs.getLong(8);
            // wasNull leaves a NULL link unset, while a stored 0 still yields a reference with ID
            // 0.
            if (!rs.wasNull()) {
                obj.setEmailDocument(new EmailDocument(emailDocumentID));
            }
            obj.setOveruseQty(rs.getInt(9));
            obj.setOveruseType(rs.getInt(10));
            long pLPDID = rs.getLong(11);
            if (!rs.wasNull()) {
                obj.setPLPD(new ProductListPerDistributionPoint(pLPDID));
            }
            long packingNoteLineID = rs.getLong(12);
            if (!rs.wasNull()) {
                obj.setPackingNoteLine(new PackingNoteLine(packingNoteLineID));
            }
            long serviceEmployeeID = rs.getLong(13);
            if (!rs.wasNull()) {
                obj.setServiceEmployee(new Employee(serviceEmployeeID));
            }
            obj.setWeek(rs.getInt(14));
            obj.setYear(rs.getInt(15));
            obj.setSystemUserID(rs.getLong(16));
            obj.setTimestamp(rs.getTimestamp(17));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<OveruseHistory> selectList(String where, Object... values) throws ServerArchipelException {
        List<OveruseHistory> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after a space, so an empty where reads every row, and
            // each value binds from index 1 in order.
            stmt = Transaction.getConnection().prepareStatement("select OVERUSEHISTORY_ID, BILLEDQTY, COMPARISONQTY, CONTRACTQTY, CREATIONTIMESTAMP, DELIVEREDQTY, DELIVERYDATE, EMAILDOCUMENT_ID, OVERUSEQTY, OVERUSETYPE, PLPD_ID, PACKINGNOTELINE_ID, SERVICEEMPLOYEE_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from OVERUSEHISTORY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                OveruseHistory obj = new OveruseHistory();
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

    public List<OveruseHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Null criteria, or criteria whose where is null, read the whole table.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<OveruseHistory> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select OVERUSEHISTORY_ID, BILLEDQTY, COMPARISONQTY, CONTRACTQTY, CREATIONTIMESTAMP, DELIVEREDQTY, DELIVERYDATE, EMAILDOCUMENT_ID, OVERUSEQTY, OVERUSETYPE, PLPD_ID, PACKINGNOTELINE_ID, SERVICEEMPLOYEE_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from OVERUSEHISTORY where " + sqlWhere);
            // The criteria bind the parameters of the where clause they produced.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                OveruseHistory obj = new OveruseHistory();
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            // Keeps the foreign key column empty for a missing reference.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** True when overuse history exists for the product list line in the week of the date. */
    public boolean existsOveruseHistoryForPLPD(long plpdID, java.util.Date date) throws ServerArchipelException {
        // date must be non-null; year and week both come from ABSDateUtils on the same date, so a
        // row matches when its YEAR and WEEK equal that date's.
        java.sql.Date day = new java.sql.Date(date.getTime());
        return DbUtils.queryLong(0, "select count(*) from OVERUSEHISTORY where PLPD_ID = ? and YEAR = ? and WEEK = ?", plpdID,
                obvatia.util.ABSDateUtils.getYearNumber(day), obvatia.util.ABSDateUtils.getWeekNumber(day)) > 0;
    }
}
