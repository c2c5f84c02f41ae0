/*
 * Keeps cost specifications, one code and description per row of CUSTOMERCOSTSPECIFICATION, with
 * ids from getTableNextID. The table has no audit columns, so create and store ignore sysUserID.
 * getCollection builds its select from LOAD by cutting off LOAD's where clause and returns the
 * rows ordered by CODE.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerCostSpecification (table CUSTOMERCOSTSPECIFICATION); the weighing categories per customer load it. */
@Repository
public class PDCustomerCostSpecification extends PersistenceDelegate<CustomerCostSpecification> {

    public PDCustomerCostSpecification() {
        this.TABLENAME = "CUSTOMERCOSTSPECIFICATION";
        this.CREATE = "insert into CUSTOMERCOSTSPECIFICATION (CUSTOMERCOSTSPECIFICATION_ID, CODE, DESCRIPTION) values (" + getParams(3) + ")";
        // getCollection cuts this text at " where " and reads its three columns by position, so
        // both that phrase and the column order must stay as they are.
        this.LOAD = "select CUSTOMERCOSTSPECIFICATION_ID, CODE, DESCRIPTION from CUSTOMERCOSTSPECIFICATION where CUSTOMERCOSTSPECIFICATION_ID = ?";
        this.STORE = "update CUSTOMERCOSTSPECIFICATION set CODE = ?, DESCRIPTION = ? where CUSTOMERCOSTSPECIFICATION_ID = ?";
        this.REMOVE = "delete from CUSTOMERCOSTSPECIFICATION where CUSTOMERCOSTSPECIFICATION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerCostSpecification obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCOSTSPECIFICATION");
        stmt.setLong(1, id);
        stmt.setString(2, obj.getCode());
        stmt.setString(3, obj.getDescription());
        // The insert's row count is not checked, and only store raises the 1403 exception for a
        // missing row.
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerCostSpecification obj, long sysUserID) throws Exception {
        stmt.setString(1, obj.getCode());
        stmt.setString(2, obj.getDescription());
        stmt.setLong(3, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerCostSpecification obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Column 1 is not read back, because the object already carries the id it was loaded
            // by.
            obj.setCode(rs.getString(2));
            obj.setDescription(rs.getString(3));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public List<CustomerCostSpecification> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        List<CustomerCostSpecification> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The statement becomes the select up to "from CUSTOMERCOSTSPECIFICATION", then "
            // where " and the criteria when there are any, then " order by CODE".
            stmt = Transaction.getConnection().prepareStatement(LOAD.substring(0, LOAD.indexOf(" where ")) + (sqlWhere == null ? "" : " where " + sqlWhere)
                    + " order by CODE");
            // Criteria variables are bound only when getSQLWhere gave a clause, and with null
            // criteria the select has no parameters.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row's id goes in through the constructor, so the list holds complete
                // objects without further loads.
                CustomerCostSpecification obj = new CustomerCostSpecification(rs.getLong(1));
                obj.setCode(rs.getString(2));
                obj.setDescription(rs.getString(3));
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
