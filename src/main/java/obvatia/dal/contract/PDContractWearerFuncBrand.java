/*
 * Stores links between a contract brand and a contract wearer function in CONTRACTWEARERFUNCBRAND.
 * FIELDS fixes the column order for CREATE, LOAD and every select; values gives the non-ID columns
 * in that order for both create and store, and read maps a row back, so the three must change
 * together. Brand and function are written as IDs and read back as objects holding only the ID.
 * getAvailableContractWearerFunctionsForBrand combines stored links of a brand with unsaved links
 * for the functions that no link uses yet.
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
import obvatia.bl.contract.ContractWearerFuncBrand;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the link of a contract brand and the contract's a contract wearer function (table CONTRACTWEARERFUNCBRAND); an item belongs to one brand at most, an item of no brand is brandless. */
@Repository
public class PDContractWearerFuncBrand extends PersistenceDelegate<ContractWearerFuncBrand> {

    /**
     * The ID comes first, then the four columns in the order returned by values.
     */
    private static final String FIELDS = "CONTRACTWEARERFUNCBRAND_ID, CONTRACTBRAND_ID, CONTRACTWEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractWearerFuncBrand() {
        TABLENAME = "CONTRACTWEARERFUNCBRAND";
        CREATE = "insert into CONTRACTWEARERFUNCBRAND (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update CONTRACTWEARERFUNCBRAND set CONTRACTBRAND_ID = ?, CONTRACTWEARERFUNCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTWEARERFUNCBRAND_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCBRAND_ID = ?";
        REMOVE = "delete from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCBRAND_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractWearerFuncBrand obj, long sysUserID) {
        // Brand and function are written as their IDs through DbUtils.idOf; the time is the
        // server's time now.
        return new Object[] {DbUtils.idOf(obj.getContractBrand()),
                DbUtils.idOf(obj.getContractWearerFunction()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractWearerFuncBrand obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTWEARERFUNCBRAND");
        // The ID takes index 1, so the values start at index 2.
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractWearerFuncBrand obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        // In STORE the four values come first, and the ID of the where clause goes at
        // values.length + 1, which is 5.
        DbUtils.bind(stmt, values);
        stmt.setLong(values.length + 1, obj.getID());
        // If no row has this ID, an SQLException is thrown.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractWearerFuncBrand obj) throws Exception {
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

    private void read(ResultSet rs, ContractWearerFuncBrand obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractBrandID = rs.getLong(2);
        // getLong returns 0 for SQL NULL, so a null column and an ID of 0 both leave no brand set;
        // the same holds for the function below.
        obj.setContractBrand(contractBrandID == 0 ? null : new ContractBrand(contractBrandID));
        long contractWearerFunctionID = rs.getLong(3);
        obj.setContractWearerFunction(contractWearerFunctionID == 0 ? null : new ContractWearerFunction(contractWearerFunctionID));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<ContractWearerFuncBrand> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // The clause gets its own leading space because select appends it right after the table
        // name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTWEARERFUNCBRAND for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractWearerFuncBrand> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractWearerFuncBrand> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTWEARERFUNCBRAND" + clause);
            // Criteria and values exclude each other: when sc is given, any values are ignored.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractWearerFuncBrand obj = new ContractWearerFuncBrand();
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

    /** The a contract wearer function of the contract that belong to no other brand, as links to the brand (the existing links and new ones). */
    public List<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException {
        // First come the stored links of this brand, bound by brandID; this part is not filtered
        // by contractID.
        List<ContractWearerFuncBrand> result = select(" where CONTRACTBRAND_ID = ?", null, brandID);
        // Then the functions of the contract that no link of any brand uses, in ID order. For
        // example, with functions 10, 11 and 12, where 10 is linked to brand 3 and 11 to brand 4,
        // brand 3 gets its stored link for 10 plus a new link for 12.
        for (Long id : DbUtils.queryLongs("select I.CONTRACTWEARERFUNCTION_ID from CONTRACTWEARERFUNCTION I where I.CONTRACT_ID = ? and not exists (select 1 from CONTRACTWEARERFUNCBRAND L "
                + "where L.CONTRACTWEARERFUNCTION_ID = I.CONTRACTWEARERFUNCTION_ID) order by I.CONTRACTWEARERFUNCTION_ID", contractID)) {
            // ID -1 marks a link not yet in the table; create gives it a new ID from
            // getTableNextID.
            ContractWearerFuncBrand link = new ContractWearerFuncBrand(-1);
            link.setContractBrand(new ContractBrand(brandID));
            link.setContractWearerFunction(new ContractWearerFunction(id));
            result.add(link);
        }
        return result;
    }
}
