/*
 * Persists the rows that pair a general user instruction with a plant department, keyed by both
 * IDs. An insert writes the pair with the system user and the current time. An update can change
 * only those two audit columns, and a delete removes the pair. loadAll reads every pair for one
 * instruction, joined to department and plant data for display, while load does nothing.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralUserInstructionExclPlantDep extends PDPOChild<GeneralUserInstructionExclPlantDep> {

    public PDGeneralUserInstructionExclPlantDep() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public void load(GeneralUserInstructionExclPlantDep po) throws ServerArchipelException {
    }

    /**
     * Insert binds the id first; update binds it and the department last for its where clause. The
     * department id is bound on both paths, at position 2 on insert and 4 on update.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {

        int index = 1;
        final var generaluserinstructionExclPd = (GeneralUserInstructionExclPlantDep) po;
        if (createOperation) {
            // The object's own ID is written as GENERALUSERINSTRUCTION_ID; the parentID passed to
            // create and store is never bound.
            stmt.setLong(index++, generaluserinstructionExclPd.getID());
            stmt.setLong(index++, generaluserinstructionExclPd.getPlantDepartment().getID());
        }
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if ( !createOperation) {
            stmt.setLong(index++, generaluserinstructionExclPd.getID());
            stmt.setLong(index, generaluserinstructionExclPd.getPlantDepartment().getID());
            index++;
        }
        // For an update, zero rows means the instruction and department pair does not exist.
        int rows = stmt.executeUpdate();
        if ( !createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // No ID is generated, so the object's existing ID is returned on both paths.
        return generaluserinstructionExclPd.getID();
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, GeneralUserInstructionExclPlantDep po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, GeneralUserInstructionExclPlantDep po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private String getSQLSelectAll() {
        // The columns are read by position, because P.CODE and PL.CODE share the same name; adding
        // or reordering columns needs matching changes in loadAll.
        return "select A.GENERALUSERINSTRUCTION_ID,\n"
                + "       A.PLANTDEPARTMENT_ID,\n"
                + "       P.CODE,\n"
                + "       P.DESCRIPTION,\n"
                + "       PL.CODE,\n"
                + "       PL.NAME,\n"
                + "       A.SYSTEMUSER_ID,\n"
                + "       A.TIMESTAMP   \n"
                + "  from GENERALUSERINSTRUCTIONEXCLPD A, PLANTDEPARTMENT P, PLANT PL\n"
                + " where A.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID\n"
                + "   and PL.PLANT_ID=P.PLANT_ID\n"
                + "   and A.GENERALUSERINSTRUCTION_ID = ?";
    }

    private static String getSQLInsert() {
        return "insert into GENERALUSERINSTRUCTIONEXCLPD (GENERALUSERINSTRUCTION_ID, PLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( "
                + getParams(4) + ")";
    }

    private static String getSQLUpdate() {
        return "update GENERALUSERINSTRUCTIONEXCLPD set SYSTEMUSER_ID = ?, TIMESTAMP = ?  where GENERALUSERINSTRUCTION_ID = ? AND PLANTDEPARTMENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from GENERALUSERINSTRUCTIONEXCLPD where GENERALUSERINSTRUCTION_ID = ? AND PLANTDEPARTMENT_ID = ?";
    }

    @Override
    public ArrayList<GeneralUserInstructionExclPlantDep> loadAll(long parentID) throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<GeneralUserInstructionExclPlantDep> al = null;

        try {
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();

            // The list is created before rows are read, so an instruction with no exclusions gives
            // an empty list.
            al = new ArrayList<>();
            while (rs.next()) {

                int index = 1;
                final long id = rs.getLong(index++);

                final GeneralUserInstructionExclPlantDep generaluserinstructionExclPd = new GeneralUserInstructionExclPlantDep(id);
                // The department is rebuilt from the joined columns, with its ID, code and
                // description, while the plant's code and name are stored on the exclusion itself.
                final PlantDepartment pl = new PlantDepartment(rs.getLong(index++));
                pl.setCode(rs.getString(index++));
                pl.setDescription(rs.getString(index++));
                generaluserinstructionExclPd.setPlantDepartment(pl);
                generaluserinstructionExclPd.setPlantCode(rs.getString(index++));
                generaluserinstructionExclPd.setPlantName(rs.getString(index++));
                generaluserinstructionExclPd.setSystemUserID(rs.getLong(index++));
                generaluserinstructionExclPd.setTimestamp(rs.getTimestamp(index++));
                al.add(generaluserinstructionExclPd);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmtLoadAll);
            } catch (final Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return al;
    }

    @Override
    public void remove(GeneralUserInstructionExclPlantDep po) throws ServerArchipelException {

        final var g = po;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(getSQLDelete());
            stmt.setLong(1, g.getID());
            // Both key columns are bound, so only this one department's exclusion for the
            // instruction is deleted.
            stmt.setLong(2, g.getPlantDepartment().getID());
            stmt.execute();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        // The parent ID is the object's own ID, the same value bound as GENERALUSERINSTRUCTION_ID.
        return po.getID();
    }
}
