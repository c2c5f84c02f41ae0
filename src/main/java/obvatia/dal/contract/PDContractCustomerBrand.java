/*
 * Maps rows of CONTRACTCUSTOMERBRAND, each linking one contract customer to one contract brand, to
 * ContractCustomerBrand objects and back, and answers brand-membership questions for contract
 * customers and products. The constructor fills the inherited SQL strings. create, store and
 * loadInfo bind those statements using the column order shared by values and read, so FIELDS, the
 * SQL strings, values and read must change together. getCollection and
 * getAvailableContractCustomersForBrand go through select, which builds one object per row with
 * read. The check methods run their own queries through DbUtils against CONTRACTCUSTOMER,
 * CONTRACTPRODUCTBRAND, PRODUCTLISTPERCUSTOMER and CONTRACTPRODUCT.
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
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerBrand;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the link of a contract brand and the contract's a contract customer (table CONTRACTCUSTOMERBRAND); an item belongs to one brand at most, an item of no brand is brandless. */
@Repository
public class PDContractCustomerBrand extends PersistenceDelegate<ContractCustomerBrand> {

    /**
     * This order fixes the parameter positions of CREATE and the column indexes used by read: the
     * ID comes first, then the four values produced by values.
     */
    private static final String FIELDS = "CONTRACTCUSTOMERBRAND_ID, CONTRACTBRAND_ID, CONTRACTCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractCustomerBrand() {
        TABLENAME = "CONTRACTCUSTOMERBRAND";
        CREATE = "insert into CONTRACTCUSTOMERBRAND (" + FIELDS + ") values (" + getParams(5) + ")";
        // STORE puts the ID last, so store binds the four values at positions 1 to 4 and the ID at
        // position 5.
        STORE = "update CONTRACTCUSTOMERBRAND set CONTRACTBRAND_ID = ?, CONTRACTCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMERBRAND_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMERBRAND_ID = ?";
        REMOVE = "delete from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMERBRAND_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractCustomerBrand obj, long sysUserID) {
        // DbUtils.idOf turns the referenced brand and customer into their IDs. The timestamp is
        // taken at each call, so every create and store writes the current time and ignores any
        // timestamp already on the object.
        return new Object[] {DbUtils.idOf(obj.getContractBrand()),
                DbUtils.idOf(obj.getContractCustomer()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractCustomerBrand obj, long sysUserID) throws Exception {
        // The ID is drawn from the table's next-ID source on the transaction connection before the
        // insert and bound at position 1. The values then take positions 2 to 5.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMERBRAND");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        // The ID is set on the object only after executeUpdate returns, so a failed insert leaves
        // the object's ID as it was.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractCustomerBrand obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        stmt.setLong(values.length + 1, obj.getID());
        // When no row is updated the ID has no row. An SQLException with vendor code 1403 is
        // raised, so the caller sees a failure instead of a silent no-op.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractCustomerBrand obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same 1403 SQLException, so the object is never left
            // unfilled without notice.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, ContractCustomerBrand obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractBrandID = rs.getLong(2);
        // ResultSet.getLong returns 0 for SQL NULL, so 0 is read as no brand (and below as no
        // customer) and the reference is set to null.
        obj.setContractBrand(contractBrandID == 0 ? null : new ContractBrand(contractBrandID));
        long contractCustomerID = rs.getLong(3);
        obj.setContractCustomer(contractCustomerID == 0 ? null : new ContractCustomer(contractCustomerID));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<ContractCustomerBrand> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria or an empty where clause gives no clause, so every row of the table is
        // returned.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTCUSTOMERBRAND for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractCustomerBrand> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractCustomerBrand> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The clause is appended straight after the table name, so it must begin with a space,
            // as in " where ...".
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTCUSTOMERBRAND" + clause);
            // When sc is given, its bind variables are used and values is ignored. Otherwise
            // values are bound in order.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomerBrand obj = new ContractCustomerBrand();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer. If it returns without throwing, the rows read
            // before the failure are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The a contract customer of the contract that belong to no other brand, as links to the brand (the existing links and new ones). */
    public List<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException {
        // Existing links of the brand are read with their stored IDs, whatever contract their
        // customer belongs to.
        List<ContractCustomerBrand> result = select(" where CONTRACTBRAND_ID = ?", null, brandID);
        // The not-exists test drops every customer linked to any brand, including this one, so a
        // customer already linked to brandID appears once, from the first query. Example: the
        // contract has customers 4, 5 and 6, customer 4 is linked to this brand and 5 to another,
        // so the result is 4's stored link plus a new link for 6.
        for (Long id : DbUtils.queryLongs("select I.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER I where I.CONTRACT_ID = ? and not exists (select 1 from CONTRACTCUSTOMERBRAND L "
                + "where L.CONTRACTCUSTOMER_ID = I.CONTRACTCUSTOMER_ID) order by I.CONTRACTCUSTOMER_ID", contractID)) {
            // The new link gets ID -1 and no system user or timestamp, and it lives only in memory
            // until it is created.
            ContractCustomerBrand link = new ContractCustomerBrand(-1);
            link.setContractBrand(new ContractBrand(brandID));
            link.setContractCustomer(new ContractCustomer(id));
            result.add(link);
        }
        return result;
    }

    public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException {
        return !DbUtils.queryRows("select 1 from CONTRACTCUSTOMERBRAND where CONTRACTBRAND_ID = ?", brandID).isEmpty();
    }

    /** Whether each of the contract products is in the customer's brand or in no brand. */
    public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException {
        // Reads the brand of the customer (matched on CUSTOMER_LINK_ID) within the contract, with
        // -1 as the fallback when the customer has no link.
        long brandID = DbUtils.queryLong(-1, "select CB.CONTRACTBRAND_ID from CONTRACTCUSTOMERBRAND CB join CONTRACTCUSTOMER CC on CC.CONTRACTCUSTOMER_ID = CB.CONTRACTCUSTOMER_ID "
                + "where CC.CONTRACT_ID = ? and CC.CUSTOMER_LINK_ID = ?", contractID, customerID);
        for (Long contractProductID : contractProductIDs) {
            long productBrandID = DbUtils.queryLong(-1, "select CONTRACTBRAND_ID from CONTRACTPRODUCTBRAND where CONTRACTPRODUCT_ID = ?", contractProductID);
            // A product with no brand (-1) always passes. Example: customer in brand 7 with
            // products in brands 7 and none gives true, and one product in brand 9 gives false. A
            // customer with no brand (-1) fails on any branded product, and an empty product list
            // gives true.
            if (productBrandID != -1 && productBrandID != brandID) {
                return false;
            }
        }
        return true;
    }

    /** Whether one of the contract customers has a product line of the contract product. */
    public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException {
        for (Long contractCustomerID : contractCustomersIDs) {
            // Looks for a product-list row of the customer behind the contract customer for the
            // product of the contract product. The first customer with such a row returns true,
            // and an empty list returns false. Each customer costs one query.
            if (!DbUtils.queryRows("select 1 from PRODUCTLISTPERCUSTOMER P join CONTRACTCUSTOMER CC on CC.CUSTOMER_LINK_ID = P.CUSTOMER_ID "
                    + "join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = ? and CP.PRODUCT_ID = P.PRODUCT_ID where CC.CONTRACTCUSTOMER_ID = ?",
                    contractProductBrand.getContractProduct().getID(), contractCustomerID).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
