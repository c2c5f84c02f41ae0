/*
 * Maps UhfRegion objects to UHFREGION rows. The constructor sets the SQL that PersistenceDelegate
 * prepares, and the private bind and read helpers keep the FIELDS order for every statement. The
 * boolean DISABLEFIXEDFREQMODE is stored as the text 'Y' or 'N'. getUniqueUhfRegionByName goes
 * through getCollection, which always sorts by name.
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

import obvatia.bl.uhf.UhfRegion;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence delegate of the UHF regions (frequency plans) of the UHF readers (UHFREGION), unique by name. */
@Repository
public class PDUhfRegion extends PersistenceDelegate<UhfRegion> {

    /**
     * Five columns shared by the SQL strings, bind and read; with the ID first, the insert has six
     * placeholders.
     */
    private static final String FIELDS = "NAME, MAXPOWER, DISABLEFIXEDFREQMODE, SYSTEMUSER_ID, TIMESTAMP";

    public PDUhfRegion() {
        this.CREATE = "insert into UHFREGION (UHFREGION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
        this.STORE = "update UHFREGION set NAME = ?, MAXPOWER = ?, DISABLEFIXEDFREQMODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
            + " where UHFREGION_ID = ?";
        this.REMOVE = "delete from UHFREGION where UHFREGION_ID = ?";
        this.LOAD = "select " + FIELDS + " from UHFREGION where UHFREGION_ID = ?";
    }

    /** The region with the name, or null. */
    public UhfRegion getUniqueUhfRegionByName(String name) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("name", name);
        List<UhfRegion> list = getCollection(sc);
        // When several regions share the name, the first row in NAME order is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public long create(PreparedStatement stmt, UhfRegion r, long sysUserID) throws Exception {
        // The ID comes from the table's next-ID counter and is set on the object before binding.
        r.setID(getTableNextID("UHFREGION"));
        stmt.setLong(1, r.getID());
        bind(stmt, 2, r, sysUserID);
        stmt.executeUpdate();
        return r.getID();
    }

    @Override
    public void store(PreparedStatement stmt, UhfRegion r, long sysUserID) throws Exception {
        // bind fills parameters 1 to 5 and returns 6, which is the index of the ID in the where
        // clause.
        stmt.setLong(bind(stmt, 1, r, sysUserID), r.getID());
        // No updated row means no row has this ID, reported as an SQLException with vendor code
        // 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Writes the five FIELDS from idx on and returns the next index; for example, idx 2 fills 2 to
     * 6 and returns 7. The timestamp is always the current time.
     */
    private static int bind(PreparedStatement stmt, int idx, UhfRegion r, long sysUserID) throws SQLException {
        stmt.setString(idx++, r.getName());
        stmt.setDouble(idx++, r.getMaxPower());
        stmt.setString(idx++, r.isDisableFixedFreqMode() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, UhfRegion r) throws Exception {
        stmt.setLong(1, r.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, 1, r);
        }
    }

    private static void read(ResultSet rs, int idx, UhfRegion r) throws SQLException {
        r.setName(rs.getString(idx++));
        r.setMaxPower(rs.getDouble(idx++));
        // Any stored value other than "Y", null included, reads as false.
        r.setDisableFixedFreqMode("Y".equals(rs.getString(idx++)));
        r.setSystemUserID(rs.getLong(idx++));
        r.setTimestamp(rs.getTimestamp(idx));
    }

    @Override
    public List<UhfRegion> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<UhfRegion> list = new ArrayList<>();
        String where = getSQLWhere(sc);
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select UHFREGION_ID, " + FIELDS
                + " from UHFREGION" + (where == null ? "" : " where " + where) + " order by NAME")) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Column 1 is the ID, so read starts at column 2.
                    UhfRegion r = new UhfRegion(rs.getLong(1));
                    read(rs, 2, r);
                    list.add(r);
                }
            }
        } catch (SQLException ex) {
            // When the handler returns instead of throwing, the list built so far is returned.
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }
}
