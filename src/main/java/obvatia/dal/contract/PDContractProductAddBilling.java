/*
 * Persists the additional billing settings of contract products in CONTRACTPRODUCTADDBILLING. The
 * constructor sets the SQL texts, create and store bind the fields by position, and loadInfo,
 * selectList and getCollection map rows back through readRow. Boolean settings are stored as Y or
 * N, references are stored by ID through setRef, and the remaining settings are stored as ints and
 * floats. getResidualValueSchemeIDForContractProduct is a separate lookup by contract product that
 * goes through DbUtils.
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
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractProductAddBilling (table CONTRACTPRODUCTADDBILLING). */
@Repository
public class PDContractProductAddBilling extends PersistenceDelegate<ContractProductAddBilling> {

    /**
     * CREATE lists 18 columns and so needs getParams(18). create, store and readRow bind and read
     * in exactly this column order, so any change to a column must be made in all of them.
     */
    public PDContractProductAddBilling() {
        this.TABLENAME = "CONTRACTPRODUCTADDBILLING";
        this.CREATE = "insert into CONTRACTPRODUCTADDBILLING (CONTRACTPRODUCTADDBILLING_ID, CHARGEWASHINACTIVESEASON, CONTRACT_ID, DELIVERREPLACEMENTQTY, PRODUCT_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, SEASONTYPE_ID, SEASONALRENT, SHOWFOCRENTONINVOICE, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
        this.LOAD = "select CONTRACTPRODUCTADDBILLING_ID, CHARGEWASHINACTIVESEASON, CONTRACT_ID, DELIVERREPLACEMENTQTY, PRODUCT_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, SEASONTYPE_ID, SEASONALRENT, SHOWFOCRENTONINVOICE, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCTADDBILLING_ID = ?";
        this.STORE = "update CONTRACTPRODUCTADDBILLING set CHARGEWASHINACTIVESEASON = ?, CONTRACT_ID = ?, DELIVERREPLACEMENTQTY = ?, PRODUCT_ID = ?, RESETRVUPONREISSUE = ?, RESIDUALVALUESCHEME_ID = ?, SEASONTYPE_ID = ?, SEASONALRENT = ?, SHOWFOCRENTONINVOICE = ?, SRCCHARGERENT = ?, SRCFREQUENCY = ?, SRCMETHOD = ?, SRCPERCENTAGEBILLEDQTY = ?, SRCPERCENTAGEINVENTORY = ?, SRCPERCENTAGESOILCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTADDBILLING_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCTADDBILLING_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductAddBilling obj, long sysUserID) throws Exception {
        // The new ID is fetched first because it is the first bound parameter.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTADDBILLING");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Booleans are written as Y or N, and readRow turns only Y back into true.
        stmt.setString(index++, obj.getChargeWashInactiveSeason() ? "Y" : "N");
        setRef(stmt, index++, obj.getContract());
        stmt.setString(index++, obj.getDeliverReplacementQty() ? "Y" : "N");
        setRef(stmt, index++, obj.getProduct());
        // ResetRVUponReissue, SeasonalRent and the three Src codes are stored as plain ints.
        stmt.setInt(index++, obj.getResetRVUponReissue());
        setRef(stmt, index++, obj.getResidualValueScheme());
        setRef(stmt, index++, obj.getSeasonType());
        stmt.setInt(index++, obj.getSeasonalRent());
        stmt.setString(index++, obj.getShowFOCRentOnInvoice() ? "Y" : "N");
        stmt.setInt(index++, obj.getSrcChargeRent());
        stmt.setInt(index++, obj.getSrcFrequency());
        stmt.setInt(index++, obj.getSrcMethod());
        // The three Src percentages are bound as float, so they carry float precision both into
        // and out of the database.
        stmt.setFloat(index++, obj.getSrcPercentageBilledQty());
        stmt.setFloat(index++, obj.getSrcPercentageInventory());
        stmt.setFloat(index++, obj.getSrcPercentageSoilCount());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the time of the call rather than the object's own value, and it is
        // bound as the 18th and last parameter.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object gets its ID only after the insert has run without throwing.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductAddBilling obj, long sysUserID) throws Exception {
        int index = 1;
        
        // The order is the same as in create but without the leading ID, which is bound last as
        // parameter 18 for the where clause.
        stmt.setString(index++, obj.getChargeWashInactiveSeason() ? "Y" : "N");
        setRef(stmt, index++, obj.getContract());
        stmt.setString(index++, obj.getDeliverReplacementQty() ? "Y" : "N");
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getResetRVUponReissue());
        setRef(stmt, index++, obj.getResidualValueScheme());
        setRef(stmt, index++, obj.getSeasonType());
        stmt.setInt(index++, obj.getSeasonalRent());
        stmt.setString(index++, obj.getShowFOCRentOnInvoice() ? "Y" : "N");
        stmt.setInt(index++, obj.getSrcChargeRent());
        stmt.setInt(index++, obj.getSrcFrequency());
        stmt.setInt(index++, obj.getSrcMethod());
        stmt.setFloat(index++, obj.getSrcPercentageBilledQty());
        stmt.setFloat(index++, obj.getSrcPercentageInventory());
        stmt.setFloat(index++, obj.getSrcPercentageSoilCount());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this ID, which is signalled by a SQLException with
        // vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductAddBilling obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // This binds the only LOAD parameter, and a missing row fails with the same
            // SQLException as store.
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
    protected void readRow(ResultSet rs, ContractProductAddBilling obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // Any value other than Y, including null, reads as false.
            obj.setChargeWashInactiveSeason("Y".equals(rs.getString(2)));
            long contractID = rs.getLong(3);
            // wasNull is what tells a null reference from ID 0, and a null reference leaves the
            // field unset.
            if (!rs.wasNull()) {
                obj.setContract(new Contract(contractID));
            }
            obj.setDeliverReplacementQty("Y".equals(rs.getString(4)));
            long productID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            // getInt and getFloat give 0 for null columns, so a missing setting reads as 0.
            obj.setResetRVUponReissue(rs.getInt(6));
            long residualValueSchemeID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeID));
            }
            long seasonTypeID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setSeasonType(new SeasonType(seasonTypeID));
            }
            obj.setSeasonalRent(rs.getInt(9));
            obj.setShowFOCRentOnInvoice("Y".equals(rs.getString(10)));
            obj.setSrcChargeRent(rs.getInt(11));
            obj.setSrcFrequency(rs.getInt(12));
            obj.setSrcMethod(rs.getInt(13));
            obj.setSrcPercentageBilledQty(rs.getFloat(14));
            obj.setSrcPercentageInventory(rs.getFloat(15));
            obj.setSrcPercentageSoilCount(rs.getFloat(16));
            obj.setSystemUserID(rs.getLong(17));
            obj.setTimestamp(rs.getTimestamp(18));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProductAddBilling> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProductAddBilling> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended as given, with values bound to its placeholders starting
            // at 1, and an empty string selects all rows.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTADDBILLING_ID, CHARGEWASHINACTIVESEASON, CONTRACT_ID, DELIVERREPLACEMENTQTY, PRODUCT_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, SEASONTYPE_ID, SEASONALRENT, SHOWFOCRENTONINVOICE, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTADDBILLING " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductAddBilling obj = new ContractProductAddBilling();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns rather than throws, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProductAddBilling> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or no where text built from them, all rows are returned.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProductAddBilling> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTADDBILLING_ID, CHARGEWASHINACTIVESEASON, CONTRACT_ID, DELIVERREPLACEMENTQTY, PRODUCT_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, SEASONTYPE_ID, SEASONALRENT, SHOWFOCRENTONINVOICE, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTADDBILLING where " + sqlWhere);
            // This works only because getSQLWhere and doBindVariables agree on the order of the
            // placeholders.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductAddBilling obj = new ContractProductAddBilling();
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

    /** The residual value scheme of the contract product's add billing, -1 if none. */
    public long getResidualValueSchemeIDForContractProduct(long contractProductID) throws ServerArchipelException {
        // Rows without a scheme are filtered out, so an add billing row with no scheme gives -1,
        // just as having no row at all does.
        return DbUtils.queryLong(-1, "select RESIDUALVALUESCHEME_ID from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? and RESIDUALVALUESCHEME_ID"
                + " is not null", contractProductID);
    }
}
