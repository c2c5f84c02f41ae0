/*
 * Persists contract products in CONTRACTPRODUCT using the PersistenceDelegate pattern. The
 * constructor sets the SQL texts, create and store bind an object's fields into the prepared
 * CREATE and STORE statements by position, and loadInfo, selectList and getCollection turn rows
 * back into objects through readRow. Related records are held by ID only, and setRef writes SQL
 * null for a missing one. Besides the main row, create inserts five detail rows keyed by the new
 * ID. The statements this class prepares itself run on Transaction.getConnection(), and the
 * remaining public methods are single-purpose queries.
 */
package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.IContractProduct;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractProduct (table CONTRACTPRODUCT). */
@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {

    /**
     * The column order in CREATE, LOAD and STORE is what create, store and readRow bind and read
     * by position, so adding or moving a column means changing all of them together. CREATE needs
     * one placeholder per listed column, which is eight.
     */
    public PDContractProduct() {
        this.TABLENAME = "CONTRACTPRODUCT";
        this.CREATE = "insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, ENDDATE, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CONTRACTPRODUCT_ID, CONTRACT_ID, ENDDATE, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?";
        this.STORE = "update CONTRACTPRODUCT set CONTRACT_ID = ?, ENDDATE = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProduct obj, long sysUserID) throws Exception {
        // The ID is fetched before the insert because it is bound as the first parameter and is
        // reused for the detail rows below.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getContract());
        // A null end date is bound as SQL null, and otherwise it becomes a java.sql.Date built
        // from its milliseconds.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the time of the call rather than the object's own value. It
        // fills the eighth and last placeholder, so index is not advanced.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set on the object only after execute returns, so an insert that throws leaves
        // the object without an ID.
        obj.setID(id);
        // its one-to-one detail records (billing, additional billing, order delivery, miscellaneous, budget protection)
        // carry the contract product's ID: they are loaded and stored under it (ProcessAddPLPCToContract)
        for (String detail : new String[] {"CONTRACTPRODUCTBILLING", "CONTRACTPRODUCTADDBILLING", "CONTRACTPRODUCTORDERDELIVERY", "CONTRACTPRODUCTMISCELLANEOUS",
                "CONTRACTPRODUCTBGPROTECTION"}) {
            // Each detail table gets one row whose own ID and CONTRACTPRODUCT_ID are both the new
            // ID. For example, contract product 500 gets row 500 in each of the five tables. The
            // table name also supplies the ID column name, giving for instance
            // CONTRACTPRODUCTBILLING_ID.
            execUpdate("insert into " + detail + " (" + detail + "_ID, CONTRACTPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", id, id, sysUserID,
                    Timestamp.valueOf(LocalDateTime.now()));
        }
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProduct obj, long sysUserID) throws Exception {
        int index = 1;
        
        // Binding follows STORE: the seven set columns come first in create's order without the
        // leading ID, and then the ID is bound as parameter eight for the where clause.
        setRef(stmt, index++, obj.getContract());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // When no row was updated, the ID does not exist, and this is reported by throwing a
        // SQLException with vendor code 1403 rather than returning quietly.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProduct obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement is the prepared LOAD, and the ID is its only parameter.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row gets the same SQLException as a store that changed nothing.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractProduct obj) throws SQLException {
            // Columns are read by position, so this has to match the LOAD order and the select
            // texts in selectList and getCollection.
            obj.setID(rs.getLong(1));
            long contractID = rs.getLong(2);
            // getLong gives 0 for SQL null, so wasNull is what tells a missing reference from ID
            // 0. A missing reference leaves the object's field as it was.
            if (!rs.wasNull()) {
                obj.setContract(new Contract(contractID));
            }
            obj.setEndDate(rs.getDate(3));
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
            // SYSTEMUSER_ID has no null check, so a null there reads as 0.
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProduct> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProduct> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended as given, so it must either begin with its keyword, as in
            // "where CONTRACT_ID = ?", or be empty to select all rows. Values are bound to its
            // placeholders in order, starting at 1.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCT_ID, CONTRACT_ID, ENDDATE, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProduct obj = new ContractProduct();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer.handle returns instead of throwing, the rows read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object, or criteria that produce no where text, select every row through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProduct> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCT_ID, CONTRACT_ID, ENDDATE, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where " + sqlWhere);
            // doBindVariables has to fill the placeholders in the same order in which getSQLWhere
            // wrote them.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProduct obj = new ContractProduct();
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
     * A null reference is bound as a NUMERIC null, which readRow reads back as an unset field.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Marks the contract product as released. */
    public void updateRelease(long contractProductID) throws ServerArchipelException {
        // RELEASED is not among the LOAD or STORE columns, so readRow never reads it and store
        // never resets it.
        execUpdate("update CONTRACTPRODUCT set RELEASED = 'Y' where CONTRACTPRODUCT_ID = ?", contractProductID);
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // This is reached only if the handler returns without throwing, and the caller then
            // sees 0 changed rows, the same as an update that matched nothing.
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The contract's products (those with the IDs; all when none are given; with onlyActive those
     * not ended), each with the parts that are copied to the customers' product lines: its image
     * care, when it has one (part type -1 asks for all parts).
     */
    public Map<ContractProduct, List<IContractProduct>> getContractProductsForCopyPLPC(long contractID, List<Long> contractProductIDs,
            boolean onlyActive, long partType) throws ServerArchipelException {
        Map<ContractProduct, List<IContractProduct>> result = new LinkedHashMap<>();
        // Products are read in ID order, and the LinkedHashMap keeps that order for the caller.
        for (ContractProduct product : selectList("where CONTRACT_ID = ? order by CONTRACTPRODUCT_ID", contractID)) {
            // A null or empty ID list keeps every product, and otherwise only the listed IDs pass.
            // With onlyActive, a product is skipped when its end date lies before the current
            // moment, which is compared at the time of day and not just the day. A product with no
            // end date always stays.
            if ((contractProductIDs != null && !contractProductIDs.isEmpty() && !contractProductIDs.contains(product.getID()))
                    || (onlyActive && product.getEndDate() != null && product.getEndDate().before(new java.util.Date()))) {
                continue;
            }
            List<IContractProduct> parts = new ArrayList<>();
            List<Object[]> imageCare = DbUtils.queryRows("select IMAGECARE from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ?", product.getID());
            // The image care part is added only for part type -1 or 1 and only when a
            // CONTRACTPRODUCTIMAGECARE row exists. Otherwise the product maps to an empty list
            // rather than being left out.
            if (!imageCare.isEmpty() && (partType == -1 || partType == 1)) {
                ContractProductImageCare part = new ContractProductImageCare(product.getID());
                // Only the first image care row is used, and its value is narrowed to int.
                part.setImageCare((int) DbUtils.asLong(imageCare.get(0)[0]));
                parts.add(part);
            }
            result.put(product, parts);
        }
        return result;
    }

    /** The contract product of the product line's customer's running contract for the line's product, or null. */
    public ContractProduct getActiveContractForPLPC(long plpcID) throws ServerArchipelException {
        List<ContractProduct> list = selectList("where CONTRACTPRODUCT_ID in (select cp.CONTRACTPRODUCT_ID from CONTRACTPRODUCT cp, CONTRACTCUSTOMER cc,"
                + " PRODUCTLISTPERCUSTOMER p where p.PRODUCTLISTPERCUSTOMER_ID = ? and cc.CUSTOMER_LINK_ID = p.CUSTOMER_ID and cp.CONTRACT_ID = cc.CONTRACT_ID"
                + " and cp.PRODUCT_ID = p.PRODUCT_ID and cc.STARTDATE <= current_date and (cc.ENDDATE is null or cc.ENDDATE >= current_date))", plpcID);
        // Several contract products can match, because the select sets no order, and the first row
        // returned is the one chosen.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The contract's products that are not ended. */
    public List<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException {
        return selectList("where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE >= current_date) order by CONTRACTPRODUCT_ID", contractID);
    }

    /** The ID of the contract's product (size, finishing method), -1 if none. */
    public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // A null size or finishing method on a row acts as a wildcard, so a row with both null
        // matches any sizeID and finishingMethodID. When several rows match, for example one with
        // a null size and one with the exact size, the order by fixes which ID comes first.
        return DbUtils.queryLong(-1, "select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID is null"
                + " or SIZEDEFINITION_ID = ?) and (FINISHINGMETHOD_ID is null or FINISHINGMETHOD_ID = ?) order by SIZEDEFINITION_ID, FINISHINGMETHOD_ID",
                contractID, productID, sizeID, finishingMethodID);
    }

    /** Per contract product: the customer's delivery frequency compliancy status. */
    public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        List<DTODeliveryCompliancyStatus> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select x.CONTRACTPRODUCT_ID, x.COMPLIANT from CONTRACTPRODUCTDELFREQCOMPL x, CONTRACTCUSTOMER cc"
                + " where cc.CONTRACTCUSTOMER_ID = x.CONTRACTCUSTOMER_ID and cc.CONTRACT_ID = ? and cc.CUSTOMER_LINK_ID = ?", contractID, customerID)) {
            DTODeliveryCompliancyStatus dto = new DTODeliveryCompliancyStatus();
            dto.setContractProductID(DbUtils.asLong(row[0]));
            // Only the exact value N counts as non-compliant, so Y, null or any other value is
            // reported as compliant.
            dto.setCompliant(!"N".equals(row[1]));
            result.add(dto);
        }
        return result;
    }
}
