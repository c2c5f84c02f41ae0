/*
 * Maps rows of DEFRESIDUALVALUESCHEME, each giving the residual value scheme for a market segment
 * and product group, to DefResidualValueScheme objects. create and store bind through setIDs at
 * different start indices, and loadInfo reads the IDs back. storeAll saves a segment's list, and
 * getCollection loads each selected ID with loadInfo. A missing scheme is 0 in the object and NULL
 * in the table, and setIDs together with the JDBC reading of NULL as 0 keeps the two in step.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DefResidualValueScheme (table DEFRESIDUALVALUESCHEME). */
@Repository
public class PDDefResidualValueScheme extends PersistenceDelegate<DefResidualValueScheme> {

    public PDDefResidualValueScheme() {
        this.TABLENAME = "DEFRESIDUALVALUESCHEME";
        this.CREATE = "insert into DEFRESIDUALVALUESCHEME (DEFRESIDUALVALUESCHEME_ID, MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        // LOAD reads neither SYSTEMUSER_ID nor TIMESTAMP, so loadInfo leaves those fields of obj
        // as they were.
        this.LOAD = "select DEFRESIDUALVALUESCHEME_ID, MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
        this.STORE = "update DEFRESIDUALVALUESCHEME set MARKETSEGMENT_ID = ?, PRODUCTGROUP_ID = ?, RESIDUALVALUESCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFRESIDUALVALUESCHEME_ID = ?";
        this.REMOVE = "delete from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "DEFRESIDUALVALUESCHEME");
        stmt.setLong(1, id);
        // The ID is placeholder 1 and setIDs starting at 2 fills 2 to 4, which leaves 5 for the
        // user and 6 for the timestamp.
        setIDs(stmt, 2, obj);
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID) throws Exception {
        // Here setIDs fills 1 to 3, the user and timestamp take 4 and 5, and the ID goes to 6, the
        // where clause of STORE.
        setIDs(stmt, 1, obj);
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(6, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /** Market segment, product group and scheme from the given index on; a scheme id of 0 or less is stored as null. */
    private static void setIDs(PreparedStatement stmt, int index, DefResidualValueScheme obj) throws SQLException {
        stmt.setLong(index, obj.getMarketSegmentID());
        stmt.setLong(index + 1, obj.getProductGroupID());
        // A scheme ID of 0 or less is written as NULL. So an object holding 0 stores NULL, and
        // loadInfo reads that back as 0 through getLong.
        if (obj.getResidualValueSchemeID() > 0) {
            stmt.setLong(index + 2, obj.getResidualValueSchemeID());
        } else {
            stmt.setNull(index + 2, java.sql.Types.NUMERIC);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DefResidualValueScheme obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Column 1, the ID, is not read, since obj already holds it and it was bound as the
            // parameter.
            obj.setMarketSegmentID(rs.getLong(2));
            obj.setProductGroupID(rs.getLong(3));
            obj.setResidualValueSchemeID(rs.getLong(4));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Stores the schemes of the market segment: those with an id are updated, the others created. */
    public void storeAll(long marketSegmentID, List<DefResidualValueScheme> defResidualValues) throws ServerArchipelException {
        for (DefResidualValueScheme obj : defResidualValues) {
            // Every object is given the passed market segment before saving, whatever segment it
            // held before.
            obj.setMarketSegmentID(marketSegmentID);
            // An ID above 0 means an existing row to update; otherwise a new row is created and
            // gets its ID in create.
            if (obj.getID() > 0) {
                storeInfo(obj);
            } else {
                createInfo(obj);
            }
        }
    }

    /** The default residual value scheme of the market segment and product group; 0 when there is none. */
    public long getDefaultResidualValueID(long marketSegmentID, long productGroupID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The is not null filter skips rows without a scheme; if several rows match, only the
            // first one read is returned.
            stmt = Transaction.getConnection().prepareStatement("select RESIDUALVALUESCHEME_ID from DEFRESIDUALVALUESCHEME"
                    + " where MARKETSEGMENT_ID = ? and PRODUCTGROUP_ID = ? and RESIDUALVALUESCHEME_ID is not null");
            stmt.setLong(1, marketSegmentID);
            stmt.setLong(2, productGroupID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only when the handler returns instead of throwing, so a failed query
        // also yields 0.
        return 0;
    }

    public List<DefResidualValueScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<DefResidualValueScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String where = sc == null ? null : getSQLWhere(sc);
            boolean filtered = where != null && !where.isEmpty();
            // Only IDs are selected here, and each row's fields come from a separate loadInfo call
            // by that ID.
            stmt = Transaction.getConnection().prepareStatement("select DEFRESIDUALVALUESCHEME_ID from DEFRESIDUALVALUESCHEME" + (filtered ? " where " + where : ""));
            // Without a where text nothing is bound and every row is selected.
            if (filtered) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DefResidualValueScheme obj = new DefResidualValueScheme(rs.getLong(1));
                loadInfo(obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
