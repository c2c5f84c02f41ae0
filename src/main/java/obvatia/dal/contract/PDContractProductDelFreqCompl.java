/*
 * Persists ContractProductDelFreqCompl rows, each holding a contract product reference, a
 * compliancy status and a delivery frequency, in CONTRACTPRODUCTDELFREQCOMPL. The values array
 * supplies the five columns after the ID: create binds it from parameter 2 after a new ID from
 * getTableNextID, and store binds it from parameter 1 and puts the ID at parameter 6. read maps
 * rows back in FIELDS order and turns a zero contract product ID into null. select runs every list
 * query and binds either SelectionCriteria or plain values. The standard delivery line lookup
 * follows joins from a delivery line to the contract product of its customer product list.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the delivery frequency compliancy of the contract products (table CONTRACTPRODUCTDELFREQCOMPL). */
@Repository
public class PDContractProductDelFreqCompl extends PersistenceDelegate<ContractProductDelFreqCompl> {

    /**
     * COMPLIANCYSTATUS comes before DELIVERYFREQUENCY here, in values and in read at indexes 3 and
     * 4. Because both columns are ints, swapping them in only one place would go unnoticed and
     * silently mix the two values.
     */
    private static final String FIELDS = "CONTRACTPRODUCTDELFREQCOMPL_ID, CONTRACTPRODUCT_ID, COMPLIANCYSTATUS, DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractProductDelFreqCompl() {
        TABLENAME = "CONTRACTPRODUCTDELFREQCOMPL";
        CREATE = "insert into CONTRACTPRODUCTDELFREQCOMPL (" + FIELDS + ") values (" + getParams(6) + ")";
        STORE = "update CONTRACTPRODUCTDELFREQCOMPL set CONTRACTPRODUCT_ID = ?, COMPLIANCYSTATUS = ?, DELIVERYFREQUENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTDELFREQCOMPL_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCTDELFREQCOMPL_ID = ?";
        REMOVE = "delete from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCTDELFREQCOMPL_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractProductDelFreqCompl obj, long sysUserID) {
        // Element 0 is bound at parameter 2 in create and at parameter 1 in store.
        return new Object[] {DbUtils.idOf(obj.getContractProduct()),
                obj.getCompliancyStatus(),
                obj.getDeliveryFrequency(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductDelFreqCompl obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTDELFREQCOMPL");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is i + 2 because parameter 1 is the new ID; for example,
            // DELIVERYFREQUENCY at i = 2 goes to parameter 4.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductDelFreqCompl obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE has five SET markers, so the ID goes at values.length + 1, which is 6.
        stmt.setLong(values.length + 1, obj.getID());
        // When no row has the ID, executeUpdate returns 0 and this raises the same SQLException
        // that loadInfo raises for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductDelFreqCompl obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, ContractProductDelFreqCompl obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractProductID = rs.getLong(2);
        // rs.getLong reads an SQL NULL as 0, so NULL and a stored zero both leave the contract
        // product null.
        obj.setContractProduct(contractProductID == 0 ? null : new ContractProduct(contractProductID));
        obj.setCompliancyStatus(rs.getInt(3));
        obj.setDeliveryFrequency(rs.getInt(4));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<ContractProductDelFreqCompl> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // Null criteria, or a null or empty where, select every row; the leading space keeps the
        // clause apart from the table name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTPRODUCTDELFREQCOMPL for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractProductDelFreqCompl> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractProductDelFreqCompl> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTPRODUCTDELFREQCOMPL" + clause);
            if (sc != null) {
                // When criteria are given, the values argument is ignored.
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductDelFreqCompl obj = new ContractProductDelFreqCompl();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The compliancy of the contract product that the standard delivery line's product line is linked to, null when there is none. */
    public ContractProductDelFreqCompl getStandardDeliveryLineCompliancyFromLinkedContractProduct(long standardDeliveryLineID) throws ServerArchipelException {
        // The subselect goes from STANDARDDELIVERYLINE to its PRODUCTLISTPERDISTRIBPOINT, then to
        // that point's PRODUCTLISTPERCUSTOMER, and takes that list's CONTRACTPRODUCT_ID; the outer
        // select returns the compliancy rows of that contract product.
        List<ContractProductDelFreqCompl> list = select(" where CONTRACTPRODUCT_ID in (select PLPC.CONTRACTPRODUCT_ID from STANDARDDELIVERYLINE SDL "
                + "join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
                + "join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPD.PRODUCTLISTPERCUSTOMER_ID where SDL.STANDARDDELIVERYLINE_ID = ?)", null, standardDeliveryLineID);
        // Only the first row is returned; without an order by, the database decides which one it
        // is when there are several.
        return list.isEmpty() ? null : list.get(0);
    }
}
