/*
 * Maps SelectionCondition objects to SELECTIONCONDITION rows. CREATE, STORE, REMOVE and LOAD hold
 * the statement texts. A private bind and a private read share one column order (FIELDS), so the
 * insert and the update bind the same seven values at different offsets. getCollection and
 * loadAllOf build filtered, ID-ordered lists through the inherited where-clause helpers.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence delegate of the conditions of saved selections (SELECTIONCONDITION). */
@Repository
public class PDSelectionCondition extends PersistenceDelegate<SelectionCondition> {

    private static final String FIELDS = "SELECTIONCRITERIA_ID, FIELD, OPERATOR, VALUE, BOOLOPERATOR, SYSTEMUSER_ID, TIMESTAMP";

    public PDSelectionCondition() {
        // The ID marker comes first in the insert but last in the update, which is why bind starts
        // at 2 in create and at 1 in store.
        this.CREATE = "insert into SELECTIONCONDITION (SELECTIONCONDITION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
        this.STORE = "update SELECTIONCONDITION set SELECTIONCRITERIA_ID = ?, FIELD = ?, OPERATOR = ?, VALUE = ?, BOOLOPERATOR = ?,"
                + " SYSTEMUSER_ID = ?, TIMESTAMP = ? where SELECTIONCONDITION_ID = ?";
        this.REMOVE = "delete from SELECTIONCONDITION where SELECTIONCONDITION_ID = ?";
        this.LOAD = "select " + FIELDS + " from SELECTIONCONDITION where SELECTIONCONDITION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, SelectionCondition c, long sysUserID) throws Exception {
        // The new ID is written to the object before the insert runs, so it stays set even if the
        // insert fails.
        c.setID(getTableNextID("SELECTIONCONDITION"));
        stmt.setLong(1, c.getID());
        bind(stmt, 2, c, sysUserID);
        stmt.executeUpdate();
        return c.getID();
    }

    @Override
    public void store(PreparedStatement stmt, SelectionCondition c, long sysUserID) throws Exception {
        int idx = bind(stmt, 1, c, sysUserID);
        stmt.setLong(idx, c.getID());
        // An update that changes no row means the ID does not exist; it is raised as vendor code
        // 1403, like a failed load.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Binds the seven FIELDS values starting at idx and returns the next free marker, e.g. idx 2
     * returns 9. The system user and the time come from the call, not from the object.
     */
    private static int bind(PreparedStatement stmt, int idx, SelectionCondition c, long sysUserID) throws SQLException {
        stmt.setLong(idx++, c.getSelectionCriteriaID());
        stmt.setString(idx++, c.getField());
        stmt.setInt(idx++, c.getOperator());
        stmt.setString(idx++, c.getValue());
        stmt.setInt(idx++, c.getBoolOperator());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SelectionCondition c) throws Exception {
        stmt.setLong(1, c.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // LOAD selects FIELDS without the ID, so reading starts at column 1; getCollection
            // selects the ID first and starts reading at 2.
            read(rs, 1, c);
        }
    }

    private static void read(ResultSet rs, int idx, SelectionCondition c) throws SQLException {
        c.setSelectionCriteriaID(rs.getLong(idx++));
        c.setField(rs.getString(idx++));
        c.setOperator(rs.getInt(idx++));
        c.setValue(rs.getString(idx++));
        c.setBoolOperator(rs.getInt(idx++));
        c.setSystemUserID(rs.getLong(idx++));
        c.setTimestamp(rs.getTimestamp(idx));
    }

    /** The conditions of the selection, in their order. */
    public List<SelectionCondition> loadAllOf(long selectionCriteriaID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // getDBColumnByProperty below maps this property to SELECTIONCRITERIA_ID.
        sc.addEqualCondition("selectionCriteriaID", selectionCriteriaID);
        return getCollection(sc);
    }

    @Override
    public List<SelectionCondition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<SelectionCondition> list = new ArrayList<>();
        // Null means there are no conditions; then all rows are read and nothing is bound.
        String where = getSQLWhere(sc);
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SELECTIONCONDITION_ID, " + FIELDS
                + " from SELECTIONCONDITION" + (where == null ? "" : " where " + where) + " order by SELECTIONCONDITION_ID")) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    SelectionCondition c = new SelectionCondition(rs.getLong(1));
                    read(rs, 2, c);
                    list.add(c);
                }
            }
        } catch (SQLException ex) {
            // If the handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // selectionCriteriaID needs its own case, because upper case alone would give
        // SELECTIONCRITERIAID without the underscore. Other properties map to their upper-case
        // name, e.g. boolOperator to BOOLOPERATOR.
        return "selectionCriteriaID".equals(property) ? "SELECTIONCRITERIA_ID" : property.toUpperCase();
    }
}
