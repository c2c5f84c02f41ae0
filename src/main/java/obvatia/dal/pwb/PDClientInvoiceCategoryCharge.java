/*
 * Maps ClientInvoiceCategoryCharge objects to CLIENTINVOICECATEGORYCHARGE rows as children of a
 * client invoice category, whose ID the PDPOChild base takes from getParentID. create and store
 * share bind for the columns after ID and parent, and load and getRows share read for the same
 * columns, so SELECT, the insert and the update must keep one column order. Further queries find
 * the charges of a client's category through CLIENTBILLINGINFO, either from the client or from a
 * delivery note.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the special charges of a client invoice category (CLIENTINVOICECATEGORYCHARGE).
 */
@Repository
public class PDClientInvoiceCategoryCharge extends PDPOChild<ClientInvoiceCategoryCharge> {

    /**
     * The trailing space lets a where clause follow directly; columns 1 and 2 are ID and parent,
     * which read skips.
     */
    private static final String SELECT = "select CLIENTINVOICECATEGORYCHARGE_ID, CLIENTINVOICECATEGORY_ID, SPECIALCHARGE_ID, INVOICETO, OVERRULED, STARTDATE, OLDAMOUNT, NEWAMOUNT, SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORYCHARGE ";

    public PDClientInvoiceCategoryCharge() {
        // The three single-row statements go to the base constructor, and the fields set after it
        // are base fields too; REMOVE_ALL deletes every charge of one category, keyed by parent
        // ID.
        super("insert into CLIENTINVOICECATEGORYCHARGE (CLIENTINVOICECATEGORYCHARGE_ID, CLIENTINVOICECATEGORY_ID, SPECIALCHARGE_ID, INVOICETO, OVERRULED, STARTDATE, OLDAMOUNT, NEWAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
              "update CLIENTINVOICECATEGORYCHARGE set CLIENTINVOICECATEGORY_ID = ?, SPECIALCHARGE_ID = ?, INVOICETO = ?, OVERRULED = ?, STARTDATE = ?, OLDAMOUNT = ?, NEWAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORYCHARGE_ID = ?",
              "delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORYCHARGE_ID = ?");
        REMOVE_ALL = "delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ?";
        LOAD = SELECT + "where CLIENTINVOICECATEGORYCHARGE_ID = ?";
        TABLENAME = "CLIENTINVOICECATEGORYCHARGE";
        TABLENAME_ID = "CLIENTINVOICECATEGORYCHARGE_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        ClientInvoiceCategoryCharge child = (ClientInvoiceCategoryCharge) po;
        // A child with no category reports -1 as its parent ID.
        return child.getClientInvoiceCategory() == null ? -1 : child.getClientInvoiceCategory().getID();
    }

    /** Binds the columns after the parent, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ClientInvoiceCategoryCharge po, long sysUserID, int index) throws SQLException {
        // The special charge is optional and becomes SQL NULL when absent, the overruled flag is
        // stored as Y or N, and TIMESTAMP always gets the current server time, not the object's
        // timestamp.
        if (po.getSpecialCharge() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getSpecialCharge().getID());
        stmt.setInt(index++, po.getInvoiceTo());
        stmt.setString(index++, po.isOverruled() ? "Y" : "N");
        stmt.setDate(index++, po.getStartDate());
        stmt.setDouble(index++, po.getOldAmount());
        stmt.setDouble(index++, po.getNewAmount());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws Exception {
        // Column 1 gets a newly drawn ID and column 2 the parent, so bind starts at 3 and fills 3
        // to 10, the last of the insert's ten placeholders.
        long id = getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORYCHARGE");
        stmt.setLong(1, id);
        stmt.setLong(2, parentID);
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws Exception {
        // For the update the parent comes first, bind fills 2 to 9 and returns 10, the index of
        // the where ID.
        stmt.setLong(1, parentID);
        int index = bind(stmt, po, sysUserID, 2);
        stmt.setLong(index, po.getID());
        // No updated row means no row has this ID, and the same SQLException that load uses for a
        // missing row is thrown.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    /** Reads a row of SELECT into the object; the parent is set by the caller. */
    private static void read(ResultSet rs, ClientInvoiceCategoryCharge po) throws SQLException {
        // Column 1 is the ID and column 2 the parent, so reading starts at 3. getLong gives 0 for
        // NULL, so wasNull decides whether a special charge is set; any OVERRULED value other than
        // Y, null included, reads as false.
        int index = 3;
        { long refID = rs.getLong(index++); po.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(refID)); }
        po.setInvoiceTo(rs.getInt(index++));
        po.setOverruled("Y".equals(rs.getString(index++)));
        po.setStartDate(rs.getDate(index++));
        po.setOldAmount(rs.getDouble(index++));
        po.setNewAmount(rs.getDouble(index++));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    /** Reads the row of the object's ID from the database; a missing row is reported as not found. */
    @Override
    public void load(ClientInvoiceCategoryCharge po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // Only the parent's ID is known here, so the category is a new object that holds just
            // that ID.
            po.setClientInvoiceCategory(new ClientInvoiceCategory(rs.getLong(2)));
            read(rs, po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<ClientInvoiceCategoryCharge> loadAll(long parentID) throws ServerArchipelException {
        // Rows come in ID order, and all of them share one category object built from parentID
        // rather than from column 2.
        List<ClientInvoiceCategoryCharge> al = getRows(SELECT + "where CLIENTINVOICECATEGORY_ID = ? order by CLIENTINVOICECATEGORYCHARGE_ID", parentID);
        ClientInvoiceCategory parent = new ClientInvoiceCategory(parentID);
        for (ClientInvoiceCategoryCharge po : al)
            po.setClientInvoiceCategory(parent);
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ClientInvoiceCategoryCharge> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ClientInvoiceCategoryCharge> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind in order at 1-based indexes; an empty values array binds nothing, and no
            // matching row gives an empty list.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ClientInvoiceCategoryCharge po = new ClientInvoiceCategoryCharge(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The subquery is compared with =, so it needs at most one CLIENTBILLINGINFO row per client;
     * with no row the comparison is never true and no charge matches.
     */
    private static final String CLIENT_CATEGORY = "(select CLIENTINVOICECATEGORY_ID from CLIENTBILLINGINFO where CLIENT_ID = ?)";

    /**
     * Whether the client's invoice category has charges; the products (of the client's items) do
     * not narrow it, as the charges of a category apply to all its products.
     */
    public boolean existClientInvoiceCategoryChargerForClientID(long clientID, List<Long> productIDList) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = " + CLIENT_CATEGORY, clientID) > 0;
    }

    /** The charges of the client's invoice category. */
    public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(long clientID) throws ServerArchipelException {
        // max() reduces the billing rows to one value; only a positive category ID is loaded, and
        // anything else gives an empty list, never null.
        long categoryID = DbUtils.queryLong(-1, "select max(CLIENTINVOICECATEGORY_ID) from CLIENTBILLINGINFO where CLIENT_ID = ?", clientID);
        return categoryID > 0 ? loadAll(categoryID) : new ArrayList<>();
    }

    /** The charges of the invoice category of the client of the (corrected) note. */
    public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(long clientDeliveryNoteID) throws ServerArchipelException {
        // The note's CLIENT_LINK_ID is used as the client; a missing note or a non-positive link
        // gives an empty list.
        long clientID = DbUtils.queryLong(-1, "select max(CLIENT_LINK_ID) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?", clientDeliveryNoteID);
        return clientID > 0 ? getClientInvoiceCategoryCharges(clientID) : new ArrayList<>();
    }

    /** Whether a charge of the client's invoice category has a special charge of another frequency. */
    public boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(long clientID, int frequency) throws ServerArchipelException {
        // The inner join drops charges with no special charge, so those never count as having
        // another frequency.
        return DbUtils.queryLong(0, "select count(*) from CLIENTINVOICECATEGORYCHARGE C join SPECIALCHARGE S on S.SPECIALCHARGE_ID = C.SPECIALCHARGE_ID "
                + "where C.CLIENTINVOICECATEGORY_ID = " + CLIENT_CATEGORY + " and S.FREQUENCY <> ?", clientID, frequency) > 0;
    }

    public void removeClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
        DbUtils.update("delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ?", clientInvoiceCategoryID, specialChargeID);
    }
}
