/*
 * Stores quantity-control settings per contract, product, size definition and finishing method,
 * and answers whether a customer's contracts impose such a control. The constructor builds the
 * CRUD statements from FIELDS. create, store, loadInfo and select all depend on FIELDS' column
 * order, which values and read mirror exactly. getCollection feeds select for filtered lists. The
 * three customer queries join through CONTRACTCUSTOMER to reach the customer's contracts and only
 * test whether a matching row exists.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentQtyCtrl;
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

/** Persistence of the quantity controls of the contract products (table CONTRACTCOMPONENTQTYCTRL); a customer has the controls of its contracts. */
@Repository
public class PDContractComponentQtyCtrl extends PersistenceDelegate<ContractComponentQtyCtrl> {

    /**
     * This column order drives three things: the insert placeholders, the column indexes used in
     * read, and the order of the values array. Changing one means changing all three.
     */
    private static final String FIELDS = "CONTRACTCOMPONENTQTYCTRL_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYCONTROL, CONSUMPTIONPOINTQTYCONTROL, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractComponentQtyCtrl() {
        TABLENAME = "CONTRACTCOMPONENTQTYCTRL";
        // Nine placeholders, one per column of FIELDS. TIMESTAMP is among them, so it is bound
        // from the application clock, not set by the database.
        CREATE = "insert into CONTRACTCOMPONENTQTYCTRL (" + FIELDS + ") values (" + getParams(9) + ")";
        STORE = "update CONTRACTCOMPONENTQTYCTRL set CONTRACT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QTYCONTROL = ?, CONSUMPTIONPOINTQTYCONTROL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCOMPONENTQTYCTRL_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTCOMPONENTQTYCTRL where CONTRACTCOMPONENTQTYCTRL_ID = ?";
        REMOVE = "delete from CONTRACTCOMPONENTQTYCTRL where CONTRACTCOMPONENTQTYCTRL_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractComponentQtyCtrl obj, long sysUserID) {
        // Eight entries for columns 2 to 9 of FIELDS. create places them after the ID; store binds
        // them to the first eight update placeholders. The flag is stored as "Y" or "N", and the
        // timestamp is taken at the moment of the call.
        return new Object[] {DbUtils.idOf(obj.getContract()),
                DbUtils.idOf(obj.getProduct()),
                DbUtils.idOf(obj.getSizeDefinition()),
                DbUtils.idOf(obj.getFinishingMethod()),
                obj.getQtyControl(),
                obj.isConsumptionPointQtyControl() ? "Y" : "N",
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractComponentQtyCtrl obj, long sysUserID) throws Exception {
        // The next ID is drawn first and goes to parameter 1; the eight values then fill
        // parameters 2 to 9.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTCOMPONENTQTYCTRL");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        // The object gets its new ID only after the insert has run, so a failed insert leaves its
        // ID untouched.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractComponentQtyCtrl obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // values.length is 8, so the ID lands on placeholder 9, the one in the where clause of
        // STORE.
        stmt.setLong(values.length + 1, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractComponentQtyCtrl obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row is raised as an SQLException instead of leaving the object half
            // filled.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, ContractComponentQtyCtrl obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractID = rs.getLong(2);
        // getLong returns 0 for SQL null, so 0 is read as no reference and the field is set to
        // null. The same rule applies to the product, size definition and finishing method below.
        obj.setContract(contractID == 0 ? null : new Contract(contractID));
        long productID = rs.getLong(3);
        obj.setProduct(productID == 0 ? null : new Product(productID));
        long sizeDefinitionID = rs.getLong(4);
        obj.setSizeDefinition(sizeDefinitionID == 0 ? null : new SizeDefinition(sizeDefinitionID));
        long finishingMethodID = rs.getLong(5);
        obj.setFinishingMethod(finishingMethodID == 0 ? null : new FinishingMethod(finishingMethodID));
        obj.setQtyControl(rs.getInt(6));
        // Any value other than "Y", null included, reads as false.
        obj.setConsumptionPointQtyControl("Y".equals(rs.getString(7)));
        obj.setSystemUserID(rs.getLong(8));
        obj.setTimestamp(rs.getTimestamp(9));
    }

    @Override
    public List<ContractComponentQtyCtrl> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Without criteria, or with criteria that give an empty where text, every row of the table
        // is returned.
        String where = sc == null ? null : getSQLWhere(sc);
        // sc is passed along so that select binds the criteria's own variables; no varargs are
        // given here.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTCOMPONENTQTYCTRL for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractComponentQtyCtrl> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractComponentQtyCtrl> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTCOMPONENTQTYCTRL" + clause);
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractComponentQtyCtrl obj = new ContractComponentQtyCtrl();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle. If handle does not throw, the rows
            // read up to that point are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Shared join for the customer queries. Q is the control row and CC links its contract to the
     * customer, so the first bound value is always the customer ID.
     */
    private static final String OF_CUSTOMER = " Q join CONTRACTCUSTOMER CC on CC.CONTRACT_ID = Q.CONTRACT_ID where CC.CUSTOMER_LINK_ID = ?";

    /** Whether the customer's product has the required quantity control. */
    public boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int requiredQtyControl) throws ServerArchipelException {
        // A null size definition or finishing method on the control row matches any requested
        // value, so a control set for the product alone covers all of its sizes and finishes.
        // Example: a row with product 5, size null, finish 3 and control 2 matches a request for
        // product 5, size 7, finish 3 and control 2.
        return !DbUtils.queryRows("select 1 from CONTRACTCOMPONENTQTYCTRL" + OF_CUSTOMER + " and Q.PRODUCT_ID = ? and (Q.SIZEDEFINITION_ID is null or Q.SIZEDEFINITION_ID = ?) "
                + "and (Q.FINISHINGMETHOD_ID is null or Q.FINISHINGMETHOD_ID = ?) and Q.QTYCONTROL = ?", customerID, productID, sizeDefinitionID, finishingMethodID, requiredQtyControl).isEmpty();
    }

    public boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException {
        // Only a positive QTYCONTROL counts; a row holding 0 does not make the product controlled.
        return !DbUtils.queryRows("select 1 from CONTRACTCOMPONENTQTYCTRL" + OF_CUSTOMER + " and Q.PRODUCT_ID = ? and Q.QTYCONTROL > 0", customerID, productID).isEmpty();
    }

    public boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException {
        // True as soon as any contract of the customer has the consumption-point flag stored as
        // 'Y'.
        return !DbUtils.queryRows("select 1 from CONTRACTCOMPONENTQTYCTRL" + OF_CUSTOMER + " and Q.CONSUMPTIONPOINTQTYCONTROL = 'Y'", customerID).isEmpty();
    }
}
