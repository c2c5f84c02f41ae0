/*
 * Reads and writes the predefined values of a characteristic in the CHARACTERISTICPREDEFVALUE
 * table over the JDBC connection held by Transaction. The constructor passes the insert, update
 * and delete SQL to PDPOChild and builds the column list and single-row select that the load
 * methods use. readDataIntoObject is the shared column-to-object mapper for getCollection,
 * loadInfo and the batch loader, which each read the ID from column 1 and map from column 2 on.
 * create and store both go through createOrStore, which binds parameters in the order the insert
 * or update SQL expects. The remaining queries find the highest sequence number, a value matching
 * given data, and the default value, and clear the default flag on all but one value.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

//methods for managing the CharacteristicPredefValue objects in the database

@Repository
public class PDCharacteristicPredefValue extends PDPOChild<CharacteristicPredefValue> {
    /**
     * The SQL comes from static methods because Java allows no instance method calls in the
     * super() arguments; TABLE_FIELDS must be set before LOAD because getSQLSelectOneRecord
     * concatenates it.
     */
    public PDCharacteristicPredefValue() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // The ID comes first, followed by the five columns that readDataIntoObject reads in this
        // exact order from index 2.
        TABLE_FIELDS = " CHARACTERISTICPREDEFVALUE_ID, CHARACTERISTIC_ID, SEQUENCENUMBER, NUMBERVALUE, STRINGVALUE, DEFAULTVALUE";
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * The constant "0 = 0" condition lets getCollection append " AND " plus the criteria without
     * checking whether a WHERE clause exists.
     */
    private String getSQLSelectAll() {
        return "SELECT "
                + " CHARACTERISTICPREDEFVALUE_ID, CHARACTERISTIC_ID, SEQUENCENUMBER, NUMBERVALUE, STRINGVALUE, DEFAULTVALUE "
                + " FROM CHARACTERISTICPREDEFVALUE "
                + " WHERE  0 = 0 ";
    }

    private String getSQLSelectOneRecord() {
        return "SELECT " + TABLE_FIELDS + " FROM CHARACTERISTICPREDEFVALUE "
                + " WHERE CHARACTERISTICPREDEFVALUE_ID = ?";
    }

    /**
     * getParams is given 8, one per listed column, and createOrStore binds the values in this
     * column order with the new ID at position 1.
     */
    private static String getSQLInsert() {
        return "insert into CHARACTERISTICPREDEFVALUE "
                + " (CHARACTERISTICPREDEFVALUE_ID, CHARACTERISTIC_ID, SEQUENCENUMBER, NUMBERVALUE, STRINGVALUE, " +
                " SYSTEMUSER_ID, TIMESTAMP, DEFAULTVALUE ) "
                + " values ( " + getParams((short) 8) + " )";
    }

    /**
     * Seven values come before the ID, so createOrStore's update branch starts binding at position
     * 1 and binds the ID last, at position 8.
     */
    private static String getSQLUpdate() {
        return "update CHARACTERISTICPREDEFVALUE "
                + " set CHARACTERISTIC_ID = ?,  SEQUENCENUMBER = ?,   NUMBERVALUE = ?,"
                + "  STRINGVALUE = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEFAULTVALUE = ?  " 
                + " WHERE CHARACTERISTICPREDEFVALUE_ID = ?";
    }

    private static String getSQLDelete() {
        return "delete from CHARACTERISTICPREDEFVALUE where CHARACTERISTICPREDEFVALUE_ID = ? ";
    }

    @Override
    public List<CharacteristicPredefValue> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CharacteristicPredefValue> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                this.doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity; the list still grows as rows
            // are added, and a fetch size of 0 is harmless.
            al = new ArrayList<CharacteristicPredefValue>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                CharacteristicPredefValue cpv = new CharacteristicPredefValue(id);
                // Column 1 was read as the ID above, so mapping starts at column 2.
                readDataIntoObject(rs, cpv, 2);
                al.add(cpv);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(CharacteristicPredefValue po)throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CharacteristicPredefValue cpv = po;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, cpv.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                this.readDataIntoObject(rs, cpv, 2);
            } else {
                // A missing row raises the same SQLException with code 1403 that createOrStore
                // raises for an update that matched nothing, so ExceptionHandlerServer receives
                // both not-found cases in the same form.
                throw new SQLException("", "", 1403);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int readDataIntoObject(ResultSet rs, CharacteristicPredefValue cpv, int index) throws SQLException {
        cpv.setCharacteristic(new Characteristic(rs.getLong(index++)));
        cpv.setSequenceNumber(rs.getInt(index++));
        double d = rs.getDouble(index++);
        // getDouble returns 0 for SQL NULL, so wasNull is what tells a missing number apart from a
        // stored 0.
        if (rs.wasNull()) {
            cpv.setNumberValue(null);
        } else {
            cpv.setNumberValue(d);
        }
        cpv.setStringValue(rs.getString(index++));
        // Only the exact string "Y" counts as true; "N", "y" and NULL all give false.
        cpv.setDefaultValue("Y".equals(rs.getString(index++)));
        return index;
    }

    @Override
    public void loadDetails(CharacteristicPredefValue po) throws ServerArchipelException {
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, CharacteristicPredefValue po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CharacteristicPredefValue po, long sysUserID) throws SQLException {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * For an insert, position 1 holds the new ID and the fields follow from 2 to 8; for an update,
     * the fields take 1 to 7 and the ID goes last at 8. An insert returns the new ID and an update
     * returns 0.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        CharacteristicPredefValue cpv = (CharacteristicPredefValue) po;
        if (createOperation) {
            try {
                // The ID is written to the object before the insert runs; if fetching it fails,
                // the cause is wrapped in an SQLException carrying the bundle's localized message.
                id = getTableNextID(Transaction.getConnection(), "CHARACTERISTICPREDEFVALUE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            cpv.setID(id);
            stmt.setLong(1, id);
            index++;
        }
        stmt.setLong(index++, cpv.getCharacteristic().getID());
        stmt.setInt(index++, cpv.getSequenceNumber());
        // setDouble takes a primitive, so unboxing a null Double would throw NullPointerException;
        // a typed NULL is bound instead.
        if (cpv.getNumberValue() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, cpv.getNumberValue());
        }
        stmt.setString(index++, cpv.getStringValue());
        stmt.setLong(index++, sysUserID);
        // The audit timestamp comes from the application server's clock at bind time, not from the
        // database.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(index++, cpv.isDefaultValue() ? "Y" : "N");
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // Only updates are checked: an update matching no row signals a not-found error, while the
        // row count of an insert is not examined.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public ArrayList<CharacteristicPredefValue> loadAll(long parentID) throws ServerArchipelException {
        return null;
    }

    @Override
    protected long getParentID(PersistentObject po) {
        CharacteristicPredefValue cpv = (CharacteristicPredefValue) po;
        return cpv.getCharacteristic().getID();
    }

    /**
     * An aggregate MAX always returns one row; when the characteristic has no values it is NULL,
     * and getInt turns that into 0, as does the else branch.
     */
    public int getMaxSequenceNumberForCharacteristicID(long characteristicID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select max(cpv.sequencenumber) "
                    + "  from characteristicpredefvalue cpv "
                    + " where cpv.characteristic_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, characteristicID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * A row matches if either its string or its number equals the input, and the first row
     * returned wins. For example, stringValue "XL" with numberValue 0 also matches a row whose
     * NUMBERVALUE is 0. A null stringValue never compares equal in SQL, so only the number can
     * match. Returns -1 when nothing matches.
     */
    public long getPredefinedValueForCharacteristicID(long characteristicID, double numberValue, String stringValue) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select T.CHARACTERISTICPREDEFVALUE_ID\r\n"
                    + "  from CHARACTERISTICPREDEFVALUE T\r\n"
                    + " where T.CHARACTERISTIC_ID = ?\r\n"
                    + "   and (T.STRINGVALUE = ? or T.NUMBERVALUE = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, characteristicID);
            stmt.setString(2, stringValue);
            stmt.setDouble(3, numberValue);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Only the first row flagged 'Y' is used; its fields are loaded through genericLoadInfo, and
     * null is returned when no default exists.
     */
    public CharacteristicPredefValue getDefaultValueForCharacteristicID(long characteristicID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select T.CHARACTERISTICPREDEFVALUE_ID\r\n"
                    + "  from CHARACTERISTICPREDEFVALUE T\r\n"
                    + " where T.CHARACTERISTIC_ID = ?\r\n"
                    + "   and T.DEFAULTVALUE = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, characteristicID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                CharacteristicPredefValue cpv = new CharacteristicPredefValue(rs.getLong(1));
                this.genericLoadInfo(cpv);
                return cpv;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Matches on the string only and, unlike readDataIntoObject, also reads SYSTEMUSER_ID and
     * TIMESTAMP; returns null when nothing matches.
     */
    public CharacteristicPredefValue getPredefinedValueForCharacteristicIdAndStringValue(
            long characteristicID, String stringValue) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CPV.CHARACTERISTICPREDEFVALUE_ID,\r\n"
                    + "       CPV.CHARACTERISTIC_ID,\r\n"
                    + "       CPV.SEQUENCENUMBER,\r\n"
                    + "       CPV.NUMBERVALUE,\r\n"
                    + "       CPV.STRINGVALUE,\r\n"
                    + "       CPV.SYSTEMUSER_ID,\r\n"
                    + "       CPV.TIMESTAMP,\r\n"
                    + "       CPV.DEFAULTVALUE\r\n"
                    + "  from CHARACTERISTICPREDEFVALUE CPV\r\n"
                    + " where CPV.CHARACTERISTIC_ID = ?\r\n"
                    + "   and CPV.STRINGVALUE = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, characteristicID);
            stmt.setString(2, stringValue);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                CharacteristicPredefValue characteristicPredefValue = new CharacteristicPredefValue(rs.getLong(index++));
                characteristicPredefValue.setCharacteristic(new Characteristic(rs.getLong(index++)));
                characteristicPredefValue.setSequenceNumber(rs.getInt(index++));
                double numberValue = rs.getDouble(index++);
                characteristicPredefValue.setNumberValue(rs.wasNull() ? null : numberValue);
                characteristicPredefValue.setStringValue(rs.getString(index++));
                characteristicPredefValue.setSystemUserID(rs.getLong(index++));
                characteristicPredefValue.setTimestamp(rs.getTimestamp(index++));
                // This is the last column, so index is not advanced.
                characteristicPredefValue.setDefaultValue("Y".equals(rs.getString(index)));
                return characteristicPredefValue;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Sets DEFAULTVALUE to 'N' on every other value of the characteristic and stamps them with the
     * current user and time. After it runs, only the row with characteristicPredefValueID can
     * still carry 'Y' for that characteristic.
     */
    public void updateDefaultValuesForCharacteristicIDAndNotId(long characteristicID, long characteristicPredefValueID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            String sqlStatement = "update CHARACTERISTICPREDEFVALUE CPV\r\n"
                    + "   set CPV.DEFAULTVALUE = ?, CPV.SYSTEMUSER_ID = ?, CPV.TIMESTAMP = ?\r\n"
                    + " where CPV.CHARACTERISTIC_ID = ?\r\n"
                    + "   and CPV.CHARACTERISTICPREDEFVALUE_ID <> ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "N");
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, characteristicID);
            stmt.setLong(index, characteristicPredefValueID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The objects in the map are filled in place, keyed by their IDs. The IDs are written into the
     * SQL text by prepareConditionsForSqlInSplitted and not bound as parameters. Only SQLException
     * is caught here.
     */
    public void loadCharacteristicsPredefValuesForMultipleCharacteristics(Map<Long, CharacteristicPredefValue> characteristicsPredefValueMap)
            throws ServerArchipelException
    {
        // Returning early avoids building a condition from an empty ID list.
        if (characteristicsPredefValueMap.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select " + TABLE_FIELDS + " from CHARACTERISTICPREDEFVALUE where "
                    + prepareConditionsForSqlInSplitted("CHARACTERISTICPREDEFVALUE_ID",
                    new ArrayList(characteristicsPredefValueMap.keySet()), characteristicsPredefValueMap.size());
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The ID in column 1 selects which map entry receives the remaining columns.
                CharacteristicPredefValue cpv = characteristicsPredefValueMap.get(rs.getLong(1));
                readDataIntoObject(rs, cpv, 2);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
   
}
