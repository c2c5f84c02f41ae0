/*
 * Stores the saved grid selections and reads them back for the current user. create, store and
 * loadInfo handle only the SELECTIONCRITERIA row. loadDetails rebuilds the conditions from the
 * rows that the injected PDSelectionCondition loads, and actionsBeforeRemovePO deletes those
 * condition rows. The lookup methods filter by grid name and by visibility (global, or owned by
 * the current system user). getSelectionCriteriasForGrid skips the selections that are marked
 * CONVERTED.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the selections that users saved for a grid (SELECTIONCRITERIA); their
 * conditions are in SELECTIONCONDITION (PDSelectionCondition). A selection is global (IsGlobal
 * "Y") or belongs to its system user; CONVERTED is "Y" once it was turned into a grid view.
 */
@Repository
public class PDSelectionCriteria extends PersistenceDelegate<SelectionCriteria> {

    private static final String FIELDS = "GRIDNAME, NAME, ISGLOBAL, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * Injected by Spring; loadDetails, getConditions and
     * getSelectionConditionsForSelectionCriteriaByID all go through it.
     */
    @Autowired
    private PDSelectionCondition pdSelectionCondition;

    public PDSelectionCriteria() {
        // A new selection always starts with CONVERTED 'N'. STORE leaves CONVERTED untouched; only
        // convertSelectionCriteria sets it to 'Y'.
        this.CREATE = "insert into SELECTIONCRITERIA (SELECTIONCRITERIA_ID, " + FIELDS + ", CONVERTED) values (?, ?, ?, ?, ?, ?, 'N')";
        this.STORE = "update SELECTIONCRITERIA set GRIDNAME = ?, NAME = ?, ISGLOBAL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SELECTIONCRITERIA_ID = ?";
        this.REMOVE = "delete from SELECTIONCRITERIA where SELECTIONCRITERIA_ID = ?";
        this.LOAD = "select " + FIELDS + " from SELECTIONCRITERIA where SELECTIONCRITERIA_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, SelectionCriteria sc, long sysUserID) throws Exception {
        // The ID is taken before the insert and written to the selection; create also returns it.
        sc.setID(getTableNextID("SELECTIONCRITERIA"));
        stmt.setLong(1, sc.getID());
        bind(stmt, 2, sc, sysUserID);
        stmt.executeUpdate();
        return sc.getID();
    }

    @Override
    public void store(PreparedStatement stmt, SelectionCriteria sc, long sysUserID) throws Exception {
        int idx = bind(stmt, 1, sc, sysUserID);
        stmt.setLong(idx, sc.getID());
        // An update that changes no row throws vendor code 1403 for an unknown ID.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    private static int bind(PreparedStatement stmt, int idx, SelectionCriteria sc, long sysUserID) throws SQLException {
        stmt.setString(idx++, sc.getGridName());
        stmt.setString(idx++, sc.getName());
        // ISGLOBAL is written only as 'Y' or 'N': "y" in any case gives 'Y', and anything else,
        // null included, gives 'N'.
        stmt.setString(idx++, "Y".equalsIgnoreCase(sc.getIsGlobal()) ? "Y" : "N");
        // The owner written is the calling system user, not the one read into the object, so
        // storing a selection gives it to whoever saves it.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SelectionCriteria sc) throws Exception {
        stmt.setLong(1, sc.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Reads only the row itself; the conditions come with loadDetails.
            read(rs, 1, sc);
        }
    }

    private static void read(ResultSet rs, int idx, SelectionCriteria sc) throws SQLException {
        sc.setGridName(rs.getString(idx++));
        sc.setName(rs.getString(idx++));
        sc.setIsGlobal(rs.getString(idx++));
        sc.setSystemUserID(rs.getLong(idx++));
        sc.setTimestamp(rs.getTimestamp(idx));
    }

    /** Loads the selection with its conditions. */
    @Override
    public void loadDetails(SelectionCriteria sc) throws ServerArchipelException {
        // The existing conditions are cleared first, so calling loadDetails twice does not add
        // them twice.
        sc.resetConditions();
        for (SelectionCondition c : getSelectionConditionsForSelectionCriteriaByID(sc.getID())) {
            // Only the field, the operator, the value and the boolean operator are copied; the
            // conditions' own IDs are not kept in the selection.
            sc.addCondition(c.getField(), c.getOperator(), c.getValue(), c.getBoolOperator());
        }
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // Deletes every condition row that belongs to the selection with this ID.
        updateRows("delete from SELECTIONCONDITION where SELECTIONCRITERIA_ID = ?", id);
    }

    @Override
    public List<SelectionCriteria> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<SelectionCriteria> list = new ArrayList<>();
        String where = getSQLWhere(sc);
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "select SELECTIONCRITERIA_ID, " + FIELDS + " from SELECTIONCRITERIA" + (where == null ? "" : " where " + where))) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            readAll(stmt, list);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Every property maps to its upper-case name, e.g. gridName to GRIDNAME.
        return property.toUpperCase();
    }

    private static void readAll(PreparedStatement stmt, List<SelectionCriteria> list) throws SQLException {
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Column 1 holds the ID; the FIELDS columns start at 2.
                SelectionCriteria sc = new SelectionCriteria(rs.getLong(1));
                read(rs, 2, sc);
                list.add(sc);
            }
        }
    }

    /** The ID of the selection of the grid with the name that the current user sees, -1 if there is none. */
    public long getID(String gridName, String selectionName) throws ServerArchipelException {
        // A global selection and the user's own selection may share a name. Ordering by ISGLOBAL
        // puts 'N' before 'Y', so the user's own selection wins.
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SELECTIONCRITERIA_ID from SELECTIONCRITERIA"
                + " where GRIDNAME = ? and NAME = ? and (ISGLOBAL = 'Y' or SYSTEMUSER_ID = ?) order by ISGLOBAL")) {
            stmt.setString(1, gridName);
            stmt.setString(2, selectionName);
            stmt.setLong(3, getSysUserID());
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row counts; no match gives -1.
                return rs.next() ? rs.getLong(1) : -1;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        }
    }

    /** The IDs of the conditions of the selection of the grid with the name. */
    public List<Long> getConditions(String gridName, String selectionName) throws ServerArchipelException {
        List<Long> ids = new ArrayList<>();
        // An unknown name makes getID return -1, and the conditions are then looked up for ID -1.
        for (SelectionCondition c : getSelectionConditionsForSelectionCriteriaByID(getID(gridName, selectionName))) {
            ids.add(c.getID());
        }
        return ids;
    }

    /** The names of the selections of the grid that the current user sees. */
    public List<String> restoreSelections(String gridName) throws ServerArchipelException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select NAME from SELECTIONCRITERIA"
                + " where GRIDNAME = ? and (ISGLOBAL = 'Y' or SYSTEMUSER_ID = ?) order by NAME")) {
            stmt.setString(1, gridName);
            stmt.setLong(2, getSysUserID());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return names;
    }

    /** The selections of the grid that were not yet turned into grid views. */
    public List<SelectionCriteria> getSelectionCriteriasForGrid(String gridName) throws ServerArchipelException {
        List<SelectionCriteria> list = new ArrayList<>();
        // CONVERTED null counts as not converted, because CONVERTED <> 'Y' alone is not true for
        // null in SQL.
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SELECTIONCRITERIA_ID, " + FIELDS
                + " from SELECTIONCRITERIA where GRIDNAME = ? and (CONVERTED is null or CONVERTED <> 'Y') order by SELECTIONCRITERIA_ID")) {
            stmt.setString(1, gridName);
            readAll(stmt, list);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }

    public List<SelectionCondition> getSelectionConditionsForSelectionCriteriaByID(long selectionCriteriaID) throws ServerArchipelException {
        // Conditions come in ascending condition ID order.
        return pdSelectionCondition.loadAllOf(selectionCriteriaID);
    }

    /** Marks the selection as turned into a grid view. */
    public void convertSelectionCriteria(long selectionCriteriaID) throws ServerArchipelException {
        // Nothing is checked: an unknown ID updates no row and passes silently.
        updateRows("update SELECTIONCRITERIA set CONVERTED = 'Y' where SELECTIONCRITERIA_ID = ?", selectionCriteriaID);
    }

    /** Deletes the selections (with their conditions) of the system user. */
    public void removeRecordsForSystemUser(long sysUserID) throws ServerArchipelException {
        // The conditions are deleted first, while their selections still exist for the subquery to
        // find; swapping the two statements would leave the condition rows behind. The user's
        // global selections are kept, and so are rows whose ISGLOBAL is null, since <> 'Y' is not
        // true for null.
        updateRows("delete from SELECTIONCONDITION where SELECTIONCRITERIA_ID in (select SELECTIONCRITERIA_ID from SELECTIONCRITERIA"
                + " where SYSTEMUSER_ID = ? and ISGLOBAL <> 'Y')", sysUserID);
        updateRows("delete from SELECTIONCRITERIA where SYSTEMUSER_ID = ? and ISGLOBAL <> 'Y'", sysUserID);
    }

    private static void updateRows(String sql, long id) throws ServerArchipelException {
        // Uses the current transaction's connection and leaves it open; only the statement is
        // closed.
        Connection con = Transaction.getConnection();
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, id);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
}
