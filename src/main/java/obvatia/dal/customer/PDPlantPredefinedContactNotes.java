/*
 * Maps PlantPredefinedContactNotes objects, which link a plant to a predefined contact note, to
 * rows of PLANTPREDEFINEDCONTACTNOTES for the PersistenceDelegate base class. create, store and
 * loadInfo fill statements built from the CREATE, STORE and LOAD texts set in the constructor.
 * values supplies the non-ID columns in FIELDS order, and read rebuilds an object from a row in
 * that order. select serves both criteria queries and loadAll, binding either the criteria or
 * plain values.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.PlantPredefinedContactNotes;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the plants of the predefined contact notes (table PLANTPREDEFINEDCONTACTNOTES). */
@Repository
public class PDPlantPredefinedContactNotes extends PersistenceDelegate<PlantPredefinedContactNotes> {

    /**
     * This order fixes the parameter positions in values and create and the column positions in
     * read; all of them and STORE must change together.
     */
    private static final String FIELDS = "PLANTPREDEFINEDCONTACTNOTES_ID, PLANT_ID, PREDEFINEDCONTACTNOTES_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDPlantPredefinedContactNotes() {
        TABLENAME = "PLANTPREDEFINEDCONTACTNOTES";
        // getParams(5) matches the five FIELDS columns: the ID plus the four columns from values.
        CREATE = "insert into PLANTPREDEFINEDCONTACTNOTES (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update PLANTPREDEFINEDCONTACTNOTES set PLANT_ID = ?, PREDEFINEDCONTACTNOTES_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPREDEFINEDCONTACTNOTES_ID = ?";
        LOAD = "select " + FIELDS + " from PLANTPREDEFINEDCONTACTNOTES where PLANTPREDEFINEDCONTACTNOTES_ID = ?";
        REMOVE = "delete from PLANTPREDEFINEDCONTACTNOTES where PLANTPREDEFINEDCONTACTNOTES_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(PlantPredefinedContactNotes obj, long sysUserID) {
        // Both references are written as their IDs through DbUtils.idOf, followed by the system
        // user and the current local time.
        return new Object[] {DbUtils.idOf(obj.getPlant()),
                DbUtils.idOf(obj.getPredefinedContactNotes()),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, PlantPredefinedContactNotes obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and set on the object only after executeUpdate
        // returns, so a failed insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "PLANTPREDEFINEDCONTACTNOTES");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Parameter 1 holds the ID, so the four values go to parameters 2 to 5.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PlantPredefinedContactNotes obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE ends with the ID, so it goes to parameter 5 (values.length + 1).
        stmt.setLong(values.length + 1, obj.getID());
        // No updated row means the ID does not exist; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PlantPredefinedContactNotes obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing ID is raised as an SQLException before anything is read into the object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, PlantPredefinedContactNotes obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long plantID = rs.getLong(2);
        // A PLANT_ID of 0, also what getLong returns for SQL NULL, becomes a null plant; any other
        // value becomes a Plant holding only its ID.
        obj.setPlant(plantID == 0 ? null : new Plant(plantID));
        long predefinedContactNotesID = rs.getLong(3);
        // The note reference follows the same rule: 0 gives null, otherwise a
        // PredefinedContactNotes with only the ID set.
        obj.setPredefinedContactNotes(predefinedContactNotesID == 0 ? null : new PredefinedContactNotes(predefinedContactNotesID));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<PlantPredefinedContactNotes> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null criteria or an empty where clause adds no clause, so all links are returned.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of PLANTPREDEFINEDCONTACTNOTES for the clause (where, order by), bound to the criteria or to the values. */
    private List<PlantPredefinedContactNotes> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<PlantPredefinedContactNotes> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from PLANTPREDEFINEDCONTACTNOTES" + clause);
            if (sc != null) {
                // With criteria, any plain values are ignored; without them, the values fill the
                // placeholders in order.
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PlantPredefinedContactNotes obj = new PlantPredefinedContactNotes();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are passed to ExceptionHandlerServer.handle; the result set and the
            // statement are always closed.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<PlantPredefinedContactNotes> loadAll(long predefinedContactNoteID) throws ServerArchipelException {
        // Gives every plant link of one predefined contact note, ordered by PLANT_ID, binding the
        // note ID instead of criteria.
        return select(" where PREDEFINEDCONTACTNOTES_ID = ? order by PLANT_ID", null, predefinedContactNoteID);
    }
}
