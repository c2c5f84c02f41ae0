package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverMaster;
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

/**
 * Persistence for FAILOVERMASTER rows, keyed by the pair of APPSERVERCLUSTER_ID and
 * APPLICATIONSERVER_ID. There is no generated id.
 */
@Repository
public class PDFailOverMaster extends PersistenceDelegate<FailOverMaster> {
    public PDFailOverMaster() {
        // The SQL texts are built once per instance by the static helpers below.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    /**
     *
     * @param sc SelectionCriteria
     * @return List
     * @throws ServerArchipelException
     */
    @Override
    public List<FailOverMaster> getCollection(final SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<FailOverMaster> al = null;
        try {
            // 6 CHARGER LES ATTRIBUTS *****************************************************
            String sqlStatement =
                    " select APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, TIMESTAMP "
                            + " from FAILOVERMASTER "
                            + " where 0 = 0";

            // 7 ENSEMBLE DES CRITERE DE SELECTION
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // 8 DECLARATION DU STATEMENT
            stmt = con.prepareStatement(sqlStatement);
            // 9 DECLARATION DES VARAIBLE
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            // 10 EXECUTION DE LA REQUETE
            rs = stmt.executeQuery();

            // The fetch size only sets the list's starting capacity.
            al = new ArrayList<>(rs.getFetchSize());

            FailOverMaster failOverMaster = null;

            while (rs.next()) {
                // Column 1, APPSERVERCLUSTER_ID, goes into the constructor. Column 2 becomes the
                // application server.
                int index = 1; // Reset index to 1

                // 12 CREER L'APO
                failOverMaster = new FailOverMaster(rs.getLong(index++));
                failOverMaster.setApplicationServer(
                        new ApplicationServer(rs.getLong(index++))); // APPLICATIONSERVER_ID

                // 13 INSTERER LES ATTRIBUTS A L'APO
                failOverMaster.setTimestamp(rs.getTimestamp(index));

                // 14 AJOUTER L'APO AU ARRAY LIST
                al.add(failOverMaster);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // 15 FERMER LES CURSEURS
            try {
                // A failure while closing is handled here, so it cannot escape the finally block
                // and hide an earlier exception.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // 16 RENDRE LE ARRAY LIST
        return al;
    }

    /**
     *
     * @param stmt PreparedStatement
     * @param po FailOverMaster
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, FailOverMaster po) throws Exception {

        FailOverMaster failOverMaster = po;

        ResultSet rs = null;

        try {
            // Both key parts must already be set on the object. Only the timestamp is read back.
            stmt.setLong(1, failOverMaster.getAppServerCluster().getID()); // APPSERVERCLUSTER_ID
            stmt.setLong(2, failOverMaster.getApplicationServer().getID()); // APPLICATIONSERVER_ID

            rs = stmt.executeQuery();

            if (!rs.next()) // No record existing in DB. Stop with an error
            {
                throw new SQLException("", "", 1403);
            }

            failOverMaster.setTimestamp(rs.getTimestamp(3));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Called by PD.create and PD.store.
     * @param stmt PreparedStatement
     * @param po PersistentObject
     * @param createOperation boolean
     * @return long
     * @throws SQLException
     */
    private long createOrStore(
            final PreparedStatement stmt, final PersistentObject po, final boolean createOperation)
            throws SQLException {

        // Nothing is generated, so both create and store return 0.
        long id = 0;

        int index = 1;
        FailOverMaster failOverMaster = (FailOverMaster) po;

        // Insert order is cluster, server, then timestamp. The update order below is timestamp,
        // then cluster and server, which matches getSQLUpdate's SET-before-WHERE placeholders.
        if (createOperation) {
            stmt.setLong(index++, failOverMaster.getAppServerCluster().getID()); // APPSERVERCLUSTER_ID
            stmt.setLong(index++, failOverMaster.getApplicationServer().getID()); // APPLICATIONSERVER_ID
        }

        // 13 INSTRUCTIONS POUR LES PROPERTIES COMMUNES
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index++, failOverMaster.getAppServerCluster().getID()); // APPSERVERCLUSTER_ID
            stmt.setLong(index, failOverMaster.getApplicationServer().getID()); // APPLICATIONSERVER_ID
        }

        int rows = stmt.executeUpdate();

        // An update that matches no row fails with code 1403.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    /*
      Route when inserting data into the database.
      @param stmt PreparedStatement
      @param po FailOverMaster
      @return long
      @throws Exception
    */
    @Override
    public long create(PreparedStatement stmt, FailOverMaster po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, true);
    }

    /*
      Route when updating data in the database.
      @param stmt PreparedStatement
      @param po FailOverMaster
      @throws Exception
    */
    @Override
    public void store(PreparedStatement stmt, FailOverMaster po, long sysUserID) throws Exception {
        createOrStore(stmt, po, false);
    }

    private static String getSQLSelectOneRecord() {
        return " select APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, TIMESTAMP "
                + " from FAILOVERMASTER "
                + " where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into FAILOVERMASTER "
                + " (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, TIMESTAMP ) "
                + " values ( "
                + getParams(3)
                + " )";
    }

    private static String getSQLUpdate() {
        return " update FAILOVERMASTER "
                + " set TIMESTAMP = ? "
                + " where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ";
    }

    private static String getSQLDelete() {
        // Unlike the select and the update, this delete matches on the cluster alone, so it
        // removes the rows for every application server in that cluster.
        return " delete from FAILOVERMASTER where APPSERVERCLUSTER_ID = ? ";
    }
}
