/*
 * Maps compliancy template lines between the COMPLIANCYTEMPLATELINE table and
 * CompliancyTemplateLine objects. It fills in the SQL texts, parameter binding and row reading
 * that the generic create, load, store and remove flow of PersistenceDelegate relies on. create
 * and store bind their values in the exact placeholder order of CREATE and STORE. loadInfo,
 * selectList and getCollection all read through readRow, so their column lists must stay in the
 * same order as LOAD. The template and contract attribute arrive as objects holding only an id,
 * and loadAllWithDetails loads the attributes fully afterwards.
 */
package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.CompliancyTemplateLine;
import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CompliancyTemplateLine (table COMPLIANCYTEMPLATELINE). */
@Repository
public class PDCompliancyTemplateLine extends PersistenceDelegate<CompliancyTemplateLine> {

    /**
     * The SQL texts set here are what the base class prepares before calling create, store and
     * loadInfo, so their placeholder order is the binding order those methods follow.
     */
    public PDCompliancyTemplateLine() {
        this.TABLENAME = "COMPLIANCYTEMPLATELINE";
        this.CREATE = "insert into COMPLIANCYTEMPLATELINE (COMPLIANCYTEMPLATELINE_ID, COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select COMPLIANCYTEMPLATELINE_ID, COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATELINE_ID = ?";
        this.STORE = "update COMPLIANCYTEMPLATELINE set COMPLIANCYTEMPLATE_ID = ?, CONTRACTATTRIBUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMPLIANCYTEMPLATELINE_ID = ?";
        this.REMOVE = "delete from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATELINE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CompliancyTemplateLine obj, long sysUserID) throws Exception {
        // The new key is taken before the insert runs; obj receives it only after execute returns,
        // so an insert that throws leaves the object without this id.
        long id = getTableNextID(Transaction.getConnection(), "COMPLIANCYTEMPLATELINE");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getCompliancyTemplate());
        setRef(stmt, index++, obj.getContractAttribute());
        stmt.setLong(index++, sysUserID);
        // index is not incremented because the timestamp is the fifth and last placeholder. Both
        // audit columns come from the caller's user id and the server's current local time, not
        // from obj.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CompliancyTemplateLine obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getCompliancyTemplate());
        setRef(stmt, index++, obj.getContractAttribute());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The key binds the where placeholder, which comes after the four set columns in STORE.
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this id; this is raised as an SQLException with
        // vendor code 1403 instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CompliancyTemplateLine obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An id with no row raises the same vendor-code-1403 SQLException that store uses.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CompliancyTemplateLine obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for SQL NULL, so wasNull decides whether a reference is set. For
            // example, a NULL template column gives 0 with wasNull true, so no
            // CompliancyTemplate(0) is created and the field is left as it was.
            long compliancyTemplateID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setCompliancyTemplate(new CompliancyTemplate(compliancyTemplateID));
            }
            long contractAttributeID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setContractAttribute(new ContractAttribute(contractAttributeID));
            }
            // A NULL SYSTEMUSER_ID reads as 0.
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CompliancyTemplateLine> selectList(String where, Object... values) throws ServerArchipelException {
        List<CompliancyTemplateLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is pasted into the SQL as given, so it must start with "where" (or be empty to
            // get every row); values[0] binds the first placeholder, values[1] the second, and so
            // on.
            stmt = Transaction.getConnection().prepareStatement("select COMPLIANCYTEMPLATELINE_ID, COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from COMPLIANCYTEMPLATELINE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CompliancyTemplateLine obj = new CompliancyTemplateLine();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle; whenever that call returns, the method
            // returns the rows read up to the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path, including after a failed
            // query.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CompliancyTemplateLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Without criteria, or when getSQLWhere yields no where text, every row is selected
        // through selectList("").
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CompliancyTemplateLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select COMPLIANCYTEMPLATELINE_ID, COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from COMPLIANCYTEMPLATELINE where " + sqlWhere);
            // Binds the criteria's values to the placeholders that getSQLWhere wrote into
            // sqlWhere, so both must come from the same sc.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CompliancyTemplateLine obj = new CompliancyTemplateLine();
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

    /**
     * A missing reference binds SQL NULL typed as NUMERIC; otherwise only the referenced object's
     * id is written.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The template's lines with their contract attributes loaded. */
    public List<CompliancyTemplateLine> loadAllWithDetails(long compliancyTemplateID) throws ServerArchipelException {
        // The template's lines come back ordered by line id. Each line's attribute is then loaded
        // through the ContractAttribute delegate, which costs one extra query per line that has an
        // attribute.
        List<CompliancyTemplateLine> lines = selectList("where COMPLIANCYTEMPLATE_ID = ? order by COMPLIANCYTEMPLATELINE_ID", compliancyTemplateID);
        for (CompliancyTemplateLine line : lines) {
            if (line.getContractAttribute() != null) {
                getPersistenceDelegateByPO(ContractAttribute.class).loadInfo(line.getContractAttribute());
            }
        }
        return lines;
    }

    /**
     * Deletes every line of the template in one statement; unlike store, zero matching rows is not
     * treated as an error.
     */
    public void removeAll(long compliancyTemplateID) throws ServerArchipelException {
        DbUtils.update("delete from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATE_ID = ?", compliancyTemplateID);
    }
}
