/*
 * Maps UniqueItemLink objects to UNIQUEITEM_LINK rows, where a link may refer to a unique item, a
 * ragged item or both. loadInfo fills both referenced IDs, using -999 for NULL, and loadDetails
 * resolves a primary ID from whichever reference is present, through PDUniqueItem or a loaded
 * RaggedItem. updateForLCTTransaction clears links and deletes unique item rows across several
 * tables, and returns the inventory IDs it read before the last delete.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemLink extends PersistenceDelegate<UniqueItemLink> {

    /**
     * Used only by loadDetails to turn a unique item ID into a primary ID.
     */
    private PDUniqueItem pdUniqueItem;

    /**
     * Only LOAD is set here, and its column order (link ID, unique item ID, ragged item ID, user,
     * timestamp) is what loadInfo reads by position.
     */
    public PDUniqueItemLink() {
        LOAD =
                "select uniqueitem_link_id, uniqueitem_id, raggeditem_id, systemuser_id, timestamp from UNIQUEITEM_LINK where uniqueitem_link_id = ? ";
    }

    /**
     * Uses the same "0=0" pattern as the image delegate, but reads by position from SELECT *, so
     * the values taken from columns 2 and 3 depend on the table's column order. Each link carries
     * only its ID, user and timestamp.
     */
    @Override
    public List<UniqueItemLink> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemLink> al = null;

        try {
            String sqlStatement = "SELECT * FROM UNIQUEITEM_LINK WHERE 0=0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            long id;
            while (rs.next()) {
                id = rs.getLong(1);
                UniqueItemLink uniqueitemlink = new UniqueItemLink(id);
                uniqueitemlink.setSystemUserID(rs.getLong(2));
                uniqueitemlink.setTimestamp(rs.getTimestamp(3));
                al.add(uniqueitemlink);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Binds the ID and raises vendor code 1403 when no row matches. Column 1 is skipped because
     * the ID is already known.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, UniqueItemLink po)
            throws Exception {
        ResultSet rs = null;
        try {
            UniqueItemLink uniqueitemlink = po;
            stmt.setLong(1, uniqueitemlink.getID());

            rs = stmt.executeQuery();

            if (!rs.next())
                throw new SQLException("", "", 1403);
            // -999 marks a missing (NULL) reference
            long uniqueItemID = rs.getLong(2);
            if ( rs.wasNull())
                uniqueitemlink.setUniqueItemID(-999);
            else
                uniqueitemlink.setUniqueItemID(uniqueItemID);
            long raggedItemID = rs.getLong(3);
            if ( rs.wasNull())
                uniqueitemlink.setRaggedItemID(-999);
            else
                uniqueitemlink.setRaggedItemID(raggedItemID);
            uniqueitemlink.setSystemUserID(rs.getLong(4));
            uniqueitemlink.setTimestamp(rs.getTimestamp(5));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * An ID of 0 or -999 counts as absent. If both references are present, the ragged item's
     * primary ID wins because it is set second. For example, unique item -999 and ragged item 42
     * loads RaggedItem(42) and copies its primary ID.
     */
    @Override
    public void loadDetails(UniqueItemLink po) throws ServerArchipelException {
        UniqueItemLink uniqueitemlink = po;
        if (uniqueitemlink.getUniqueItemID() != 0 && uniqueitemlink.getUniqueItemID() != -999) {
            uniqueitemlink.setPrimaryID(pdUniqueItem.getPrimaryOrSecondaryID(uniqueitemlink.getUniqueItemID(), true));
        }
        if (uniqueitemlink.getRaggedItemID() != 0 && uniqueitemlink.getRaggedItemID() != -999) {
            RaggedItem ri = new RaggedItem(uniqueitemlink.getRaggedItemID());
            genericLoadInfo(ri);
            uniqueitemlink.setPrimaryID(ri.getPrimaryID());
        }
    }

    /**
     * Binds the link ID, the user and the current time at positions 1 to 3 into whatever statement
     * is supplied. It always returns 0, so create reports no new ID, and a store that changes no
     * row raises code 1403.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po,
                               long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;
        UniqueItemLink uniqueitemlink = (UniqueItemLink) po;
        stmt.setLong(1, uniqueitemlink.getID());
        stmt.setLong(2, sysUserID);
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        int rows = stmt.executeUpdate();
        if (!createOperation) {
            if (rows == 0)
                throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, UniqueItemLink po,
                       long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, UniqueItemLink po,
                      long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * The steps run in this order: clear uniqueitem_id on the given links, read wearerinventory_id
     * from uniqueitemnonpool, then delete from uniqueitem, uniqueitemfixedinfo and
     * uniqueitemnonpool. The read must come before the last delete or the IDs would be gone. Each
     * list element is bound at position i+1 and must be a Long.
     */
    public ArrayList updateForLCTTransaction(ArrayList uniqueLinkIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList inventoryIDs = new ArrayList();
        String inClause = prepareConditionsForSqlInSplitted("uniqueitem_link_id", uniqueLinkIDs.size());
        String sqlStatement = "update uniqueitem_link set uniqueitem_id = null where " + inClause;
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            // This clause is reused unchanged for the select and all three deletes.
            inClause = prepareConditionsForSqlInSplitted("uniqueitem_id", uniqueLinkIDs.size());
            sqlStatement = "select wearerinventory_id from uniqueitemnonpool where " + inClause;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
            }
            rs = stmt.executeQuery();
            while(rs.next()) {
                inventoryIDs.add(rs.getLong(1));
            }
            // Each statement is closed before the variable is reused, because the finally block
            // closes only the last one.
            rs.close();
            stmt.close();
            sqlStatement = "delete from uniqueitem where " + inClause;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            sqlStatement = "delete from uniqueitemfixedinfo where " + inClause;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            sqlStatement = "delete from uniqueitemnonpool where " + inClause;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return inventoryIDs;
    }

}
