/*
 * Maps Season objects to rows of the SEASON table and adds season queries by season type and by
 * customer product lines. The constructor sets the SQL texts, and create, store and loadInfo fill
 * their placeholders in that same column order. readRow decodes a row by the positions of the LOAD
 * column list, which selectList and getCollection repeat in their own selects. All statements run
 * on the connection from Transaction.getConnection.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Season (table SEASON). */
@Repository
public class PDSeason extends PersistenceDelegate<Season> {

    public PDSeason() {
        this.TABLENAME = "SEASON";
        // getParams(5) gives the values list for the five named columns; create binds them in
        // exactly this order, so a new column means changing the count, this list and create
        // together.
        this.CREATE = "insert into SEASON (SEASON_ID, CODE, SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select SEASON_ID, CODE, SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SEASON where SEASON_ID = ?";
        // SEASON_ID comes last, as the where value, so store binds it after the four set columns.
        this.STORE = "update SEASON set CODE = ?, SEASONTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASON_ID = ?";
        this.REMOVE = "delete from SEASON where SEASON_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Season obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID before anything is bound, and it is written into the
        // object only after the insert ran, so a failing insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "SEASON");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        // A null season type is stored as a NUMERIC NULL through setRef, otherwise its ID.
        setRef(stmt, index++, obj.getSeasonType());
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is the server's local clock at bind time, not a value carried by the object;
        // index is not advanced because this is the last placeholder.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Season obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getSeasonType());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means no SEASON row has this ID; that is raised as an SQLException with
        // vendor code 1403 and empty reason and state instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Season obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The ID fills the single placeholder; readRow reads by LOAD column positions, so the
            // statement must have that column list.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement stays open for the code that passed it
            // in.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Season obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            // getLong gives 0 for a NULL column, so wasNull tells a missing season type from ID 0;
            // on NULL the object's existing season type is left as it was, not cleared.
            long seasonTypeID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setSeasonType(new SeasonType(seasonTypeID));
            }
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Season> selectList(String where, Object... values) throws ServerArchipelException {
        List<Season> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after a space, so an empty string selects every row;
            // values fill its placeholders in order from index 1.
            stmt = Transaction.getConnection().prepareStatement("select SEASON_ID, CODE, SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SEASON " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Season obj = new Season();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Season> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object, or one for which getSQLWhere gives null, reads the whole table
        // through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Season> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select SEASON_ID, CODE, SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SEASON where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Season obj = new Season();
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public List<Season> loadAll(long seasonTypeID) throws ServerArchipelException {
        // The boxed season type ID fills the one placeholder; results are sorted by CODE.
        return selectList("where SEASONTYPE_ID = ? order by CODE", seasonTypeID);
    }

    /**
     * The seasons of the customer's standard delivery lines of the product (of the size too with checkSize), only of the lines
     * active today with filterDate.
     */
    public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize)
            throws ServerArchipelException {
        // The six values fill the six placeholders in order, and the optional date condition adds
        // none, so filterDate never shifts them. With checkSize false the bound 'N' makes 'N' =
        // 'N' true and sizeID is ignored; with true, 'Y' fails that test and SIZEDEFINITION_ID
        // must equal sizeID. Likewise finishingMethodID 0 makes 0 <= 0 true and ignores
        // FINISHINGMETHOD_ID, while 5 requires FINISHINGMETHOD_ID = 5. The customer is reached
        // through distribution point and department.
        return selectList("where SEASON_ID in (select sdl.SEASON_ID from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where sdl.PRODUCTLISTPERDISTRIBPOINT_ID = pd.PRODUCTLISTPERDISTRIBPOINT_ID and pd.DISTRIBUTIONPOINT_ID = dp.DISTRIBUTIONPOINT_ID"
                + " and dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ? and pd.PRODUCT_ID = ? and (? = 'N' or pd.SIZEDEFINITION_ID = ?)"
                + " and (? <= 0 or pd.FINISHINGMETHOD_ID = ?)" + (filterDate ? " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= current_date)" : "")
                + ") order by CODE", customerID, productID, checkSize ? "Y" : "N", sizeID, finishingMethodID, finishingMethodID);
    }

    public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // Checks the size and does not filter on date.
        return getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, false, true);
    }

    public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate)
            throws ServerArchipelException {
        // Checks the size and passes filterDate through.
        return getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate, true);
    }

    /** The seasons of the customer's product list lines of the product (of the size too with checkSize, of the finishing method when above 0; their standard delivery lines). */
    public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize)
            throws ServerArchipelException {
        // Same switches and bind order as getSeasonsForProductSizeFM, but the product line belongs
        // to the customer directly through PRODUCTLISTPERCUSTOMER, with no distribution point or
        // department in the join.
        return selectList("where SEASON_ID in (select sdl.SEASON_ID from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERCUSTOMER pc where sdl.PRODUCTLISTPERCUSTOMER_ID ="
                + " pc.PRODUCTLISTPERCUSTOMER_ID and pc.CUSTOMER_ID = ? and pc.PRODUCT_ID = ? and (? = 'N' or pc.SIZEDEFINITION_ID = ?) and (? <= 0 or pc.FINISHINGMETHOD_ID = ?)"
                + (filterDate ? " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= current_date)" : "") + ") order by CODE", customerID, productID,
                checkSize ? "Y" : "N", sizeID, finishingMethodID, finishingMethodID);
    }
}
