/*
 * Stores links between a ContractBrand and a ContractProduct in CONTRACTPRODUCTBRAND. One values
 * helper feeds both create, which binds it from parameter 2 after the new ID, and store, which
 * binds it from parameter 1 and puts the ID last; FIELDS, CREATE, STORE and values must therefore
 * keep the same column order. read turns stored zero IDs back into null references. Every query
 * passes through select, which binds either SelectionCriteria or plain values.
 * getAvailableContractProductsForBrand combines the stored links of a brand with new, unstored
 * links marked by the ID -1.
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
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the link of a contract brand and the contract's a contract product (table CONTRACTPRODUCTBRAND); an item belongs to one brand at most, an item of no brand is brandless. */
@Repository
public class PDContractProductBrand extends PersistenceDelegate<ContractProductBrand> {

    /**
     * This column order is relied on by read, which uses indexes 1 to 5, by values, and by both
     * the CREATE and the LOAD string.
     */
    private static final String FIELDS = "CONTRACTPRODUCTBRAND_ID, CONTRACTBRAND_ID, CONTRACTPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractProductBrand() {
        TABLENAME = "CONTRACTPRODUCTBRAND";
        CREATE = "insert into CONTRACTPRODUCTBRAND (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update CONTRACTPRODUCTBRAND set CONTRACTBRAND_ID = ?, CONTRACTPRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTBRAND_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTPRODUCTBRAND where CONTRACTPRODUCTBRAND_ID = ?";
        REMOVE = "delete from CONTRACTPRODUCTBRAND where CONTRACTPRODUCTBRAND_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractProductBrand obj, long sysUserID) {
        // Element 0 of this array is bound at parameter 2 in create and at parameter 1 in store.
        return new Object[] {DbUtils.idOf(obj.getContractBrand()),
                DbUtils.idOf(obj.getContractProduct()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductBrand obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTBRAND");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is i + 2 because parameter 1 holds the new ID; for example, the timestamp
            // at i = 3 lands at parameter 5.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductBrand obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE has four SET markers, so the ID goes at values.length + 1, which is 5.
        stmt.setLong(values.length + 1, obj.getID());
        // When no row has the ID, executeUpdate returns 0 and this becomes an SQLException, the
        // same one loadInfo raises.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductBrand obj) throws Exception {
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

    private void read(ResultSet rs, ContractProductBrand obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractBrandID = rs.getLong(2);
        // rs.getLong returns 0 for an SQL NULL as well as for a stored zero, and both become a
        // null brand rather than a reference to ID 0.
        obj.setContractBrand(contractBrandID == 0 ? null : new ContractBrand(contractBrandID));
        long contractProductID = rs.getLong(3);
        obj.setContractProduct(contractProductID == 0 ? null : new ContractProduct(contractProductID));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<ContractProductBrand> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // Null criteria, or a null or empty where, produce no where clause. The leading space
        // matters because select appends clause directly after the table name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTPRODUCTBRAND for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractProductBrand> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractProductBrand> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTPRODUCTBRAND" + clause);
            // Criteria take precedence: when sc is set, values is ignored. getCollection always
            // passes no values, so with null criteria an empty array is bound.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductBrand obj = new ContractProductBrand();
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

    /** The a contract product of the contract that belong to no other brand, as links to the brand (the existing links and new ones). */
    public List<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException {
        // The stored links of the brand come first. This select filters by brand only, not by
        // contractID.
        List<ContractProductBrand> result = select(" where CONTRACTBRAND_ID = ?", null, brandID);
        // The not exists test matches links of any brand, so a contract product that is linked
        // anywhere never gets a new link. The new links follow in CONTRACTPRODUCT_ID order.
        for (Long id : DbUtils.queryLongs("select I.CONTRACTPRODUCT_ID from CONTRACTPRODUCT I where I.CONTRACT_ID = ? and not exists (select 1 from CONTRACTPRODUCTBRAND L "
                + "where L.CONTRACTPRODUCT_ID = I.CONTRACTPRODUCT_ID) order by I.CONTRACTPRODUCT_ID", contractID)) {
            // -1 marks a link that is not stored; no row is written here.
            ContractProductBrand link = new ContractProductBrand(-1);
            link.setContractBrand(new ContractBrand(brandID));
            link.setContractProduct(new ContractProduct(id));
            result.add(link);
        }
        return result;
    }

    public boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException {
        // True when no link exists for any contract product of the contract with this product and
        // finishing method. For example, if there are two such contract products and one of them
        // is linked, the result is false.
        return DbUtils.queryRows("select 1 from CONTRACTPRODUCTBRAND L join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = L.CONTRACTPRODUCT_ID "
                + "where CP.CONTRACT_ID = ? and CP.PRODUCT_ID = ? and CP.FINISHINGMETHOD_ID = ?", contractID, productID, finishingMethodID).isEmpty();
    }

    /** The brand's product links whose products the contract wearer function's contract has. */
    public List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException {
        // The brand's links are kept only when their contract product belongs to the contract of
        // the given wearer function. The brand ID is bound first because its marker comes first in
        // the SQL.
        return select(" where CONTRACTBRAND_ID = ? and CONTRACTPRODUCT_ID in (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP "
                + "join CONTRACTWEARERFUNCTION WF on WF.CONTRACT_ID = CP.CONTRACT_ID where WF.CONTRACTWEARERFUNCTION_ID = ?)", null, brandID, contractWearerFunctionID);
    }
}
