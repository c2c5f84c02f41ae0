/*
 * Maps CostCenterSpecialCharge objects, which link a cost center, its customer and a special
 * charge, to COSTCENTERSPECIALCHARGE rows. FIELDS gives the column order for CREATE, LOAD and
 * selects, and values() produces the non-key columns in that order. create binds them after the
 * key and store before the trailing key, while read turns a row back into an object by position.
 * Besides the generic getCollection, the class lists a cost center's charges and deletes a link by
 * its three references. It also offers the customer's special charges not yet linked to a cost
 * center, as unsaved objects.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the special charges per cost centre (table COSTCENTERSPECIALCHARGE). */
@Repository
public class PDCostCenterSpecialCharge extends PersistenceDelegate<CostCenterSpecialCharge> {

    /**
     * The ID must stay first: create binds it as parameter 1 and read takes it from column 1.
     */
    private static final String FIELDS = "COSTCENTERSPECIALCHARGE_ID, COSTCENTER_ID, CUSTOMER_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDCostCenterSpecialCharge() {
        TABLENAME = "COSTCENTERSPECIALCHARGE";
        CREATE = "insert into COSTCENTERSPECIALCHARGE (" + FIELDS + ") values (" + getParams(6) + ")";
        // The set-clause order matches values(), with the key last at values.length + 1.
        STORE = "update COSTCENTERSPECIALCHARGE set COSTCENTER_ID = ?, CUSTOMER_ID = ?, SPECIALCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTERSPECIALCHARGE_ID = ?";
        LOAD = "select " + FIELDS + " from COSTCENTERSPECIALCHARGE where COSTCENTERSPECIALCHARGE_ID = ?";
        REMOVE = "delete from COSTCENTERSPECIALCHARGE where COSTCENTERSPECIALCHARGE_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CostCenterSpecialCharge obj, long sysUserID) {
        // References pass through DbUtils.idOf, and the timestamp is taken afresh on every call,
        // so each write carries its own time.
        return new Object[] {DbUtils.idOf(obj.getCostCenter()),
                DbUtils.idOf(obj.getCustomer()),
                DbUtils.idOf(obj.getSpecialCharge()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CostCenterSpecialCharge obj, long sysUserID) throws Exception {
        // The key is fetched first and set on obj only after the insert runs.
        long id = getTableNextID(Transaction.getConnection(), "COSTCENTERSPECIALCHARGE");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is 2 because parameter 1 is the key, so SPECIALCHARGE_ID, values[2], goes
            // to parameter 4.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CostCenterSpecialCharge obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The five values take parameters 1 to 5, so the key binds at 6.
        stmt.setLong(values.length + 1, obj.getID());
        // Zero updated rows means the ID is gone, raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CostCenterSpecialCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row raises the same SQLException as store.
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, CostCenterSpecialCharge obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long costCenterID = rs.getLong(2);
        // Each reference is an ID-only object, and an ID of 0, which getLong also returns for
        // NULL, becomes null.
        obj.setCostCenter(costCenterID == 0 ? null : new CostCenter(costCenterID));
        long customerID = rs.getLong(3);
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        long specialChargeID = rs.getLong(4);
        obj.setSpecialCharge(specialChargeID == 0 ? null : new SpecialCharge(specialChargeID));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<CostCenterSpecialCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null or empty clause selects every row; otherwise where is prefixed with a space,
        // since the select ends at the table name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of COSTCENTERSPECIALCHARGE for the clause (where, order by), bound to the criteria or to the values. */
    private List<CostCenterSpecialCharge> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CostCenterSpecialCharge> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from COSTCENTERSPECIALCHARGE" + clause);
            // With criteria the varargs are ignored; only a null sc binds values.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CostCenterSpecialCharge obj = new CostCenterSpecialCharge();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public void removeCostCenterSpecialCharge(long costCenterID, long customerID, long specialChargeID) throws ServerArchipelException {
        // Every row carrying all three IDs is deleted, so duplicate links go together.
        DbUtils.update("delete from COSTCENTERSPECIALCHARGE where COSTCENTER_ID = ? and CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?",
                costCenterID, customerID, specialChargeID);
    }

    /** The special charges of the cost centre's customer that the cost centre does not have yet (unsaved objects). */
    public List<CostCenterSpecialCharge> getAllAvailableCostCenterSpecialCharges(long costCenterID) throws ServerArchipelException {
        List<CostCenterSpecialCharge> result = new ArrayList<>();
        // The join finds the customer's special charges through the cost center's CUSTOMER_ID, and
        // not exists drops those the cost center already links; an unknown cost center yields
        // nothing.
        for (Object[] row : DbUtils.queryRows("select CSC.CUSTOMER_ID, CSC.SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE CSC "
                + "join COSTCENTER CC on CC.CUSTOMER_ID = CSC.CUSTOMER_ID where CC.COSTCENTER_ID = ? and not exists (select 1 "
                + "from COSTCENTERSPECIALCHARGE CCS where CCS.COSTCENTER_ID = CC.COSTCENTER_ID and CCS.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID) "
                + "order by CSC.SPECIALCHARGE_ID", costCenterID)) {
            // ID -1 marks the object as unsaved; create ignores it and assigns a fresh key.
            CostCenterSpecialCharge charge = new CostCenterSpecialCharge(-1);
            charge.setCostCenter(new CostCenter(costCenterID));
            // By the join the customer is always the cost center's own customer.
            charge.setCustomer(new Customer(DbUtils.asLong(row[0])));
            charge.setSpecialCharge(new SpecialCharge(DbUtils.asLong(row[1])));
            result.add(charge);
        }
        return result;
    }

    public List<CostCenterSpecialCharge> getCostCenterSpecialCharges(long costCenterID) throws ServerArchipelException {
        // Ordered by special charge ID, like the list of available charges.
        return select(" where COSTCENTER_ID = ? order by SPECIALCHARGE_ID", null, costCenterID);
    }
}
