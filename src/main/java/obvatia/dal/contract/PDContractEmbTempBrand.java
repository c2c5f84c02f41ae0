/*
 * Maps ContractEmbTempBrand objects to CONTRACTEMBTEMPBRAND rows through the SQL strings the
 * constructor hands to PersistenceDelegate, whose create, store and loadInfo hooks bind and read
 * them. create draws a new ID from getTableNextID, and store rewrites every column by ID. Both
 * stamp the current user and time through values. All reads go through read, which turns a zero
 * foreign key into a null reference. getAvailableContractEmblemTemplatesForBrand builds the choice
 * list for a brand by adding unsaved links for templates that no brand holds yet.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractBrand;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the link of a contract brand and the contract's a contract emblem template (table CONTRACTEMBTEMPBRAND); an item belongs to one brand at most, an item of no brand is brandless. */
@Repository
public class PDContractEmbTempBrand extends PersistenceDelegate<ContractEmbTempBrand> {

    /**
     * Column order shared by CREATE, LOAD and read. The values array and the index arithmetic in
     * create and store depend on this exact order.
     */
    private static final String FIELDS = "CONTRACTEMBTEMPBRAND_ID, CONTRACTBRAND_ID, CONTRACTEMBTEMP_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractEmbTempBrand() {
        TABLENAME = "CONTRACTEMBTEMPBRAND";
        CREATE = "insert into CONTRACTEMBTEMPBRAND (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update CONTRACTEMBTEMPBRAND set CONTRACTBRAND_ID = ?, CONTRACTEMBTEMP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPBRAND_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTEMBTEMPBRAND where CONTRACTEMBTEMPBRAND_ID = ?";
        REMOVE = "delete from CONTRACTEMBTEMPBRAND where CONTRACTEMBTEMPBRAND_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractEmbTempBrand obj, long sysUserID) {
        // The timestamp is taken at call time, so each create or store replaces the previous one
        // with the time of this write.
        return new Object[] {DbUtils.idOf(obj.getContractBrand()),
                DbUtils.idOf(obj.getContractEmbTemp()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractEmbTempBrand obj, long sysUserID) throws Exception {
        // The ID is drawn before binding, and the object only receives it after executeUpdate has
        // returned without throwing.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPBRAND");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Parameter 1 holds the ID, so the four values fill parameters 2 to 5.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractEmbTempBrand obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE lists the four values first and the ID last, so the ID goes to parameter 5, which
        // is values.length plus one.
        stmt.setLong(values.length + 1, obj.getID());
        // No updated row means no row has this ID, and that is reported as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractEmbTempBrand obj) throws Exception {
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

    private void read(ResultSet rs, ContractEmbTempBrand obj) throws SQLException {
        // getLong gives 0 for SQL NULL, so a key of 0 becomes a null reference rather than an
        // object with ID 0.
        obj.setID(rs.getLong(1));
        long contractBrandID = rs.getLong(2);
        obj.setContractBrand(contractBrandID == 0 ? null : new ContractBrand(contractBrandID));
        long contractEmbTempID = rs.getLong(3);
        obj.setContractEmbTemp(contractEmbTempID == 0 ? null : new ContractEmbTemp(contractEmbTempID));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<ContractEmbTempBrand> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null or empty where clause selects every row. sc is passed on either way, so select
        // binds through doBindVariables whenever criteria exist.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTEMBTEMPBRAND for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractEmbTempBrand> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractEmbTempBrand> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTEMBTEMPBRAND" + clause);
            // Criteria take priority; the varargs are only bound when sc is null.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractEmbTempBrand obj = new ContractEmbTempBrand();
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

    /** The a contract emblem template of the contract that belong to no other brand, as links to the brand (the existing links and new ones). */
    public List<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException {
        // Starts from the links already stored under this CONTRACTBRAND_ID, then appends the
        // candidates.
        List<ContractEmbTempBrand> result = select(" where CONTRACTBRAND_ID = ?", null, brandID);
        // Only the contract's templates with no link to any brand come back, ordered by ID. A
        // template already held by another brand, or by this one, is therefore never added again.
        for (Long id : DbUtils.queryLongs("select I.CONTRACTEMBTEMP_ID from CONTRACTEMBTEMP I where I.CONTRACT_ID = ? and not exists (select 1 from CONTRACTEMBTEMPBRAND L "
                + "where L.CONTRACTEMBTEMP_ID = I.CONTRACTEMBTEMP_ID) order by I.CONTRACTEMBTEMP_ID", contractID)) {
            // Candidates carry ID -1 and are only built here, not inserted. Example: for a
            // contract with templates 4, 5 and 6, where 4 links to this brand and 5 to another,
            // the result is the stored link for 4 followed by a new link for 6.
            ContractEmbTempBrand link = new ContractEmbTempBrand(-1);
            link.setContractBrand(new ContractBrand(brandID));
            link.setContractEmbTemp(new ContractEmbTemp(id));
            result.add(link);
        }
        return result;
    }
}
