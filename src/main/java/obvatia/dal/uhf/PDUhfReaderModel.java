/*
 * Maps UhfReaderModel objects to UHFREADERMODEL rows. The constructor sets the SQL strings, which
 * PersistenceDelegate prepares before it calls create, store or loadInfo with the statement. The
 * private bind and read helpers share the column order of FIELDS, so the insert, update, load and
 * collection query all line up. Each helper takes a start index, so the ID can come first (insert,
 * collection) or last (update). getUniqueUhfReaderModel looks a model up through getCollection and
 * can create it when it is missing.
 */
package obvatia.dal.uhf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.uhf.UhfReaderModel;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence delegate of the UHF reader models (UHFREADERMODEL), unique by brand and model number. */
@Repository
public class PDUhfReaderModel extends PersistenceDelegate<UhfReaderModel> {

    /**
     * Column order shared by the SQL strings, bind and read; a new column must go at the same
     * position in all three, or the index arithmetic of the helpers goes out of step.
     */
    private static final String FIELDS = "BRANDNUMBER, MODELNUMBER, SYSTEMUSER_ID, TIMESTAMP";

    public PDUhfReaderModel() {
        this.CREATE = "insert into UHFREADERMODEL (UHFREADERMODEL_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
        this.STORE = "update UHFREADERMODEL set BRANDNUMBER = ?, MODELNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERMODEL_ID = ?";
        this.REMOVE = "delete from UHFREADERMODEL where UHFREADERMODEL_ID = ?";
        this.LOAD = "select " + FIELDS + " from UHFREADERMODEL where UHFREADERMODEL_ID = ?";
    }

    /** The model with the brand and model number, created when asked and missing; else null when missing. */
    public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException {
        // The inherited getSQLWhere turns these property names into a where clause, and
        // doBindVariables in getCollection binds their values.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("brandNumber", brandNumber);
        sc.addEqualCondition("modelNumber", modelNumber);
        List<UhfReaderModel> list = getCollection(sc);
        if (!list.isEmpty()) {
            // When several rows share the pair, the first row of the unordered query is returned.
            return list.get(0);
        }
        if (!createIfNotExists) {
            return null;
        }
        UhfReaderModel model = new UhfReaderModel();
        model.setBrandNumber(brandNumber);
        model.setModelNumber(modelNumber);
        // The inherited create reaches the create(stmt, ...) override below, which sets the new ID
        // on this object, so the returned model carries it.
        create(model);
        return model;
    }

    @Override
    public long create(PreparedStatement stmt, UhfReaderModel m, long sysUserID) throws Exception {
        // The ID comes from the table's next-ID counter and is set on the object before binding.
        m.setID(getTableNextID("UHFREADERMODEL"));
        stmt.setLong(1, m.getID());
        // Parameter 1 is the ID, so the four FIELDS start at 2, filling the five placeholders of
        // CREATE.
        bind(stmt, 2, m, sysUserID);
        stmt.executeUpdate();
        return m.getID();
    }

    @Override
    public void store(PreparedStatement stmt, UhfReaderModel m, long sysUserID) throws Exception {
        // bind fills parameters 1 to 4 and returns 5, which is the index of the ID in the where
        // clause.
        stmt.setLong(bind(stmt, 1, m, sysUserID), m.getID());
        // No updated row means no row has this ID; the SQLException with vendor code 1403 reports
        // that to the caller.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Writes the four FIELDS from idx on and returns the next free index; for example, idx 2 fills
     * 2 to 5 and returns 6. The timestamp is always the current time rather than the object's, and
     * SYSTEMUSER_ID takes the saving user.
     */
    private static int bind(PreparedStatement stmt, int idx, UhfReaderModel m, long sysUserID) throws SQLException {
        stmt.setLong(idx++, m.getBrandNumber());
        stmt.setLong(idx++, m.getModelNumber());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, UhfReaderModel m) throws Exception {
        stmt.setLong(1, m.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, 1, m);
        }
    }

    /**
     * Reads the four FIELDS from column idx on; the last read needs no increment because nothing
     * follows it.
     */
    private static void read(ResultSet rs, int idx, UhfReaderModel m) throws SQLException {
        m.setBrandNumber(rs.getLong(idx++));
        m.setModelNumber(rs.getLong(idx++));
        m.setSystemUserID(rs.getLong(idx++));
        m.setTimestamp(rs.getTimestamp(idx));
    }

    @Override
    public List<UhfReaderModel> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<UhfReaderModel> list = new ArrayList<>();
        // A null where clause means no conditions, so the whole table is read and nothing is
        // bound.
        String where = getSQLWhere(sc);
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select UHFREADERMODEL_ID, " + FIELDS
                + " from UHFREADERMODEL" + (where == null ? "" : " where " + where))) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Column 1 is the ID, so read starts at column 2.
                    UhfReaderModel m = new UhfReaderModel(rs.getLong(1));
                    read(rs, 2, m);
                    list.add(m);
                }
            }
        } catch (SQLException ex) {
            // When the handler returns instead of throwing, the rows read before the failure are
            // returned.
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }
}
