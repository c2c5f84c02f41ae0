/*
 * Reads and writes Gender records in the GENDER table with plain JDBC, and keeps each gender's
 * translated descriptions in step through a description helper bound to GENDER_DESC. The
 * constructor fills the inherited CREATE, STORE, REMOVE and LOAD statements, and the create, store
 * and loadInfo overrides must bind parameters in exactly the column order those strings use. The
 * active flag is written as "Y" or "N" and read back as true only for "Y". The lookup by code, the
 * lookup by wearer and the RA list open their own statements on the connection from
 * Transaction.getConnection and pass any exception to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Gender;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.ra.GenderDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDGender extends PersistenceDelegate<Gender> {

    /**
     * Qualified with the alias G, so it only fits queries that alias GENDER as G;
     * getDBColumnByProperty hands it out for filtering.
     */
    public static final String COL_CODE = "G." + "CODE";

    public static final String COL_ACTIVE = "G." + "ACTIVE";
    /**
     * Reads and writes the GENDER_DESC rows; it is bound to that table in initialize, which must
     * run before any load or store here.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    @Autowired
    private PDPlant pdPlant;

    public PDGender(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        this.CREATE = getSQLInsert();
        // STORE binds code, active, user and timestamp first and the GENDER_ID key last, which is
        // the order store() follows.
        this.STORE = "update " + "GENDER" + "\n" +
                "   set CODE = ?,\n " +
                "\t\t\t ACTIVE = ?,\n " +
                "\t\t\t SYSTEMUSER_ID = ?," + "\n " + "\t\t\t TIMESTAMP = ?" + //timestamp of when the gender was updated
                "\n" + "where GENDER_ID = ?" + "\n";
        // Deletes only the GENDER row; this class issues no matching delete for the description
        // rows.
        this.REMOVE = "delete from " + "GENDER" + " where GENDER_ID = ? ";
        this.LOAD = getSQLSelectOneRecord();
    }

    /**
     * Runs after construction and injection, so the helper knows its table before any request
     * reaches this repository.
     */
    @PostConstruct
    public void initialize() {
        this.pdDescriptionObject.initialize("GENDER_DESC");
    }

    /**
     * LOAD omits GENDER_ID because loadInfo already has it from the object; the four columns are
     * read back in this order.
     */
    private static String getSQLSelectOneRecord() {
        return "select "
                + COL_CODE + ", "
                + COL_ACTIVE + ", "
                + "G." + "SYSTEMUSER_ID, "
                + "G." + "TIMESTAMP" + "\n "
                + " from " + "GENDER" + " G" + "\n "
                + "where G.GENDER_ID = ?" + "\n";
    }

    /**
     * The always-true "where 0 = 0" lets getCollection append " and " plus a filter without
     * checking whether a where clause exists.
     */
    private static String getSQLSelectAll() {
        return "select "
                + "G." + "GENDER_ID, "
                + COL_CODE + ", "
                + COL_ACTIVE + ", "
                + "G." + "SYSTEMUSER_ID, "
                + "G." + "TIMESTAMP" + "\n "
                + " from " + "GENDER" + " G" + "\n "
                + "where 0 = 0" + "\n";
    }

    /**
     * Columns are listed as id, code, active, user, timestamp, matching the binding order in
     * create.
     */
    private static String getSQLInsert() {
        return " insert into " + "GENDER" + "  (" + "GENDER_ID, "
                + "CODE, " + "ACTIVE, " + "SYSTEMUSER_ID, " + "TIMESTAMP" + ") " + "values ( "
                + getParams(5) + " )";
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Gender gender) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, gender.getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;
                gender.setCode(rs.getString(index++));
                // Any stored value other than "Y", null included, reads as inactive.
                gender.setActive("Y".equals(rs.getString(index++)));
                gender.setSystemUserID(rs.getLong(index++));
                gender.setTimestamp(rs.getTimestamp(index));
                // Each load makes one extra helper call for the descriptions.
                gender.setAllDescriptions(pdDescriptionObject.loadDescriptions(gender.getID()));
            } else {
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public List<Gender> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Gender> genderList = new ArrayList<>();

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            // A null filter means the criteria asked for nothing, so no condition is appended and
            // no variables are bound.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (sqlWhere != null) {
                // Binding starts at 1 because the base select has no parameters of its own.
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                Gender gender = new Gender(rs.getLong(index++));
                gender.setCode(rs.getString(index++));
                gender.setActive("Y".equals(rs.getString(index++)));
                gender.setSystemUserID(rs.getLong(index++));
                gender.setTimestamp(rs.getTimestamp(index));
                gender.setAllDescriptions(pdDescriptionObject.loadDescriptions(gender.getID()));
                genderList.add(gender);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the genders read before
            // the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return genderList;
    }

    @Override
    public long create(PreparedStatement stmt, Gender gender, long sysUserID) throws Exception {
        try {
            gender.setID(getTableNextID("GENDER"));
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
        }

        int index = 1;

        stmt.setLong(index++, gender.getID());
        stmt.setString(index++, gender.getCode());
        stmt.setString(index++, gender.isActive() ? "Y" : "N");
        // The sysUserID argument is written, not the gender's own systemUserID, and the timestamp
        // is the server's local current time.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

        stmt.executeUpdate();

        // Descriptions are stored after the insert so that they can use the new ID.
        pdDescriptionObject.storeDescriptions(gender.getID(), sysUserID, gender.getAllDescriptions());
        return gender.getID();
    }

    @Override
    public void store(PreparedStatement stmt, Gender gender, long sysUserID) throws Exception {
        int index = 1;
        stmt.setString(index++, gender.getCode());
        stmt.setString(index++, gender.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, gender.getID());
        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }
        pdDescriptionObject.storeDescriptions(gender.getID(), sysUserID, gender.getAllDescriptions());
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code"))
            return COL_CODE;
        else if (property.equals("active"))
            return COL_ACTIVE;

        throw new IllegalArgumentException("Wrong property : " + property);

    }

    /**
     * Method to check if gender code is already exists or not
     *
     * @param genderCode - gender code
     */
    public Gender getGenderByCode(String genderCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select G." + "GENDER_ID, "
                + COL_CODE + ", "
                + COL_ACTIVE + ", "
                + "G." + "SYSTEMUSER_ID, "
                + "G." + "TIMESTAMP" + "\n "
                + "\tfrom " + "GENDER" + " G" + "\n "
                + "where " + COL_CODE + " = ?\n";

        try {
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, genderCode);

            rs = stmt.executeQuery();

            // gender code is not exists
            if (!rs.next()) return null;

            int index = 1;
            // gender code is already exists
            Gender gender = new Gender(rs.getLong(index++));
            gender.setCode(rs.getString(index++));
            gender.setActive("Y".equals(rs.getString(index++)));
            gender.setSystemUserID(rs.getLong(index++));
            gender.setTimestamp(rs.getTimestamp(index));

            return gender;
        } catch (Exception e) {
            // If the handler returns rather than throws, a failure also gives null, the same
            // result as a code that does not exist.
            ExceptionHandlerServer.handle(e);

            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Method to load Gender for specified wearer
     *
     * @param wearerID long
     */
    public Gender getGenderByWearerID(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Joins on the wearer's SEX value equalling the gender CODE, so a wearer whose SEX matches
        // no code gives null.
        String sqlStatement = "select "
                + "G." + "GENDER_ID, "
                + COL_CODE + ", "
                + COL_ACTIVE + ", "
                + "G." + "SYSTEMUSER_ID, "
                + "G." + "TIMESTAMP" + "\n "
                + " from " + "GENDER" + " G"  + ", " + "WEARER" + " W" + "\n "
                + "where G.CODE = W.SEX" + "\n"
                + "   and W.WEARER_ID = ?" + "\n";

        try {
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            // no gender found for the wearer
            if (!rs.next()) return null;

            int index = 1;

            Gender gender = new Gender(rs.getLong(index++));
            gender.setCode(rs.getString(index++));
            gender.setActive("Y".equals(rs.getString(index++)));
            gender.setSystemUserID(rs.getLong(index++));
            gender.setTimestamp(rs.getTimestamp(index));

            return gender;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Method to get all available genders for RA.
     *
     * @return list of {@link GenderDTO}
     * @throws ServerArchipelException in case of failure
     */
    public List<GenderDTO> getAllGenderForRA() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<GenderDTO> genderDTOList = new ArrayList<>();

        try {
            // Each active gender joins GENDER_DESC twice, once for the session language (GD) and
            // once for the plant's language (GD2). Left joins keep genders that lack either
            // description.
            String sqlStatement = "\tselect "
                    + "G." + "GENDER_ID," + " "
                    + COL_CODE + ","
                    + " GD.DESCRIPTION," + " "
                    + "GD2.DESCRIPTION" + "\n"
                    + "   from " + "GENDER" + " G" + "\n"
                    + "   left join " + "GENDER_DESC" + " GD" + "\n"
                    + "     on GD.GENDER_ID = G.GENDER_ID" + "\n"
                    + "    and GD.LANGUAGE_ID = ?" + "\n"
                    + "   left join " + "GENDER_DESC" + " GD2" + "\n"
                    + "     on GD2.GENDER_ID = G.GENDER_ID" + "\n"
                    + "    and GD2.LANGUAGE_ID = ?" + "\n"
                    + "  where G.ACTIVE = ?" + "\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // The second language is the one configured for the session's current plant.
            stmt.setLong(idx++, pdPlant.getLanguageFromPlantID(getSession().getCurrentPlantID()).getID());
            stmt.setString(idx, "Y");
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                GenderDTO genderDTO = new GenderDTO();
                genderDTO.setId(rs.getLong(idx++));
                genderDTO.setCode(rs.getString(idx++));
                genderDTO.setDescription(rs.getString(idx++));

                // fall back to the plant language description, then to the code
                if (genderDTO.getDescription() == null || genderDTO.getDescription().isEmpty())
                    genderDTO.setDescription(rs.getString(idx));
                if (genderDTO.getDescription() == null || genderDTO.getDescription().isEmpty())
                    genderDTO.setDescription(genderDTO.getCode());

                genderDTOList.add(genderDTO);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return genderDTOList;
    }

}
