package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of StandardDelivery (table STANDARDDELIVERY). */
@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> {

    public PDStandardDelivery() {
        this.TABLENAME = "STANDARDDELIVERY";
        this.CREATE = "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
        this.LOAD = "select STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
        this.STORE = "update STANDARDDELIVERY set DISTRIBUTIONPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, SEQUENCENUMBER = ?, TRANSPORTARTICLE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDDELIVERY_ID = ?";
        this.REMOVE = "delete from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERY");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setByte(index++, obj.getSequenceNumber());
        setRef(stmt, index++, obj.getTransportArticle());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setByte(index++, obj.getSequenceNumber());
        setRef(stmt, index++, obj.getTransportArticle());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, StandardDelivery obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, StandardDelivery obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long distributionPointID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long plantDepartmentID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
            }
            obj.setSequenceNumber(rs.getByte(4));
            long transportArticleID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setTransportArticle(new TransportArticle(transportArticleID));
            }
            obj.setSystemUserID(rs.getLong(6));
            obj.setTimestamp(rs.getTimestamp(7));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<StandardDelivery> selectList(String where, Object... values) throws ServerArchipelException {
        List<StandardDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDelivery obj = new StandardDelivery();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<StandardDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<StandardDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERY where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDelivery obj = new StandardDelivery();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The id of the standard delivery of the distribution point (the first by sequence), -1 when it has none. */
    public long getDeliveryStandardForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return queryLong("select STANDARDDELIVERY_ID from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ? order by SEQUENCENUMBER", distributionPointID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
