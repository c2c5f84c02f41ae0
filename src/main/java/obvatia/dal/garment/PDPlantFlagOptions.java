/*
 * Reads and writes per-plant display options for flags, one row per flag, plant and dialog in
 * PLANTFLAGOPTIONS, with each option stored as 'Y' or 'N'. The base-class CRUD hooks (loadInfo,
 * create, store) bind values in the order set by the SQL templates that the constructor installs,
 * so a template and its binder must change together. The list queries drop any row whose dialog is
 * not in the licensed-dialog list that serverMgr returns for the current business unit's plant.
 * fillTable seeds all-'N' rows for a new flag and plant. getPlantOrDefaultFlagOptionsForDialog
 * falls back to the FLAGOPTIONS defaults when the plant has no rows for the flag.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.bl.plant.Plant;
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
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantFlagOptions extends PersistenceDelegate<PlantFlagOptions> {

    /**
     * Supplies the licensed dialogs per plant that getCollection and getPlantFlagOptionsForFlag
     * use to filter their rows.
     */
    private ServerMgr serverMgr;

    public PDPlantFlagOptions() {
        super();

        // These templates fix the placeholder order: createOrStore, loadInfo and the delete
        // statement must bind in exactly the order their SQL lists the columns.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        LOAD = getSQLSelectOneRecord();
        REMOVE = getSQLDelete();
    }

    /**
     * Retrieve the plant flag options matching the criteria, keeping only
     * those whose dialog is licensed for the plant of the current business unit.
     *
     * @return Retrieved object list.
     */
    @Override
    public List<PlantFlagOptions> getCollection(SelectionCriteria sc) throws ServerArchipelException {

        // The connection comes from Transaction; only the result set and statement are closed in
        // finally.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<PlantFlagOptions> al = null;

        try {
            String sqlStatement =
                    "select PLANTFLAGOPTIONS.FLAG_ID, PLANTFLAGOPTIONS.PLANT_ID, PLANTFLAGOPTIONS.DIALOG_ID, \n" +
                            "       PLANTFLAGOPTIONS.SHOW, PLANTFLAGOPTIONS.REMOVE, PLANTFLAGOPTIONS.SELECTABLE, \n" +
                            "       PLANTFLAGOPTIONS.CONFIRM, PLANTFLAGOPTIONS.ASKACCEPT, \n" +
                            "       PLANTFLAGOPTIONS.SYSTEMUSER_ID, PLANTFLAGOPTIONS.TIMESTAMP \n" +
                            " from PLANTFLAGOPTIONS, DIALOGS, FLAG \n" +
                            " where PLANTFLAGOPTIONS.DIALOG_ID = DIALOGS.DIALOG_ID \n" +
                            "       AND PLANTFLAGOPTIONS.FLAG_ID = FLAG.FLAG_ID ";

            // getSQLWhere turns the criteria into a condition using getDBColumnByProperty, so
            // DIALOGS and FLAG columns can be filtered because both tables are joined here.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            int index = 1;
            PlantFlagOptions plantflagoptions = null;
            Dialogs d = null;
            // The licensed-dialog list is fetched once per call, before the query runs, and is
            // scanned linearly for every row.
            List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();

            // The fetch size only sets the initial capacity; the list grows as rows are added.
            al = new ArrayList<PlantFlagOptions>(rs.getFetchSize());

            while (rs.next()) {

                index = 1;
                // There should be only one options per flag and per dialog for a given plant,
                // but stay on the safe side, by associating plant options with flags and dialogs,
                // and prefer to run in a (seldom occuring) case of an inconsistancy, 
                // still ignoring the dialogs and flags of plant options not valid licensewise.
                plantflagoptions = new PlantFlagOptions(rs.getLong(index++));
                plantflagoptions.setPlant(new Plant(rs.getLong(index++)));
                plantflagoptions.setDialogs(new Dialogs(rs.getLong(index++)));

                // Rows are kept only when their dialog ID appears in the licensed list, for
                // example with licensed dialogs 5 and 7, a row for dialog 9 is skipped and its
                // remaining columns are never read.
                boolean bIsLicensed = false;
                final Iterator it = licensedDialogs.iterator();
                while (it.hasNext() && !bIsLicensed) {
                    d = (Dialogs) it.next();
                    bIsLicensed = d.getID() == plantflagoptions.getDialogs().getID() ? true : false;
                }

                if (bIsLicensed) {
                    // index is 4 here, so the option columns are read only for kept rows, after
                    // the three key columns.
                    genericLoadInfo(plantflagoptions.getDialogs()); // load the description and code of the dialog
                    // Any value other than exactly "Y", including null, maps to false.
                    plantflagoptions.setShow("Y".equals(rs.getString(index++)));
                    plantflagoptions.setRemove("Y".equals(rs.getString(index++)));
                    plantflagoptions.setSelectable("Y".equals(rs.getString(index++)));
                    plantflagoptions.setConfirm("Y".equals(rs.getString(index++)));
                    plantflagoptions.setAskAccept("Y".equals(rs.getString(index++)));
                    plantflagoptions.setSystemUserID(rs.getLong(index++));
                    plantflagoptions.setTimestamp(rs.getTimestamp(index++));
                    al.add(plantflagoptions);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(final PreparedStatement stmt,
                         final PlantFlagOptions po) throws Exception {

        int index = 1;
        PlantFlagOptions plantflagoptions = po;

        // The three binds match the FLAG_ID, PLANT_ID, DIALOG_ID placeholders of the LOAD
        // template, so the object's ID is the flag ID.
        stmt.setLong(index++, plantflagoptions.getID());
        stmt.setLong(index++, plantflagoptions.getPlant().getID());
        stmt.setLong(index++, plantflagoptions.getDialogs().getID());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // Error code 1403 signals that no row exists for the given key.
                throw new SQLException("", "", 1403);
            }

            // Columns 1 to 3 are the key already held by the object, so reading starts at column 4
            // (SHOW).
            index = 4;
            plantflagoptions.setShow("Y".equals(rs.getString(index++)));
            plantflagoptions.setRemove("Y".equals(rs.getString(index++)));
            plantflagoptions.setSelectable("Y".equals(rs.getString(index++)));
            plantflagoptions.setConfirm("Y".equals(rs.getString(index++)));
            plantflagoptions.setAskAccept("Y".equals(rs.getString(index++)));
            plantflagoptions.setSystemUserID(rs.getLong(index++));
            plantflagoptions.setTimestamp(rs.getTimestamp(index++));

        } finally {
            DbUtils.close(rs);
        }

    }

    @Override
    public void loadDetails(final PlantFlagOptions po) throws ServerArchipelException {

        PlantFlagOptions plantflagoptions = po;
        // Only the dialog's description and code are loaded; the plant and option values are left
        // as they are.
        genericLoadInfo(plantflagoptions.getDialogs());

    }

    /**
     * Shared binder for insert and update. Insert binds the key first (parameters 1 to 3) and then
     * the options; update binds the options first (1 to 7) and the key last (8 to 10), matching
     * getSQLInsert and getSQLUpdate.
     */
    private long createOrStore(final PreparedStatement stmt,
                               final PersistentObject po,
                               final long sysUserID,
                               final boolean createOperation) throws Exception {

        // Stays 0, because no key is generated: all three key columns are supplied from the
        // object.
        long id = 0;
        int index = 1;
        PlantFlagOptions plantflagoptions = (PlantFlagOptions) po;

        if (createOperation) {
            // table with no autoincrement field is present
            stmt.setLong(index++, plantflagoptions.getID());
            stmt.setLong(index++, plantflagoptions.getPlant().getID());
            stmt.setLong(index++, plantflagoptions.getDialogs().getID());
        }

        stmt.setString(index++, plantflagoptions.isShow() ? "Y" : "N");
        stmt.setString(index++, plantflagoptions.isRemove() ? "Y" : "N");
        stmt.setString(index++, plantflagoptions.isSelectable() ? "Y" : "N");
        stmt.setString(index++, plantflagoptions.isConfirm() ? "Y" : "N");
        stmt.setString(index++, plantflagoptions.isAskAccept() ? "Y" : "N");
        // The user ID and timestamp are taken from the caller and the server clock, not from the
        // object, so they overwrite whatever the object held.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));


        if (!createOperation) {
            stmt.setLong(index++, plantflagoptions.getID());
            stmt.setLong(index++, plantflagoptions.getPlant().getID());
            stmt.setLong(index++, plantflagoptions.getDialogs().getID());
        }

        final int rows = stmt.executeUpdate();

        // An update that matches no row raises 1403 so the caller sees a missing record; an
        // insert's row count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;

    }

    @Override
    public long create(final PreparedStatement stmt,
                       final PlantFlagOptions po,
                       final long sysUserID) throws Exception {

        // Returns 0, the value createOrStore gives back for this table.
        return createOrStore(stmt, po, sysUserID, true);

    }

    @Override
    public void store(final PreparedStatement stmt,
                      final PlantFlagOptions po,
                      final long sysUserID) throws Exception {


        createOrStore(stmt, po, sysUserID, false);

    }

    private static String getSQLSelectOneRecord() {
        // Key columns come first, so loadInfo can skip to column 4 for the option values.
        return "select FLAG_ID, PLANT_ID, DIALOG_ID, " +
                "       SHOW, REMOVE, SELECTABLE, CONFIRM, ASKACCEPT, " +
                "       SYSTEMUSER_ID, TIMESTAMP" +
                " from PLANTFLAGOPTIONS" +
                " where FLAG_ID = ? AND PLANT_ID = ? AND DIALOG_ID = ?"
                + " ";
    }

    private static String getSQLInsert() {
        // The column order here fixes the create-branch bind order in createOrStore: key, five
        // options, user, timestamp.
        return "insert into PLANTFLAGOPTIONS (FLAG_ID, PLANT_ID, DIALOG_ID, " +
                " SHOW, REMOVE, SELECTABLE, CONFIRM, ASKACCEPT, " +
                " SYSTEMUSER_ID, TIMESTAMP" +
                ") values ( " +
                getParams(10) +
                " )";
    }

    private static String getSQLUpdate() {
        // The WHERE key comes after the SET values, so store binds the options first and the key
        // last.
        return "update PLANTFLAGOPTIONS set SHOW = ?, REMOVE = ?, SELECTABLE = ?," +
                "     CONFIRM = ?, ASKACCEPT = ?," +
                "     SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                "where FLAG_ID = ? AND PLANT_ID = ? AND DIALOG_ID = ?" +
                " ";
    }

    private static String getSQLDelete() {
        // Matches on flag and plant only, so it removes that pair's rows for every dialog, not a
        // single row.
        return "delete from PLANTFLAGOPTIONS where FLAG_ID = ? AND PLANT_ID = ?"
                + " ";
    }

    /**
     * Delete all the options of a flag for a plant.
     *
     * @param idFlag  Flag's ID
     * @param idPlant Plant's ID
     */
    public void removeAllPlantFlagOptions(long idFlag, long idPlant) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;


        try {
            // Only the statement is closed afterwards; the connection obtained from Transaction is
            // left open.
            con = Transaction.getConnection();

            String sql = "delete from PLANTFLAGOPTIONS where FLAG_ID = ? AND PLANT_ID = ?";

            stmt = con.prepareStatement(sql);

            int idx = 1;
            stmt.setLong(idx++, idFlag);
            stmt.setLong(idx++, idPlant);

            // Deletes every dialog's row for the flag and plant; deleting nothing is not treated
            // as an error.
            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Fill the options' table with default values (false) for each dialog
     * matching the flag type, for desired flag and plant.
     * Rows that already exist are left untouched.
     *
     * @param idFlag   Flag's ID.
     * @param idPlant  Plant's ID.
     * @param flagType Flag's type.
     */
    public void fillTable(long idFlag, long idPlant, short flagType) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtDialogs = null;
        ResultSet rs = null;


        try {
            con = Transaction.getConnection();

            // Only the key, user and timestamp are bound; the five options are written as 'N'
            // literals.
            String sqlFlagOptions = "insert into PLANTFLAGOPTIONS " +
                    "   (FLAG_ID, PLANT_ID, DIALOG_ID, " +
                    "     SHOW, REMOVE, SELECTABLE, CONFIRM, ASKACCEPT, " +
                    "     SYSTEMUSER_ID, TIMESTAMP)" +
                    " values (?, ?, ?, 'N', 'N', 'N', 'N', 'N', ?, ?)";

            String sqlDialogs = "select dialog_id from DIALOGS where ";

            // Each flag type selects the dialogs flagged for that scan kind, for example type 2
            // keeps the dialogs with ORPACKSCAN = 'Y'.
            switch (flagType) {
                case 1:
                    sqlDialogs += " GARMENTSCAN = 'Y' ";
                    break;
                case 2:
                    sqlDialogs += " ORPACKSCAN = 'Y' ";
                    break;
                case 3:
                    sqlDialogs += " CONTAINERSCAN = 'Y' ";
                    break;
                case 4:
                    sqlDialogs += " RESIDENTIALITEMSCAN = 'Y' ";
                    break;
                default:
                    break;
            }

            stmtDialogs = con.prepareStatement(sqlDialogs);
            rs = stmtDialogs.executeQuery();

            // The dialog IDs are collected first, so the select's result set and statement can be
            // closed before the inserts reuse the connection.
            ArrayList dialogs = new ArrayList();

            while (rs.next()) {
                dialogs.add(Long.valueOf(rs.getLong(1)));
            }

            // Setting rs and stmtDialogs to null after closing keeps the finally block from
            // closing them again.
            DbUtils.close(rs);
            rs = null;
            DbUtils.close(stmtDialogs);
            stmtDialogs = null;

            int idx = 1;

            stmt = con.prepareStatement(sqlFlagOptions);

            for (int i = 0; i < dialogs.size(); i++) {

                idx = 1;

                stmt.setLong(idx++, idFlag);
                stmt.setLong(idx++, idPlant);
                stmt.setLong(idx++, ((Long) dialogs.get(i)).longValue());
                // The user ID is taken from getSysUserID rather than passed in by the caller.
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

                try {
                    stmt.execute();
                } catch (SQLException sqle) {
                    // Other SQL errors are rethrown and then reach the outer catch, which stops
                    // the remaining inserts; rows inserted before that are not undone here.
                    if (sqle.getErrorCode() != 1 && sqle.getErrorCode() != -1) { // ignore duplicate key exception
                        throw sqle;
                    }
                }
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt, stmtDialogs);
        }

    }

    @Override
    public String getDBColumnByProperty(String property) {

        // Maps selection-criteria property names, with their exact case, to qualified columns. The
        // DIALOGS entries work only in queries that join DIALOGS, such as getCollection.
        if (property.equals("PLANT")) {
            return "PLANTFLAGOPTIONS.PLANT_ID";
        } else if (property.equals("flag_id")) {
            return "PLANTFLAGOPTIONS.FLAG_ID";
        } else if (property.equals("show")) {
            return "PLANTFLAGOPTIONS.SHOW";
        } else if (property.equals("selectable")) {
            return "PLANTFLAGOPTIONS.SELECTABLE";
        } else if (property.equals("GARMENTSCAN")) {
            return "DIALOGS.GARMENTSCAN";
        } else if (property.equals("ORPACKSCAN")) {
            return "DIALOGS.ORPACKSCAN";
        } else if (property.equals("CONTAINERSCAN")) {
            return "DIALOGS.CONTAINERSCAN";
        } else if (property.equals("RESIDENTIALITEMSCAN")) {
            return "DIALOGS.RESIDENTIALITEMSCAN";
        } else if ("DIALOGCODE".equals(property)) {
            return "DIALOGS.CODE";
        }

        // Any unmapped name, including a different spelling such as "plant", fails at once instead
        // of producing SQL.
        throw new IllegalArgumentException("Wrong property : " + property + " in class PDPlantFlagOptions");
    }


    @Override
    public void remove(long id) throws ServerArchipelException {
        // A single long cannot address a row keyed by flag, plant and dialog, so this overload
        // always throws.
        throw new ServerArchipelException("method remove(long id) in " +
                "PDPlantFlagOptions not implemented!");
    }

    /**
     * Returns one Flag for each flag of the given type that has at least one option row for the
     * plant, whatever the number of dialog rows.
     */
    public List<Flag> getAllFlagsForPlantFlagOptions(final long plantID, final short flagType) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Flag> al = null;

        try {
            // The description subquery yields null when the flag has no text in the language; MAX
            // picks the highest user ID and the latest timestamp over the grouped dialog rows.
            String sqlStatement =
            "SELECT FLAG.FLAG_ID, FLAG.CODE, FLAG.FLAGTYPE, \n" +
                            "       (SELECT FD.DESCRIPTION FROM FLAG_DESC FD WHERE FD.FLAG_ID = FLAG.FLAG_ID AND FD.LANGUAGE_ID = ?),\n" +
                            "       MAX(PLANTFLAGOPTIONS.SYSTEMUSER_ID), MAX(PLANTFLAGOPTIONS.TIMESTAMP) \n" +
                            "FROM PLANTFLAGOPTIONS, FLAG, DIALOGS \n" +
                            "WHERE PLANTFLAGOPTIONS.FLAG_ID = FLAG.FLAG_ID \n" +
                            "      AND PLANTFLAGOPTIONS.DIALOG_ID = DIALOGS.DIALOG_ID \n" +
                            "      AND PLANTFLAGOPTIONS.PLANT_ID = ? \n" +
                            "      AND FLAG.FLAGTYPE = ? \n" +
                            "GROUP BY FLAG.FLAG_ID, FLAG.CODE, FLAG.FLAGTYPE ";

            stmt = con.prepareStatement(sqlStatement);


            Language lang = getSession().getCurrentLanguage();

            int index = 1;
            // The language is bound first because its placeholder in the select list comes before
            // the WHERE placeholders.
            stmt.setLong(index++, lang.getID());
            stmt.setLong(index++, plantID);
            stmt.setShort(index++, flagType);

            Flag f = null;

            rs = stmt.executeQuery();

            al = new ArrayList<Flag>(rs.getFetchSize());

            while (rs.next()) {

                index = 1;
                f = new Flag(rs.getLong(index++));
                f.setCode(rs.getString(index++));
                f.setFlagType(rs.getShort(index++));
                // The description is attached in the session's current language, which is the same
                // language used for the subquery.
                f.addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
                f.setSystemUserID(rs.getLong(index++));
                f.setTimestamp(rs.getTimestamp(index++));

                al.add(f);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns every licensed option row of the flag as a concrete ArrayList; apart from the SQL,
     * it reads rows the same way as getCollection.
     */
    public ArrayList<PlantFlagOptions> getPlantFlagOptionsForFlag(long flagID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<PlantFlagOptions> al = null;

        try {
            // The only filter is the flag, so rows of every plant are read. Licensing is still
            // checked against the dialogs of the current business unit's plant.
            String sqlStatement =
                    "select PLANTFLAGOPTIONS.FLAG_ID, PLANTFLAGOPTIONS.PLANT_ID, PLANTFLAGOPTIONS.DIALOG_ID, \n" +
                            "       PLANTFLAGOPTIONS.SHOW, PLANTFLAGOPTIONS.REMOVE, PLANTFLAGOPTIONS.SELECTABLE, \n" +
                            "       PLANTFLAGOPTIONS.CONFIRM, PLANTFLAGOPTIONS.ASKACCEPT, \n" +
                            "       PLANTFLAGOPTIONS.SYSTEMUSER_ID, PLANTFLAGOPTIONS.TIMESTAMP \n" +
                            " from PLANTFLAGOPTIONS where PLANTFLAGOPTIONS.FLAG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, flagID);

            int index = 1;
            PlantFlagOptions plantflagoptions = null;
            Dialogs d = null;
            // As in getCollection, the licensed list is fetched once per call, before the query.
            List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();

            al = new ArrayList<PlantFlagOptions>(rs.getFetchSize());

            while (rs.next()) {

                index = 1;
                // There should be only one options per flag and per dialog for a given plant,
                // but stay on the safe side, by associating plant options with flags and dialogs,
                // and prefer to run in a (seldom occuring) case of an inconsistancy, 
                // still ignoring the dialogs and flags of plant options not valid licensewise.
                plantflagoptions = new PlantFlagOptions(rs.getLong(index++));
                plantflagoptions.setPlant(new Plant(rs.getLong(index++)));
                plantflagoptions.setDialogs(new Dialogs(rs.getLong(index++)));

                boolean bIsLicensed = false;
                final Iterator it = licensedDialogs.iterator();
                while (it.hasNext() && !bIsLicensed) {
                    d = (Dialogs) it.next();
                    bIsLicensed = d.getID() == plantflagoptions.getDialogs().getID() ? true : false;
                }

                if (bIsLicensed) {
                    // The dialog's details are loaded once per kept row, so a dialog shared by
                    // several rows is loaded each time.
                    genericLoadInfo(plantflagoptions.getDialogs()); // load the description and code of the dialog
                    plantflagoptions.setShow("Y".equals(rs.getString(index++)));
                    plantflagoptions.setRemove("Y".equals(rs.getString(index++)));
                    plantflagoptions.setSelectable("Y".equals(rs.getString(index++)));
                    plantflagoptions.setConfirm("Y".equals(rs.getString(index++)));
                    plantflagoptions.setAskAccept("Y".equals(rs.getString(index++)));
                    plantflagoptions.setSystemUserID(rs.getLong(index++));
                    plantflagoptions.setTimestamp(rs.getTimestamp(index++));
                    al.add(plantflagoptions);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the plant's row for this flag and dialog code, or the FLAGOPTIONS default when the
     * plant has no row for the flag; null when neither exists for the dialog.
     */
    public FlagOptions getPlantOrDefaultFlagOptionsForDialog(final long flagID, final String dialogCode)
            throws ServerArchipelException {
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The NOT EXISTS check covers any dialog of the flag for the plant. If the plant has a
            // row for the flag but not for this dialog, the first branch is empty and the second
            // is suppressed, so nothing is returned.
            final String sqlStatement =
                    "select PFO.SHOW,\n" +
                            "       PFO.REMOVE,\n" +
                            "       PFO.SELECTABLE,\n" +
                            "       PFO.CONFIRM,\n" +
                            "       PFO.ASKACCEPT\n" +
                            "  from PLANTFLAGOPTIONS PFO\n" +
                            "  join DIALOGS D\n" +
                            "    on D.DIALOG_ID = PFO.DIALOG_ID\n" +
                            "    and D.CODE = ?\n" +
                            " where PFO.FLAG_ID = ?\n" +
                            "   and PFO.PLANT_ID = ?\n" +
                            "union all\n" +
                            "select FO.SHOW,\n" +
                            "       FO.REMOVE,\n" +
                            "       FO.SELECTABLE,\n" +
                            "       FO.CONFIRM,\n" +
                            "       FO.ASKACCEPT\n" +
                            "  from FLAGOPTIONS FO\n" +
                            "  join DIALOGS D\n" +
                            "    on D.DIALOG_ID = FO.DIALOG_ID\n" +
                            "    and D.CODE = ?\n" +
                            " where FO.FLAG_ID = ?\n" +
                            "   and not exists\n" +
                            " (select 1 from PLANTFLAGOPTIONS where FLAG_ID = ? and PLANT_ID = ?)\n";

            stmt = conn.prepareStatement(sqlStatement);

            // Seven parameters in query order: dialog code, flag and plant for the plant branch,
            // then dialog code, flag, flag and plant for the default branch. Reordering the SQL means
            // reordering these binds.
            int index = 1;

            stmt.setString(index++, dialogCode);
            stmt.setLong(index++, flagID);
            // The plant is taken from the current business unit, not from a parameter, and is read
            // again for the last bind.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setString(index++, dialogCode);
            stmt.setLong(index++, flagID);
            stmt.setLong(index++, flagID);
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();

            // Neither a plant row nor a default for this dialog was found.
            if (!rs.next()) {
                return null;
            }

            // Only the first row is used; with the NOT EXISTS guard, the two branches never both
            // return rows.
            index = 1;

            final FlagOptions flagOptions = new FlagOptions();

            flagOptions.setShow("Y".equals(rs.getString(index++)));
            flagOptions.setRemove("Y".equals(rs.getString(index++)));
            flagOptions.setSelectable("Y".equals(rs.getString(index++)));
            flagOptions.setConfirm("Y".equals(rs.getString(index++)));
            // Each flag is true only when the stored value is exactly "Y"; null or 'N' give false.
            flagOptions.setAskAccept("Y".equals(rs.getString(index)));

            return flagOptions;
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an SQLException was passed to the handler and the handler returned
        // without throwing.
        return null;
    }
}
