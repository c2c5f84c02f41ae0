/*
 * Reads and writes EmailSetting objects in the EMAILSETTING table through plain JDBC. The
 * constructor fills the CREATE, STORE, LOAD and REMOVE statements; create and store both go
 * through createOrStore, and loadInfo reads rows produced by LOAD. Every query reads and binds
 * columns by position, so a select list or placeholder list can only be changed together with the
 * code that walks it by index. The lookup helpers check or fetch settings for a plant and document
 * type, filtered on SENDINGAPPLICATION 1. Each method takes the shared connection from Transaction
 * and closes only its own result set and statement.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.BusinessUnit;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmailSetting extends PersistenceDelegate<EmailSetting> {
    /**
     * Placeholder positions in these strings are the indexes that createOrStore and loadInfo use,
     * so reordering a column here means reordering the binds there.
     */
    public PDEmailSetting() {
        // Lists 14 columns for getParams(14). EMAILSETTING_ID comes first, and the remaining 13
        // follow the order createOrStore binds them.
        CREATE =
                "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, "
                        + "TOCC, TOBCC, SUBJECT, BODY, "
                        + "PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, "
                        + "TOACCOUNT, DELAY, BUSINESSUNIT_ID, SENDINGAPPLICATION) values ("
                        + getParams(14)
                        + ")";
        // Holds the same 13 data columns in the same order as CREATE, with the id as the 14th and
        // last placeholder. That is why createOrStore binds the id after the common fields when
        // updating.
        STORE =
                "update EMAILSETTING set "
                        + "DOCUMENTTYPE = ?, FROMACCOUNT = ?, TOCC = ?, TOBCC = ?, "
                        + " SUBJECT = ?, BODY = ?, "
                        + "PLANT_ID = ?, SYSTEMUSER_ID = ?, "
                        + "TIMESTAMP = ?, TOACCOUNT = ?, "
                        + "DELAY = ?, BUSINESSUNIT_ID = ?, "
                        + "SENDINGAPPLICATION = ? "
                        + " where emailsetting_id = ? ";
        // Column 1 is the id, which the object already carries, so loadInfo starts reading at
        // column 2. PLANT_ID is column 8 here, ahead of SYSTEMUSER_ID.
        LOAD =
                "select ES.EMAILSETTING_ID,\r\n"
                        + "       ES.DOCUMENTTYPE,\r\n"
                        + "       ES.FROMACCOUNT,\r\n"
                        + "       ES.TOCC,\r\n"
                        + "       ES.TOBCC,\r\n"
                        + "       ES.SUBJECT,\r\n"
                        + "       ES.BODY,\r\n"
                        + "       ES.PLANT_ID,\r\n"
                        + "       ES.SYSTEMUSER_ID,\r\n"
                        + "       ES.TIMESTAMP,\r\n"
                        + "       ES.TOACCOUNT,\r\n"
                        + "       ES.DELAY,\r\n"
                        + "       ES.BUSINESSUNIT_ID,\r\n"
                        + "       ES.SENDINGAPPLICATION\r\n"
                        + "  from EMAILSETTING ES\r\n"
                        + " where EMAILSETTING_ID = ?";
        // Deletes by id only, with one placeholder.
        REMOVE = "delete from EMAILSETTING where emailsetting_id = ? ";
    }

    /**
     *
     * @param sc SelectionCriteria
     * @return List
     * @throws ServerArchipelException
     */
    @Override
    public List<EmailSetting> getCollection(final SelectionCriteria sc)
            throws ServerArchipelException {

        // The connection belongs to the transaction and is not closed here; the finally block
        // releases only rs and stmt.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Stays null if an exception occurs before the list is built and
        // ExceptionHandlerServer.handle returns instead of throwing.
        List<EmailSetting> al = null;
        try {
            // 6 CHARGER LES ATTRIBUTS *****************************************************
            String sqlStatement =
                    "select ES.EMAILSETTING_ID,\r\n"
                            + "       ES.DOCUMENTTYPE,\r\n"
                            + "       ES.FROMACCOUNT,\r\n"
                            + "       ES.TOCC,\r\n"
                            + "       ES.TOBCC,\r\n"
                            + "       ES.SUBJECT,\r\n"
                            + "       ES.BODY,\r\n"
                            + "       ES.SYSTEMUSER_ID,\r\n"
                            + "       ES.TIMESTAMP,\r\n"
                            + "       ES.TOACCOUNT,\r\n"
                            + "       ES.DELAY,\r\n"
                            + "       ES.BUSINESSUNIT_ID,\r\n"
                            + "       BU.DESCRIPTION,\r\n"
                            + "       BU.CODE,\r\n"
                            + "       ES.SENDINGAPPLICATION\r\n"
                            + "  from EMAILSETTING ES\r\n"
                            + "  left outer join BUSINESSUNIT BU\r\n"
                            + "    on ES.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                            + "  where 0=0 ";

            // 7 ENSEMBLE DES CRITERE DE SELECTION
            String sqlWhere = getSQLWhere(sc);
            // Because of the "where 0=0" in the base query, criteria can always be appended with
            // AND. A null from getSQLWhere means no criteria, so the query runs unfiltered.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // 8 DECLARATION DU STATEMENT
            stmt = con.prepareStatement(sqlStatement);
            // 9 DECLARATION DES VARAIBLE
            if (sqlWhere != null) {
                // Binds only when a where clause was added, since otherwise the statement has no
                // placeholders.
                doBindVariables(stmt, sc);
            }
            // 10 EXECUTION DE LA REQUETE
            rs = stmt.executeQuery();

            // getFetchSize is a driver hint and may be 0. It only sets the initial capacity, and
            // the list grows as rows are added.
            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                // The id is read from column 1. The index is then moved to 2 so the setters below
                // start at DOCUMENTTYPE.
                long id = rs.getLong(1);
                int index = 1; // Reset index to 1
                index++; // skip EMAILSETTING_ID

                // 12 CREER L'APO
                EmailSetting emailsetting = new EmailSetting(id);

                // 13 INSTERER LES A'TRIBUTS A L'APO
                emailsetting.setDocumentType(rs.getInt(index++));
                emailsetting.setFromAccount(rs.getString(index++));
                emailsetting.setToCC(rs.getString(index++));
                emailsetting.setToBCC(rs.getString(index++));
                emailsetting.setSubject(rs.getString(index++));
                emailsetting.setBody(rs.getString(index++));
                // This select has no PLANT_ID, so objects from getCollection never get a plant.
                // SYSTEMUSER_ID is column 8 here.
                emailsetting.setSystemUserID(rs.getLong(index++));
                emailsetting.setTimestamp(rs.getTimestamp(index++));
                emailsetting.setToAccount(rs.getString(index++));
                emailsetting.setDelay(rs.getInt(index++));
                // BUSINESSUNIT_ID is column 12. getLong returns 0 for SQL NULL, so wasNull is what
                // tells a missing business unit apart from a real id.
                long businessUnitID = rs.getLong(index++);// BUSINESSUNIT_ID
                // Both branches leave index at 15 for SENDINGAPPLICATION. With a business unit,
                // reading DESCRIPTION (13) and CODE (14) moves it from 13 to 15. Without one, the
                // two joined columns are skipped by adding 2. The joined values fill the
                // BusinessUnit directly, so no separate load is needed.
                if (!rs.wasNull()) {
                    BusinessUnit bu = new BusinessUnit(businessUnitID);
                    bu.setDescription(rs.getString(index++));// DESCRIPTION
                    bu.setCode(rs.getString(index++));// CODE
                    emailsetting.setBusinessUnit(bu);
                } else {
                    // skip DESCRIPTION and CODE
                    index += 2;
                }
                // Reads column 15, the last in the select.
                emailsetting.setSendingApplication(rs.getInt(index));

                // 14 AJOUTER L'APO AU ARRAY LIST
                al.add(emailsetting);
            }
        } catch (Exception e) {
            // Handles any failure, including a SQLException thrown while binding or reading. If
            // the handler returns, the list built so far is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // 15 FERMER LES CURSEURS
            DbUtils.close(rs, stmt);
        }

        // 16 RENDRE LE ARRAY LIST
        return al;
    }

    /**
     *
     * @param stmt PreparedStatement
     * @param po EmailSetting
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, EmailSetting po) throws Exception {

        int index = 1;
        EmailSetting emailsetting = po;
        // Expects stmt to be prepared from LOAD, whose only placeholder is the id.
        stmt.setLong(1, emailsetting.getID());
        index++;

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing row is reported as a SQLException with vendor code 1403. createOrStore
            // uses the same code for an update that touches no rows.
            if (!rs.next()) // No record existing in DB. Stop with an error
            {
                throw new SQLException("", "", 1403);
            }

            // Starts at column 2 because column 1, the id, is already on the object.
            index = 2;
            emailsetting.setDocumentType(rs.getInt(index++));
            emailsetting.setFromAccount(rs.getString(index++));
            emailsetting.setToCC(rs.getString(index++));
            emailsetting.setToBCC(rs.getString(index++));
            emailsetting.setSubject(rs.getString(index++));
            emailsetting.setBody(rs.getString(index++));
            // Column 8 gives only the plant id. A NULL PLANT_ID reads as 0, giving Plant(0).
            emailsetting.setPlant(new Plant(rs.getLong(index++)));
            emailsetting.setSystemUserID(rs.getLong(index++));
            emailsetting.setTimestamp(rs.getTimestamp(index++));
            emailsetting.setToAccount(rs.getString(index++));
            emailsetting.setDelay(rs.getInt(index++));
            // Column 12. When it is NULL, the object's business unit is left as it was rather than
            // cleared.
            long businessUnitID = rs.getLong(index++);// BUSINESSUNIT_ID
            if (!rs.wasNull()) {
                emailsetting.setBusinessUnit(new BusinessUnit(businessUnitID));
            }
            // SENDINGAPPLICATION is column 14 in LOAD.
            emailsetting.setSendingApplication(rs.getInt(index));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * loadInfo sets a business unit carrying only its id. This passes it to genericLoadInfo so its
     * other attributes are filled, and does nothing when the setting has no business unit.
     */
    @Override
    public void loadDetails(EmailSetting po) throws ServerArchipelException {
        EmailSetting emailsetting = po;

        // 4 CHARGER LES SOUS-APO RFRNCS
        if (emailsetting.getBusinessUnit() != null)
        {
            genericLoadInfo(emailsetting.getBusinessUnit());
        }
    }

    /**
     * Called by PD.create and PD.store.
     *
     * @param stmt PreparedStatement
     * @param po PersistentObject
     * @param sysUserID long
     * @param createOperation boolean
     * @return long
     * @throws Exception
     */
    private long createOrStore(
            final PreparedStatement stmt,
            final PersistentObject po,
            final long sysUserID,
            final boolean createOperation)
            throws Exception {
        // Stays 0 for updates; store ignores the return value.
        long id = 0;

        int index = 1;
        EmailSetting emailsetting = (EmailSetting) po;

        // The new id comes from getTableNextID before the insert. It is bound as parameter 1 and
        // set on the object before executeUpdate runs.
        if (createOperation) {
            // 3 CRE LA CAL SEQ QUI RECUPRE LA VALEUR SUIVANTE
            id = getTableNextID(Transaction.getConnection(), "EMAILSETTING");
            stmt.setLong(index++, id);
            po.setID(id);
        }

        // On create this is parameter 2, after the id; on store it is parameter 1, matching STORE,
        // which has no leading id.
        stmt.setInt(index++, emailsetting.getDocumentType());
        stmt.setString(index++, emailsetting.getFromAccount());
        stmt.setString(index++, emailsetting.getToCC());
        stmt.setString(index++, emailsetting.getToBCC());
        stmt.setString(index++, emailsetting.getSubject());
        stmt.setString(index++, emailsetting.getBody());
        // Requires a non-null plant, otherwise this line throws NullPointerException.
        stmt.setLong(index++, emailsetting.getPlant().getID());
        // SYSTEMUSER_ID comes from the caller's sysUserID, not from the object. TIMESTAMP is
        // always the application server's current time, never a value held by the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(index++, emailsetting.getToAccount());
        stmt.setInt(index++, emailsetting.getDelay());

        // A missing business unit is written as SQL NULL with type NUMERIC.
        if (emailsetting.getBusinessUnit() != null) {
            stmt.setLong(index++, emailsetting.getBusinessUnit().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // Trace: on store, index runs from 1 through 13 data fields and ends at 14, the id
        // placeholder. On create, the id plus 13 fields end at 15, past the last of 14
        // placeholders.
        stmt.setInt(index++, emailsetting.getSendingApplication());

        // Only STORE has a trailing id placeholder.
        if (!createOperation) {
            stmt.setLong(index, po.getID());
        }

        int rows = stmt.executeUpdate();

        // Only updates are checked. An update matching no row throws 1403, while an insert's row
        // count is not examined.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // Returns the generated id for create and 0 for store.
        return id;
    }

    /**
     * Route when inserting data into the database.
     *
     * @param stmt PreparedStatement
     * @param po EmailSetting
     * @param sysUserID long
     * @return long
     * @throws Exception
     */
    @Override
    public long create(final PreparedStatement stmt, final EmailSetting po, final long sysUserID)
            throws Exception {
        // Inserts with a new id from getTableNextID, which is also set on po and returned.
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Route when updating data in the database.
     *
     * @param stmt PreparedStatement
     * @param po EmailSetting
     * @param sysUserID long
     * @throws Exception
     */
    @Override
    public void store(final PreparedStatement stmt, final EmailSetting po, final long sysUserID)
            throws Exception {
        // Updates the row with po's id and throws 1403 if no row matches.
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     *
     * @param property String
     * @return String
     */
    @Override
    public String getDBColumnByProperty(final String property) {
        // Maps selection-criteria property names to column expressions for getSQLWhere. Only
        // PLANT_ID and documentType carry the ES alias; any other name throws
        // IllegalArgumentException. PLANT_ID can still filter getCollection even though it is not
        // in that select list.
        if (property.equals("PLANT_ID")) {
            return "ES.PLANT_ID";
        } else if (property.equals("documentType")) {
            return "ES.DOCUMENTTYPE";
        } else if (property.equals("fromAccount")) {
            return "FROMACCOUNT";
        } else if (property.equals("toCC")) {
            return "TOCC";
        } else if (property.equals("toBCC")) {
            return "TOBCC";
        } else if (property.equals("subject")) {
            return "SUBJECT";
        } else if (property.equals("body")) {
            return "BODY";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Returns true as soon as one row matches the plant and document type, however many rows
     * exist.
     */
    public boolean existEmailSettingForDocType(final long plantID, final int docType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // 6 CHARGER LES ATTRIBUTS ****************************************************
            String sqlStatement =
                    "select 1\n"
                            + "  from EMAILSETTING ES\n"
                            + " where ES.PLANT_ID = ?\n"
                            + "   and ES.DOCUMENTTYPE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            stmt.setInt(2, docType);

            rs = stmt.executeQuery();

            // Vérifie s'il existe au moins une ligne
            return rs.next();
        } catch (Exception e) {
            // Returns false after a handled failure, so a database error looks the same as no
            // setting.
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            // 15 FERMER LES CURSEURS
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reads the SENDINGAPPLICATION values allowed for a document type from EMAILSETTINGAPP.
     */
    public List<Integer> getSendingApplicationForComboBox(final int docType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Created up front, so callers get an empty list, not null, when nothing matches or a
        // handled error occurs.
        List<Integer> al = new ArrayList<>();
        try {
            // 6 LOADING ATTRIBUTES **************************************
            String sqlStatement =
                    "select ESA.SENDINGAPPLICATION\n"
                            + "  from EMAILSETTINGAPP ESA\n"
                            + " where ESA.DOCUMENTTYPE = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The int docType is widened and bound with setLong.
            stmt.setLong(index, docType);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // index is still 1 and doubles as the column number of the single selected column.
                al.add(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // 16 RENDRE LE ARRAY LIST
        return al;
    }

    /*
    Vérifie si un paramétrage email par agent de messages existe pour le type de document
    dans l'usine courante.
    @param docType int
    @param businessUnitId long, ignoré si <= 0
    @return boolean Vrai si une config Agent existe
    */
    public boolean useMessageAgent(final int docType, final long businessUnitId)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Any businessUnitId of 0 or less drops the business-unit filter. The query text and the
        // bind at the end both depend on checkBU, so the placeholder count always matches.
        boolean checkBU = businessUnitId > 0;

        try {
            // 6 CHARGER LES ATTRIBUTS ****************************************************
            String sqlStatement =
                    "select 1\n"
                            + "  from EMAILSETTING ES\n"
                            + " where ES.DOCUMENTTYPE = ?\n"
                            + "   and ES.PLANT_ID = ?\n"
                            + "   and ES.SENDINGAPPLICATION = ?\n"
                            + (checkBU ? " and ES.BUSINESSUNIT_ID = ? " : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, docType);
            // The plant comes from the current session, not from a parameter.
            stmt.setLong(idx++, getSession().getCurrentPlantID());
            // Binds SENDINGAPPLICATION to 1, the same value the other agent lookups use.
            stmt.setInt(idx++, 1);
            if (checkBU) {
                // idx is 4 here. For example, docType 5 with unit 12 binds four parameters, and
                // unit 0 binds three.
                stmt.setLong(idx, businessUnitId);
            }

            rs = stmt.executeQuery();

            // Vérifie s'il existe au moins une ligne
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            // 15 FERMER LES CURSEURS
            DbUtils.close(rs, stmt);
        }
    }

    /*
     Vérifie si un paramétrage email par agent de messages existe pour le type de document
     dans l'usine donnée.
     @param docType int
     @param plantID long
     @return boolean Vrai si une config Agent existe
    */
    public boolean useMessageAgentForUHF(final int docType, final long plantID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // 6 CHARGER LES ATTRIBUTS ****************************************************
            String sqlStatement =
                    "       select 1\n"
                            + "         from EMAILSETTING ES\n"
                            + "        where ES.DOCUMENTTYPE = ?\n"
                            + "          and ES.PLANT_ID = ?\n"
                            + "          and ES.SENDINGAPPLICATION = %d\n"
                                    .formatted(1);

            // formatted(1) applies only to the last literal, because the method call binds tighter
            // than +. The 1 is therefore written into that fragment before concatenation, leaving
            // two placeholders.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Unlike useMessageAgent, the plant is passed in rather than taken from the session,
            // and there is no business-unit filter.
            stmt.setLong(idx++, docType);
            stmt.setLong(idx, plantID);

            rs = stmt.executeQuery();

            // Vérifie s'il existe au moins une ligne
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            // 15 FERMER LES CURSEURS
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the sending-application-1 setting for a plant and document type, with subject and
     * body in the given language when EMAILSETTING_DESC has them. Otherwise it falls back to the
     * default subject and body.
     */
    public EmailSetting getEmailSettingsForDocType(
            final long plantID, final int docType, final long languageID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        EmailSetting emailSetting = null;
        try {
            // 6 CHARGER LES ATTRIBUTS ****************************************************
            String sqlStatement =
                    "       select ES.EMAILSETTING_ID,\n"
                            + "              ES.DOCUMENTTYPE,\n"
                            + "              ES.FROMACCOUNT,\n"
                            + "              ES.TOCC,\n"
                            + "              ES.TOBCC,\n"
                            + "              case\n"
                            + "                when ESD.SUBJECT is not null then\n"
                            + "                 ESD.SUBJECT\n"
                            + "                else\n"
                            + "                 ES.SUBJECT\n"
                            + "              end as EMAILSUBJECT,\n"
                            + "              case\n"
                            + "                when ESD.BODY is not null then\n"
                            + "                 ESD.BODY\n"
                            + "                else\n"
                            + "                 ES.BODY\n"
                            + "              end as EMAILBODY,\n"
                            + "              ES.SYSTEMUSER_ID,\n"
                            + "              ES.TIMESTAMP,\n"
                            + "              ES.PLANT_ID,\n"
                            + "              ES.TOACCOUNT,\n"
                            + "              ES.DELAY,\n"
                            + "              ES.BUSINESSUNIT_ID,\n"
                            + "              ES.SENDINGAPPLICATION\n"
                            + "         from EMAILSETTING ES\n"
                            + "         left outer join EMAILSETTING_DESC ESD\n"
                            + "\t\t\ton (ESD.EMAILSETTING_ID = ES.EMAILSETTING_ID and ESD.LANGUAGE_ID = ?)\n"
                            + "        where ES.DOCUMENTTYPE = ?\n"
                            + "          and ES.PLANT_ID = ?\n"
                            + "          and ES.SENDINGAPPLICATION = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The language placeholder sits in the join condition, so it comes first, before the
            // three in the where clause.
            stmt.setLong(index++, languageID);
            stmt.setInt(index++, docType);
            stmt.setLong(index++, plantID);
            stmt.setInt(index, 1);

            rs = stmt.executeQuery();

            // Only the first matching row is read. With no order by, which row that is when
            // several match is up to the database.
            if (rs.next()) {
                // Column order here differs from LOAD: 6 and 7 are the resolved subject and body,
                // 8 SYSTEMUSER_ID, 9 TIMESTAMP, 10 PLANT_ID, 13 BUSINESSUNIT_ID and 14
                // SENDINGAPPLICATION.
                index = 1;
                emailSetting = new EmailSetting(rs.getLong(index++));
                emailSetting.setDocumentType(rs.getInt(index++));
                emailSetting.setFromAccount(rs.getString(index++));
                emailSetting.setToCC(rs.getString(index++));
                emailSetting.setToBCC(rs.getString(index++));
                // Subject and body fall back independently. With no description row for the
                // language, the outer join yields NULL, so ES.SUBJECT and ES.BODY are used.
                emailSetting.setSubject(rs.getString(index++));
                emailSetting.setBody(rs.getString(index++));
                emailSetting.setSystemUserID(rs.getLong(index++));
                emailSetting.setTimestamp(rs.getTimestamp(index++));
                emailSetting.setPlant(new Plant(rs.getLong(index++)));
                emailSetting.setToAccount(rs.getString(index++));
                emailSetting.setDelay(rs.getInt(index++));
                long businessUnitID = rs.getLong(index++);// BUSINESSUNIT_ID
                if (!rs.wasNull()) {
                    emailSetting.setBusinessUnit(new BusinessUnit(businessUnitID));
                }
                emailSetting.setSendingApplication(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // 15 FERMER LES CURSEURS
            DbUtils.close(rs, stmt);
        }

        // Null when no row matches, or after a failure the handler did not rethrow.
        return emailSetting;
    }
}
