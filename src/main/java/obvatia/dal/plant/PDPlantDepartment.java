/*
 * Maps plant departments between PLANTDEPARTMENT rows and PlantDepartment objects, as children of
 * a plant. The constructor hands the insert, update and delete statements to PDPOChild and sets
 * the load and by-plant delete statements. create and store get the parent plant ID as an argument
 * and bind it in the PLANT_ID slot next to the columns that bind fills. Every finder goes through
 * getRows on the SELECT column list, and read fills the columns after the ID and the plant.
 */
package obvatia.dal.plant;

import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the departments of a plant (PLANTDEPARTMENT); one of them may be the plant's default department.
 */
@Repository
public class PDPlantDepartment extends PDPOChild<PlantDepartment> {

    /**
     * Column order here fixes the positions that read and getRows use: ID at 1, PLANT_ID at 2,
     * then CODE to TIMESTAMP at 3 to 7. The trailing space lets callers append a where clause
     * directly.
     */
    private static final String SELECT = "select PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION, DEFAULTPLANTDEPARTMENT, SYSTEMUSER_ID, TIMESTAMP from PLANTDEPARTMENT ";

    public PDPlantDepartment() {
        super("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION, DEFAULTPLANTDEPARTMENT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)",
              "update PLANTDEPARTMENT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, DEFAULTPLANTDEPARTMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTDEPARTMENT_ID = ?",
              "delete from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ?");
        // REMOVE_ALL deletes every department of the plant whose ID is bound.
        REMOVE_ALL = "delete from PLANTDEPARTMENT where PLANT_ID = ?";
        LOAD = SELECT + "where PLANTDEPARTMENT_ID = ?";
        TABLENAME = "PLANTDEPARTMENT";
        TABLENAME_ID = "PLANTDEPARTMENT_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        PlantDepartment child = (PlantDepartment) po;
        // A department without a plant gives -1.
        return child.getPlant() == null ? -1 : child.getPlant().getID();
    }

    /** Binds the columns after the parent, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, PlantDepartment po, long sysUserID, int index) throws SQLException {
        // Fills CODE, DESCRIPTION, DEFAULTPLANTDEPARTMENT, SYSTEMUSER_ID and TIMESTAMP in that
        // order, which is the same run in both insert and update.
        stmt.setString(index++, po.getCode());
        stmt.setString(index++, po.getDescription());
        // The default flag is stored as 'Y' or 'N', and read maps only 'Y' back to true.
        stmt.setString(index++, po.isDefaultPlantDepartment() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, PlantDepartment po, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "PLANTDEPARTMENT");
        // Insert order: the new ID at 1, the parent plant at 2, then bind fills 3 to 7.
        stmt.setLong(1, id);
        stmt.setLong(2, parentID);
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, PlantDepartment po, long sysUserID) throws Exception {
        // Update order: the parent plant at 1, then bind fills 2 to 6 and returns 7, where the
        // department ID goes for the where clause.
        stmt.setLong(1, parentID);
        int index = bind(stmt, po, sysUserID, 2);
        stmt.setLong(index, po.getID());
        // No updated row raises an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    /** Reads a row of SELECT into the object; the parent is set by the caller. */
    private static void read(ResultSet rs, PlantDepartment po) throws SQLException {
        // Starts at 3 because the callers set the ID (column 1) and the plant (column 2)
        // themselves.
        int index = 3;
        po.setCode(rs.getString(index++));
        po.setDescription(rs.getString(index++));
        // A NULL, or any value other than 'Y', reads as not default.
        po.setDefaultPlantDepartment("Y".equals(rs.getString(index++)));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    /** Reads the row of the object's ID from the database; a missing row is reported as not found. */
    @Override
    public void load(PlantDepartment po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Prepares LOAD on the transaction connection itself and closes both the statement and
            // the result set in finally.
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // The plant is set as a Plant holding only the ID from column 2.
            po.setPlant(new Plant(rs.getLong(2)));
            read(rs, po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<PlantDepartment> loadAll(long parentID) throws ServerArchipelException {
        List<PlantDepartment> al = getRows(SELECT + "where PLANT_ID = ? order by PLANTDEPARTMENT_ID", parentID);
        // All returned departments share this one Plant instance built from parentID. It replaces
        // the per-row Plant that getRows set.
        Plant parent = new Plant(parentID);
        for (PlantDepartment po : al)
            po.setPlant(parent);
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<PlantDepartment> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PlantDepartment> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind by position, one per placeholder, in order.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                PlantDepartment po = new PlantDepartment(rs.getLong(1));
                po.setPlant(new Plant(rs.getLong(2)));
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

    /** The default department of the plant, or null when it has none. */
    public PlantDepartment getDefaultPlantDepartment(long plantID) throws ServerArchipelException {
        // If more than one department is flagged 'Y', whichever row the select returns first is
        // taken, as there is no order by.
        List<PlantDepartment> al = getRows(SELECT + "where PLANT_ID = ? and DEFAULTPLANTDEPARTMENT = 'Y'", plantID);
        if (al.isEmpty())
            return null;
        al.get(0).setPlant(new Plant(plantID));
        return al.get(0);
    }

    /** The department of the plant with the lowest code, or null. */
    public PlantDepartment getFirstPlantDepartment(long plantID) throws ServerArchipelException {
        // Ordered by CODE, so the first row is the department with the lowest code.
        List<PlantDepartment> al = getRows(SELECT + "where PLANT_ID = ? order by CODE", plantID);
        if (al.isEmpty())
            return null;
        al.get(0).setPlant(new Plant(plantID));
        return al.get(0);
    }

    public boolean plantDepartmentBelongsToPlant(long plantDepartmentID, long plantID) throws ServerArchipelException {
        // True when a department with this ID exists and belongs to this plant. An unknown ID also
        // gives false.
        return !getRows(SELECT + "where PLANTDEPARTMENT_ID = ? and PLANT_ID = ?", plantDepartmentID, plantID).isEmpty();
    }

    /** The department with its code and description, or null. */
    public PlantDepartment getPlantDepartmentCodeAndDesc(long plantDepartmentID) throws ServerArchipelException {
        List<PlantDepartment> al = getRows(SELECT + "where PLANTDEPARTMENT_ID = ?", plantDepartmentID);
        return al.isEmpty() ? null : al.get(0);
    }

    /** The departments of the plant, by code, for a selection list. */
    public List<PlantDepartment> loadAllForCombo(long plantID) throws ServerArchipelException {
        return getRows(SELECT + "where PLANT_ID = ? order by CODE", plantID);
    }

    /** The plant departments of the other plants. */
    public List<PlantDepartment> getAllFromOtherPlants(long plantID) throws ServerArchipelException {
        // Ordered by plant ID, then code, so the departments of one plant come together.
        return getRows(SELECT + "where PLANT_ID <> ? order by PLANT_ID, CODE", plantID);
    }

    /** The plant departments of the plants of the system user's business units. */
    public List<PlantDepartment> loadAllWithBUCheck() throws ServerArchipelException {
        // The IN subquery lists each plant once, even when several of the user's business units
        // point at it.
        return getRows(SELECT + "where PLANT_ID in (select BU.PLANT_ID from BUSINESSUNIT BU join BUSINESSUNITSPERUSERGROUP BUUG on BUUG.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                + "join SYSTEMUSER SU on SU.USERGROUP_ID = BUUG.USERGROUP_ID where SU.SYSTEMUSER_ID = ?) order by PLANT_ID, CODE", getSysUserID());
    }

    /** The plant departments of the plants that process the customer's activities. */
    public List<PlantDepartment> getAllPlantDepartmentPerCustomer(long customerID) throws ServerArchipelException {
        // The plants come from the processing business units of the customer's activities.
        return getRows(SELECT + "where PLANT_ID in (select BU.PLANT_ID from CUSTOMERACTIVITIES CA join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID "
                + "where CA.CUSTOMER_ID = ?) order by PLANT_ID, CODE", customerID);
    }

    /** The plant departments of the plants of the customer's business units (its departments' or its activities' processing units). */
    public List<PlantDepartment> getAllPlantDepForCustomersDefOrProcBU(long customerID) throws ServerArchipelException {
        // customerID is bound twice, once for each side of the union. The union also drops
        // duplicate business unit IDs before their plants are looked up.
        return getRows(SELECT + "where PLANT_ID in (select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID in "
                + "(select PROCESSBUSINESSUNIT_ID from DEPARTMENT where CUSTOMER_ID = ? union select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?)) "
                + "order by PLANT_ID, CODE", customerID, customerID);
    }

    /**
     * The plant departments (with their plant's code and name) that the user instruction can be
     * excluded for, each as a new object of the instruction's class.
     */
    @SuppressWarnings("unchecked")
    public <T extends GeneralUserInstructionExclPlantDep> List<T> getAvailablePlantDepartmentsForUserInstractionsExclude(T instruction)
            throws ServerArchipelException {
        List<T> result = new ArrayList<>();
        // Lists every department of every plant, sorted by plant code and then by department code.
        for (Object[] r : DbUtils.queryRows("select PD.PLANTDEPARTMENT_ID, PD.CODE, PD.DESCRIPTION, P.CODE, P.NAME from PLANTDEPARTMENT PD "
                + "join PLANT P on P.PLANT_ID = PD.PLANT_ID order by P.CODE, PD.CODE")) {
            try {
                // Each row is a new instance of the argument's runtime class, made through its
                // no-argument constructor, so the unchecked cast to T holds. The argument itself
                // is not changed; it serves only for its class.
                T row = (T) instruction.getClass().getDeclaredConstructor().newInstance();
                PlantDepartment pd = new PlantDepartment(DbUtils.asLong(r[0]));
                pd.setCode((String) r[1]);
                pd.setDescription((String) r[2]);
                row.setPlantDepartment(pd);
                row.setPlantCode((String) r[3]);
                row.setPlantName((String) r[4]);
                result.add(row);
            } catch (ReflectiveOperationException e) {
                // A class without an accessible no-argument constructor, or one whose constructor
                // fails, stops the whole list with a ServerArchipelException.
                throw new ServerArchipelException("No " + instruction.getClass().getSimpleName() + " can be made", e);
            }
        }
        return result;
    }
}
