/*
 * Reads and updates laundry bag category rows and attaches each category's multilingual
 * descriptions through a description helper. The constructor puts the single-row select and the
 * update statement into the inherited LOAD and STORE fields, and loadInfo and store bind their
 * placeholders. getCollection builds its own query from the select-all text and the selection
 * criteria. After each row is read, the description matching the session language becomes the
 * category's description.
 */
package obvatia.dal.bag;

import obvatia.bl.DescriptionObject;
import obvatia.bl.bag.LaundryBagCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

import org.springframework.stereotype.Repository;

/** LaundryBagCategory Persistence Delegate
 *
 */
@Repository
public class PDLaundryBagCategory extends PersistenceDelegate<LaundryBagCategory> {

    /**
     * Reads and writes the per-language descriptions keyed by category ID; it must be initialized
     * before use (see initialize).
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    public PDLaundryBagCategory(final DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        STORE = getSQLUpdate();
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Runs after construction and points the helper at the LAUNDRYBAGCATEGORY_DESC table before
     * any load or store asks it for descriptions.
     */
    @PostConstruct
    public void initialize() {
        this.pdDescriptionObject.initialize("LAUNDRYBAGCATEGORY_DESC");
    }


    // CRUD operations
    /**
     * @param sc the selection criteria
     * @return ArrayList
     * @throws ServerArchipelException In case of any Exception
     */
    @Override
    public ArrayList<LaundryBagCategory> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        ArrayList<LaundryBagCategory> list = new ArrayList<>();

        try {
            // The base query ends in "where 0 = 0", so the criteria can always be appended with "
            // AND " without checking whether a WHERE already exists.
            String sqlStatement = getSQLSelectAll();

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound only when criteria produced a clause; otherwise the statement
            // has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Columns are read in the select-all order: ID, factory description, legacy code,
                // system user, timestamp, so index reaches 5 for the timestamp.
                int index = 1;
                LaundryBagCategory laundryBagCategory = new LaundryBagCategory(rs.getLong(index++));
                laundryBagCategory.setFactoryDescription(rs.getString(index++));
                laundryBagCategory.setLegacyCode(rs.getString(index++));
                laundryBagCategory.setSystemUserID(rs.getLong(index++));
                laundryBagCategory.setTimestamp(rs.getTimestamp(index));

                // CHECK FOR DESCRIPTION PLURILINGUAL
                laundryBagCategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(laundryBagCategory.getID()));
                // END CHECK

                DescriptionObject descForCurrentLang = laundryBagCategory.getDescription(getSession().getCurrentLanguage());
                // Falls back to the factory description when no description exists for the
                // session's current language.
                laundryBagCategory.setDescription(descForCurrentLang != null ? descForCurrentLang.getDescription() :
                        laundryBagCategory.getFactoryDescription());

                list.add(laundryBagCategory);
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the rows built before
            // the failure, possibly an empty list.
            ExceptionHandlerServer.handle(e);
            return list;

        } finally {
            DbUtils.close(rs, stmt);
        }

        return list;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LaundryBagCategory obj) throws Exception {
        ResultSet rs = null;
        try {
            LaundryBagCategory laundryBagCategory = obj;
            // Binds the ID to the only placeholder in the LOAD statement.
            stmt.setLong(1, laundryBagCategory.getID());


            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row raises an SQLException with error code 1403, the same code store
                // uses when no row was updated.
                throw new SQLException("", "", 1403);
            }

            // Starts at column 2 because column 1 is the ID the object already holds.
            int index = 2;
            laundryBagCategory.setFactoryDescription(rs.getString(index++));
            laundryBagCategory.setLegacyCode(rs.getString(index++));
            laundryBagCategory.setSystemUserID(rs.getLong(index++));
            laundryBagCategory.setTimestamp(rs.getTimestamp(index));

            // CHECK FOR DESCRIPTION PLURILINGUAL
            laundryBagCategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(laundryBagCategory.getID()));
            // END CHECK

        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public long create(PreparedStatement stmt, LaundryBagCategory obj, long sysUserID) throws Exception {
        return 0;
    }

    @Override
    public void store(PreparedStatement stmt, LaundryBagCategory obj, long sysUserID) throws Exception {
        int index = 1;
        LaundryBagCategory laundryBagCategory = obj;


        // Binding order follows getSQLUpdate: legacy code, system user, current timestamp, then
        // the ID for the WHERE clause; the factory description is never written.
        stmt.setString(index++, laundryBagCategory.getLegacyCode());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, laundryBagCategory.getID());

        int rows = stmt.executeUpdate();

        // Zero updated rows means the ID does not exist; the exception stops the method before any
        // descriptions are stored.
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // CHECK FOR DESCRIPTION PLURILINGUAL
        pdDescriptionObject.storeDescriptions(laundryBagCategory.getID(), sysUserID, laundryBagCategory.getAllDescriptions());
    }

    private static String getSQLSelectOneRecord() {
        return "select LAUNDRYBAGCATEGORY_ID,\n"
                + "       FACTORYDESCRIPTION,\n"
                + "       LEGACYCODE,\n"
                + "       SYSTEMUSER_ID,\n"
                + "       TIMESTAMP\n"
                + "  from LAUNDRYBAGCATEGORY\n"
                + " where LAUNDRYBAGCATEGORY_ID = ?\n";
    }

    private static String getSQLSelectAll() {
        return "select LAUNDRYBAGCATEGORY_ID,\n"
                + "       FACTORYDESCRIPTION,\n"
                + "       LEGACYCODE,\n"
                + "       SYSTEMUSER_ID,\n"
                + "       TIMESTAMP\n"
                + "  from LAUNDRYBAGCATEGORY\n"
                + " where 0 = 0\n";
    }

    /**
     * Only the legacy code and the audit columns (user and timestamp) change; the row is matched
     * by its ID.
     */
    private static String getSQLUpdate() {
        return "update LAUNDRYBAGCATEGORY\n"
                + "   set LEGACYCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n"
                + " where LAUNDRYBAGCATEGORY_ID = ?\n";
    }
}
