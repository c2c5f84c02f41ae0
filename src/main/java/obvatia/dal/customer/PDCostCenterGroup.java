/*
 * Maps CostCenterGroup objects to COSTCENTERGROUP rows. FIELDS fixes the column order shared by
 * CREATE, LOAD and every select, and values() builds the non-key columns in that same order.
 * create binds those values after the key, and store binds them before the trailing key. read
 * turns one row into an object by position; loadInfo and select both use it, and select backs
 * getCollection and the customer finder.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the cost centre groups (table COSTCENTERGROUP). */
@Repository
public class PDCostCenterGroup extends PersistenceDelegate<CostCenterGroup> {

    /**
     * The ID must stay first: create binds it as parameter 1 and the values from 2, and read reads
     * the columns at these positions.
     */
    private static final String FIELDS = "COSTCENTERGROUP_ID, CUSTOMER_ID, CODE, DESCRIPTION, ADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDCostCenterGroup() {
        TABLENAME = "COSTCENTERGROUP";
        CREATE = "insert into COSTCENTERGROUP (" + FIELDS + ") values (" + getParams(7) + ")";
        // The set-clause order matches values(), with the key as the last parameter at
        // values.length + 1.
        STORE = "update COSTCENTERGROUP set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, ADDRESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTERGROUP_ID = ?";
        LOAD = "select " + FIELDS + " from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
        REMOVE = "delete from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CostCenterGroup obj, long sysUserID) {
        // References pass through DbUtils.idOf, and the timestamp is taken afresh on each call, so
        // create and store each stamp their own write time.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                obj.getCode(),
                obj.getDescription(),
                DbUtils.idOf(obj.getAddress()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CostCenterGroup obj, long sysUserID) throws Exception {
        // The key is fetched first and set on obj only after the insert runs.
        long id = getTableNextID(Transaction.getConnection(), "COSTCENTERGROUP");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is 2 because parameter 1 is the key, so CODE, values[1], goes to
            // parameter 3.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CostCenterGroup obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The six values take parameters 1 to 6, so the key binds at 7.
        stmt.setLong(values.length + 1, obj.getID());
        // Zero updated rows means the ID is gone, raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CostCenterGroup obj) throws Exception {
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

    private void read(ResultSet rs, CostCenterGroup obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // getLong gives 0 for NULL, so a stored 0 and a NULL both become no customer; the address
        // below is handled the same way.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        obj.setCode(rs.getString(3));
        obj.setDescription(rs.getString(4));
        long addressID = rs.getLong(5);
        obj.setAddress(addressID == 0 ? null : new Address(addressID));
        obj.setSystemUserID(rs.getLong(6));
        obj.setTimestamp(rs.getTimestamp(7));
    }

    @Override
    public List<CostCenterGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null or empty clause selects every row; otherwise where is prefixed with a leading
        // space, since the select ends right after the table name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of COSTCENTERGROUP for the clause (where, order by), bound to the criteria or to the values. */
    private List<CostCenterGroup> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CostCenterGroup> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from COSTCENTERGROUP" + clause);
            // With criteria the varargs are ignored; only a null sc binds values.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CostCenterGroup obj = new CostCenterGroup();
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

    /** The cost centre groups of the customer, by code. */
    public List<CostCenterGroup> getInfoCollection(long customerID) throws ServerArchipelException {
        return select(" where CUSTOMER_ID = ? order by CODE", null, customerID);
    }

    /** Whether a cost centre group uses the address. */
    public boolean existsCostCenterGroupWithAddress(long addressID) throws ServerArchipelException {
        // Any returned row means the address is in use.
        return !DbUtils.queryRows("select 1 from COSTCENTERGROUP where ADDRESS_ID = ?", addressID).isEmpty();
    }
}
