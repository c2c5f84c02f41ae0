/*
 * Maps plants between the PLANT table and Plant objects. The constructor fills the inherited
 * CREATE, STORE, LOAD and REMOVE statements, and create, store and loadInfo bind parameters in
 * their order. bind fills the column run shared by insert and update, and read is the single
 * reader for any row that starts with FIELDS. Every finder builds a select on FIELDS and goes
 * through getPlants or getCollection, which turn each row into a Plant with read. All queries use
 * Transaction.getConnection() and close only their own statement and result set, never the
 * connection.
 */
package obvatia.dal.plant;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.io.ByteArrayInputStream;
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

/**
 * Persistence delegate for PLANT rows: the plants of the licence, with their language, country,
 * timezone and logo.
 */
@Repository
public class PDPlant extends PersistenceDelegate<Plant> {

    /**
     * Column order here is what read depends on: PLANT_ID at 1, the plant columns at 2 to 11, and
     * the language code from the scalar subquery at 12. A new column must be added both here and
     * in read at the same position. LANGUAGECODE is null when the plant has no language or no
     * matching LANGUAGES row.
     */
    private static final String FIELDS = "P.PLANT_ID, P.CODE, P.NAME, P.LANGUAGE_ID, P.COUNTRY_ID, P.TIMEZONE, P.TIMEZONEHRSDIFF, "
            + "P.CREDITSQUEEZETURNOVERGROUP_ID, P.ROUNDAMNTTURNOVERGROUP_ID, P.SYSTEMUSER_ID, P.TIMESTAMP, (select L.CODE from LANGUAGES L where L.LANGUAGE_ID = P.LANGUAGE_ID) LANGUAGECODE";

    public PDPlant() {
        // Twelve placeholders: PLANT_ID first, then the eleven that bind fills from index 2, so
        // bind returns 13 here.
        CREATE = "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, COUNTRY_ID, TIMEZONE, TIMEZONEHRSDIFF, CREDITSQUEEZETURNOVERGROUP_ID, "
                + "ROUNDAMNTTURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, IMAGE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // IMAGE = nvl(?, IMAGE) keeps the stored logo when the bound image is NULL, so saving a
        // plant without image data never clears its logo. bind fills parameters 1 to 11 and store
        // puts PLANT_ID at 12.
        STORE = "update PLANT set CODE = ?, NAME = ?, LANGUAGE_ID = ?, COUNTRY_ID = ?, TIMEZONE = ?, TIMEZONEHRSDIFF = ?, "
                + "CREDITSQUEEZETURNOVERGROUP_ID = ?, ROUNDAMNTTURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, IMAGE = nvl(?, IMAGE) "
                + "where PLANT_ID = ?";
        // loadInfo binds the ID to the single placeholder and read takes the columns from position
        // 2 on.
        LOAD = "select " + FIELDS + " from PLANT P where P.PLANT_ID = ?";
        REMOVE = "delete from PLANT where PLANT_ID = ?";
        TABLENAME = "PLANT";
        TABLENAME_ID = "PLANT_ID";
    }

    /**
     * Binds NULL for an ID of 0 or less, so a missing reference, which bind passes as 0, is stored
     * as NULL rather than 0. read turns that NULL back into a null reference through wasNull.
     */
    private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
        if (id > 0) stmt.setLong(index, id);
        else stmt.setNull(index, Types.NUMERIC);
    }

    /** Binds CODE to IMAGE, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, Plant plant, long sysUserID, int index) throws SQLException {
        // The order must match the CODE to IMAGE run in both CREATE and STORE. index advances once
        // per column, so starting from 2 it ends at 13 after eleven binds, and starting from 1 it
        // ends at 12.
        stmt.setString(index++, plant.getCode());
        stmt.setString(index++, plant.getName());
        setID(stmt, index++, plant.getLanguage() == null ? 0 : plant.getLanguage().getID());
        setID(stmt, index++, plant.getCountry() == null ? 0 : plant.getCountry().getID());
        stmt.setString(index++, plant.getTimezone());
        stmt.setInt(index++, plant.getTimezoneHrsDiff());
        setID(stmt, index++, plant.getCreditSqueezeTurnoverGroup() == null ? 0 : plant.getCreditSqueezeTurnoverGroup().getID());
        setID(stmt, index++, plant.getRoundAmntTurnoverGroup() == null ? 0 : plant.getRoundAmntTurnoverGroup().getID());
        // The caller's sysUserID and the current local time are written, not the values held in
        // the plant, so every write records who saved it and when.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // A null image binds NULL, which an update turns into "keep the stored logo" through nvl
        // in STORE. Otherwise the bytes are streamed with their exact length.
        if (plant.getImage() == null) stmt.setNull(index++, Types.BLOB);
        else stmt.setBinaryStream(index++, new ByteArrayInputStream(plant.getImage()), plant.getImage().length);
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, Plant plant, long sysUserID) throws Exception {
        // The new key comes from getTableNextID before the insert and is returned to the caller;
        // the Plant object itself is not given the ID here.
        long id = getTableNextID(Transaction.getConnection(), "PLANT");
        stmt.setLong(1, id);
        // The image is the last column of the insert.
        bind(stmt, plant, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Plant plant, long sysUserID) throws Exception {
        int index = bind(stmt, plant, sysUserID, 1);
        stmt.setLong(index, plant.getID());
        // No updated row means no plant with that ID. This raises an SQLException with vendor code
        // 1403, the same one loadInfo raises for a missing row.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Plant plant) throws Exception {
        stmt.setLong(1, plant.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing plant raises an SQLException with vendor code 1403. Only the result set is
            // closed in finally; the statement was passed in and is left to the caller.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, plant);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS (after the ID) into the plant. */
    private static void read(ResultSet rs, Plant plant) throws SQLException {
        // Starts at 2 because callers either read PLANT_ID from column 1 themselves (getPlants,
        // getCollection) or already know it (loadInfo).
        int index = 2;
        plant.setCode(rs.getString(index++));
        plant.setName(rs.getString(index++));
        // wasNull must be asked straight after getLong, since getLong returns 0 for NULL. A NULL
        // foreign key therefore gives a null reference, not an object with ID 0.
        long languageID = rs.getLong(index++);
        plant.setLanguage(rs.wasNull() ? null : new Language(languageID));
        long countryID = rs.getLong(index++);
        plant.setCountry(rs.wasNull() ? null : new Country(countryID));
        plant.setTimezone(rs.getString(index++));
        plant.setTimezoneHrsDiff(rs.getInt(index++));
        long tgID = rs.getLong(index++);
        plant.setCreditSqueezeTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(tgID));
        tgID = rs.getLong(index++);
        plant.setRoundAmntTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(tgID));
        // SYSTEMUSER_ID is read with getLong, so a NULL comes back as 0.
        plant.setSystemUserID(rs.getLong(index++));
        plant.setTimestamp(rs.getTimestamp(index++));
        // The language code in column 12 is kept only when a language ID was found. index is not
        // advanced because this is the last column.
        if (plant.getLanguage() != null) plant.getLanguage().setCode(rs.getString(index));
    }

    /** The plants of the select (FIELDS first), read in full. */
    private List<Plant> getPlants(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Plant> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values are bound by position with setObject, so the select must have exactly one
            // placeholder per value, in the same order.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Plant plant = new Plant(rs.getLong(1));
                read(rs, plant);
                al.add(plant);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle. If that returns, the method
            // returns the plants read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and the statement but not the connection.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public List<Plant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The always-true condition 0=0 lets getCollection append criteria with "and" without
        // checking whether a condition came before. Its trailing space separates it from that
        // "and".
        return getCollection("0=0 ", sc);
    }

    /** The plants of the condition and the criteria, in code order. */
    private List<Plant> getCollection(String condition, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Plant> al = new ArrayList<>();
        try {
            String sqlStatement = "select " + FIELDS + " from PLANT P where " + condition;
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            stmt = con.prepareStatement(sqlStatement + " order by P.CODE");
            // Criteria variables are bound only when getSQLWhere produced a clause, since
            // otherwise the statement has no placeholders.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Plant plant = new Plant(rs.getLong(1));
                read(rs, plant);
                al.add(plant);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The plants with these IDs. */
    public List<Plant> loadPlants(List<Long> plantIDs) throws ServerArchipelException {
        // A null or empty ID list returns a new empty list without querying.
        if (plantIDs == null || plantIDs.isEmpty())
            return new ArrayList<>();
        // prepareConditionsForSqlInSplitted builds the condition for plantIDs.size() values.
        // getPlants then binds the IDs in list order as positional values.
        return getPlants("select " + FIELDS + " from PLANT P where " + prepareConditionsForSqlInSplitted("P.PLANT_ID", plantIDs.size())
                + " order by P.CODE", plantIDs.toArray());
    }

    /** The plant with this code, or null. */
    public Plant getPlantByCode(String code) throws ServerArchipelException {
        // If several plants share the code, the first row returned is used; this select has no
        // order by.
        List<Plant> plants = getPlants("select " + FIELDS + " from PLANT P where P.CODE = ?", code);
        return plants.isEmpty() ? null : plants.get(0);
    }

    /** The code of the plant, or null when there is no such plant. */
    public String getPlantCodeByID(long plantID) throws ServerArchipelException {
        // Reads the whole plant row only to return its code.
        List<Plant> plants = getPlants("select " + FIELDS + " from PLANT P where P.PLANT_ID = ?", plantID);
        return plants.isEmpty() ? null : plants.get(0).getCode();
    }

    /** The code and name (as description) of the plant, or null when there is no such plant. */
    public DTOCode getPlantCodeAndNameByID(long plantID) throws ServerArchipelException {
        List<Plant> plants = getPlants("select " + FIELDS + " from PLANT P where P.PLANT_ID = ?", plantID);
        // The DTO takes the requested ID together with the plant's code and its name as the
        // description.
        return plants.isEmpty() ? null : new DTOCode(plantID, plants.get(0).getCode(), plants.get(0).getName());
    }

    /** The ID of the plant of the business unit, 0 when there is none. */
    public long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?");
            stmt.setLong(1, businessUnitID);
            rs = stmt.executeQuery();
            // 0 covers both an unknown business unit and one whose PLANT_ID is NULL, since getLong
            // returns 0 for NULL.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns after a failure.
        return 0;
    }

    /** The code of the plant of the business unit, or null. */
    public String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException {
        // The inner join gives no row when the business unit is unknown or has no plant, so null
        // covers both cases.
        List<Plant> plants = getPlants("select " + FIELDS + " from PLANT P join BUSINESSUNIT BU on BU.PLANT_ID = P.PLANT_ID "
                + "where BU.BUSINESSUNIT_ID = ?", businessUnitID);
        return plants.isEmpty() ? null : plants.get(0).getCode();
    }

    /**
     * The plant of the business unit with this code. When mustExist is set, an unknown code throws;
     * otherwise it gives null.
     */
    public Plant getPlantForBusinessUnitCode(String businessUnitCode, boolean mustExist) throws ServerArchipelException {
        List<Plant> plants = getPlants("select " + FIELDS + " from PLANT P join BUSINESSUNIT BU on BU.PLANT_ID = P.PLANT_ID "
                + "where BU.CODE = ?", businessUnitCode);
        if (plants.isEmpty()) {
            if (mustExist)
                ExceptionHandlerServer.handle(new SQLException("", "", 1403));
            return null;
        }
        return plants.get(0);
    }

    /** The language of the plant, with its code; null when the plant has none. */
    public Language getLanguageFromPlantID(long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inner join with LANGUAGES gives no row when the plant is unknown or has no
            // language, and both cases give null.
            stmt = con.prepareStatement("select L.LANGUAGE_ID, L.CODE from PLANT P join LANGUAGES L on L.LANGUAGE_ID = P.LANGUAGE_ID "
                    + "where P.PLANT_ID = ?");
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Language language = new Language(rs.getLong(1));
                language.setCode(rs.getString(2));
                return language;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The plants of the business units that the system user's user group may use, by code. */
    private static final String PLANTS_OF_SYSTEMUSER = "select " + FIELDS + " from PLANT P where P.PLANT_ID in "
            + "(select BU.PLANT_ID from BUSINESSUNIT BU join BUSINESSUNITSPERUSERGROUP BUUG on BUUG.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
            + "join SYSTEMUSER SU on SU.USERGROUP_ID = BUUG.USERGROUP_ID where SU.SYSTEMUSER_ID = ?) order by P.CODE";

    /** The first plant (by code) that the system user may work in, or null. */
    public Plant getFirstPlantForSystemUser(long systemUserID) throws ServerArchipelException {
        // The shared query orders by code, so the first row is the plant with the lowest code that
        // the user can reach.
        List<Plant> plants = getPlants(PLANTS_OF_SYSTEMUSER, systemUserID);
        return plants.isEmpty() ? null : plants.get(0);
    }

    /**
     * The plants that the current system user may work in. With checkforservicingBU, only plants
     * with a business unit that services OR packs.
     */
    public List<Plant> getCollectionPerSystemUser(boolean checkforservicingBU) throws ServerArchipelException {
        // Takes the user from getSysUserID rather than from a parameter.
        List<Plant> plants = getPlants(PLANTS_OF_SYSTEMUSER, getSysUserID());
        if (checkforservicingBU) {
            List<Long> servicing = new ArrayList<>();
            // The second query collects the IDs of every plant with at least one business unit
            // flagged ORSERVICINGBU = 'Y', whatever the user's access. removeIf then keeps only
            // the user's plants that are in that set, and the code order of the first query stays.
            // For example, user plants A, B and C with only B servicing leave [B].
            for (Plant plant : getPlants("select " + FIELDS + " from PLANT P where exists (select 1 from BUSINESSUNIT BU "
                    + "where BU.PLANT_ID = P.PLANT_ID and BU.ORSERVICINGBU = 'Y')"))
                servicing.add(plant.getID());
            plants.removeIf(plant -> !servicing.contains(plant.getID()));
        }
        return plants;
    }

    /** The logo of the plant, or null when it has none. */
    public InternalImage getImage(long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select IMAGE from PLANT where PLANT_ID = ?");
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                byte[] image = rs.getBytes(1);
                // An empty byte array is treated like NULL, so both give null.
                if (image != null && image.length > 0)
                    return new InternalImage(image);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The plants that have no default plant department. */
    public List<Plant> getPlantsWithoutDefaultPlantDepartment() throws ServerArchipelException {
        // A plant is returned when none of its departments has DEFAULTPLANTDEPARTMENT = 'Y', and
        // also when it has no departments at all.
        return getPlants("select " + FIELDS + " from PLANT P where not exists (select 1 from PLANTDEPARTMENT PD "
                + "where PD.PLANT_ID = P.PLANT_ID and PD.DEFAULTPLANTDEPARTMENT = 'Y') order by P.CODE");
    }

    /** The plants that a route may be linked to: all, or only those of the route's country. */
    public List<Plant> getPlantsForLinkRouteToPlant(boolean onlySameCountry, long countryID) throws ServerArchipelException {
        // Only the given country is compared, so a plant with a NULL COUNTRY_ID never matches
        // here.
        if (onlySameCountry)
            return getPlants("select " + FIELDS + " from PLANT P where P.COUNTRY_ID = ? order by P.CODE", countryID);
        // Otherwise all plants come from getCollection with null criteria, in code order.
        return getCollection(null);
    }

    /** The codes of all plants, in order. */
    public List<String> getPlantCodesList() throws ServerArchipelException {
        List<String> codes = new ArrayList<>();
        // Codes come back in the code order of getCollection.
        for (Plant plant : getCollection(null))
            codes.add(plant.getCode());
        return codes;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps the four supported property names to columns of the P alias used in every select
        // here; any other name gives null.
        switch (property) {
            case "code": return "P.CODE";
            case "name": return "P.NAME";
            case "country": return "P.COUNTRY_ID";
            case "language": return "P.LANGUAGE_ID";
            default: return null;
        }
    }

    /** All plants, by code, for the web user dialog. */
    public List<Plant> getPlantsForWebUserDialog() throws ServerArchipelException {
        return getPlants("select " + FIELDS + " from PLANT P order by P.CODE");
    }

    /** The other plants (than the session's) that have a sorting rule to copy. */
    public List<Plant> getPlantsForCopySortingRule() throws ServerArchipelException {
        // The session's current business unit supplies the plant to leave out, so the session must
        // have a current business unit with a plant. A plant counts when it has at least one
        // SORTINGRULE row.
        return getPlants("select " + FIELDS + " from PLANT P where P.PLANT_ID <> ? and exists (select 1 from SORTINGRULE SR where SR.PLANT_ID = P.PLANT_ID) "
                + "order by P.CODE", getSession().getCurrentBusinessUnit().getPlant().getID());
    }

    public boolean existsPlantAvailableForCopySortingRule() throws ServerArchipelException {
        // Runs the full plant select and only tests whether it found any row.
        return !getPlantsForCopySortingRule().isEmpty();
    }

    /** The time of day until which the plant's remit batches are taken (REMITBATCHTIMELIMIT), or null. */
    public Timestamp getRemitBatchTimeLimitForPlantID(long plantID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select REMITBATCHTIMELIMIT from PLANT where PLANT_ID = ?", plantID);
        // The first value of the first row is cast to Timestamp; no plant row gives null.
        return rows.isEmpty() ? null : (Timestamp) rows.get(0)[0];
    }

    /** The plants that are head offices (headOffices) or the others, in code order. */
    public List<Plant> getInfoCollection(boolean headOffices, SelectionCriteria sc) throws ServerArchipelException {
        // nvl makes a NULL HEADOFFICE count as 'N', so with headOffices false such plants are
        // listed among the others. For headOffices true the SQL reads nvl(P.HEADOFFICE, 'N') =
        // 'Y'. The trailing space is there for the "and" that getCollection may append.
        return getCollection("nvl(P.HEADOFFICE, 'N') " + (headOffices ? "=" : "<>") + " 'Y' ", sc);
    }
}
