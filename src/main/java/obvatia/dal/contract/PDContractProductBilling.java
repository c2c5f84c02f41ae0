/*
 * Maps ContractProductBilling objects to rows of CONTRACTPRODUCTBILLING using the SQL strings that
 * the constructor sets on the inherited fields. create, store and loadInfo bind parameters in
 * exactly the order of CREATE, STORE and LOAD. create takes a new ID from getTableNextID on the
 * current Transaction connection and writes it back to the object once the insert has run. Every
 * read goes through readRow, which loadInfo, selectList and getCollection share, so each of their
 * select lists must keep the LOAD column order. The two existence checks are count queries run
 * through DbUtils.queryLong and compared against zero.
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
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractProductBilling (table CONTRACTPRODUCTBILLING). */
@Repository
public class PDContractProductBilling extends PersistenceDelegate<ContractProductBilling> {

    /**
     * STORE lists the ID last, after its three SET columns, so store binds the ID at index 4;
     * CREATE lists it first, so create binds it at index 1.
     */
    public PDContractProductBilling() {
        this.TABLENAME = "CONTRACTPRODUCTBILLING";
        this.CREATE = "insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCTBILLING_ID, BILLINGMETHOD, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        this.LOAD = "select CONTRACTPRODUCTBILLING_ID, BILLINGMETHOD, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBILLING where CONTRACTPRODUCTBILLING_ID = ?";
        this.STORE = "update CONTRACTPRODUCTBILLING set BILLINGMETHOD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTBILLING_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCTBILLING where CONTRACTPRODUCTBILLING_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductBilling obj, long sysUserID) throws Exception {
        // The ID is fetched before the insert runs, so a failed insert leaves a used ID behind
        // while the object keeps its old ID.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTBILLING");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getBillingMethod());
        stmt.setLong(index++, sysUserID);
        // index is 4 here and is not incremented again, because TIMESTAMP is the last insert
        // parameter; SYSTEMUSER_ID records the caller's sysUserID, not a value held by obj.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // This runs only after execute returns; when the insert throws, obj is left unchanged.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductBilling obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getBillingMethod());
        stmt.setLong(index++, sysUserID);
        // index runs 1 to 3 over the SET columns and is left at 4 for the where ID on the next
        // line.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // When no row has the ID, executeUpdate returns 0 and store raises the same SQLException
        // that loadInfo raises for a missing row, so callers get one error for both cases.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductBilling obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An empty result raises the same SQLException as a store that updates no row.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here; stmt was passed in and is left open.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractProductBilling obj) throws SQLException {
            // The indexes 1 to 4 follow the select list shared by LOAD, selectList and
            // getCollection.
            obj.setID(rs.getLong(1));
            obj.setBillingMethod(rs.getInt(2));
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProductBilling> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProductBilling> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended as given, so it must carry its own "where" keyword; an empty
            // string selects every row. The values are bound by setObject at positions 1, 2 and so
            // on.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTBILLING_ID, BILLINGMETHOD, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBILLING " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductBilling obj = new ContractProductBilling();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle; if that returns instead of
            // throwing, the rows read up to that point are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProductBilling> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria for which getSQLWhere gives null, select every row through
        // selectList("").
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProductBilling> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTBILLING_ID, BILLINGMETHOD, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBILLING where " + sqlWhere);
            // The criteria values are bound by doBindVariables against the markers of the clause
            // that getSQLWhere produced.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductBilling obj = new ContractProductBilling();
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

    /** True when another product of the contract product's contract is billed with another billing method. */
    public boolean existsAnotherProductContractBilling(ContractProduct contractProduct, int billingMethod) throws ServerArchipelException {
        // The count joins billings to contract products and keeps those with the same CONTRACT_ID
        // and PRODUCT_ID as the given contract product, excluding the given one and keeping only
        // other billing methods. The ID is passed three times because the SQL has three markers
        // for it. Example: for contract product 7 with billingMethod 2, a row for contract product
        // 9 of the same contract and product billed with 3 makes the count 1, so the result is
        // true.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTBILLING b, CONTRACTPRODUCT cp where cp.CONTRACTPRODUCT_ID = b.CONTRACTPRODUCT_ID"
                + " and cp.CONTRACT_ID = (select CONTRACT_ID from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?) and cp.PRODUCT_ID = (select PRODUCT_ID"
                + " from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?) and b.CONTRACTPRODUCT_ID <> ? and b.BILLINGMETHOD <> ?", contractProduct.getID(),
                contractProduct.getID(), contractProduct.getID(), billingMethod) > 0;
    }

    public boolean existsBillingForContractProduct(long contractProductID) throws ServerArchipelException {
        // True once at least one billing row points at the contract product.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", contractProductID) > 0;
    }

    /** The billing of the contract product (its billing method decides the rent price list), or null. */
    public ContractProductBilling getInfoForRetrievingRentPriceList(long contractProductID) throws ServerArchipelException {
        // Only the first row is returned; the select has no order by, so with several rows the
        // database decides which one comes back.
        List<ContractProductBilling> list = selectList("where CONTRACTPRODUCT_ID = ?", contractProductID);
        return list.isEmpty() ? null : list.get(0);
    }
}
