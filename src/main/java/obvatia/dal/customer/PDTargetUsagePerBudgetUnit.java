package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of TargetUsagePerBudgetUnit (table TARGETUSAGEPERBUDGETUNIT). */
@Repository
public class PDTargetUsagePerBudgetUnit extends PersistenceDelegate<TargetUsagePerBudgetUnit> {

    public PDTargetUsagePerBudgetUnit() {
        this.TABLENAME = "TARGETUSAGEPERBUDGETUNIT";
        this.CREATE = "insert into TARGETUSAGEPERBUDGETUNIT (TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
        this.LOAD = "select TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
        this.STORE = "update TARGETUSAGEPERBUDGETUNIT set BUDGETUNIT = ?, DEPARTMENT_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, TARGETUSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TARGETUSAGEPERBUDGETUNIT_ID = ?";
        this.REMOVE = "delete from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "TARGETUSAGEPERBUDGETUNIT");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getBudgetUnit());
        setRef(stmt, index++, obj.getDepartment());
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setString(index++, obj.getTargetUsage());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getBudgetUnit());
        setRef(stmt, index++, obj.getDepartment());
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setString(index++, obj.getTargetUsage());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, TargetUsagePerBudgetUnit obj) throws Exception {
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
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, TargetUsagePerBudgetUnit obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setBudgetUnit(rs.getString(2));
            long departmentID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setDepartment(new Department(departmentID));
            }
            long finishingMethodID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            long productID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            long sizeDefinitionID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            obj.setTargetUsage(rs.getString(7));
            obj.setSystemUserID(rs.getLong(8));
            obj.setTimestamp(rs.getTimestamp(9));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<TargetUsagePerBudgetUnit> selectList(String where, Object... values) throws ServerArchipelException {
        List<TargetUsagePerBudgetUnit> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                TargetUsagePerBudgetUnit obj = new TargetUsagePerBudgetUnit();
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

    public List<TargetUsagePerBudgetUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<TargetUsagePerBudgetUnit> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                TargetUsagePerBudgetUnit obj = new TargetUsagePerBudgetUnit();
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
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }
}
