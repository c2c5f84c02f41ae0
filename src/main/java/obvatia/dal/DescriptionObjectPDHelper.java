/*
 * Data access for the language descriptions of one table: initialize derives the key column from
 * the description table's name, and every other method builds its SQL from those two names and
 * runs it on the current Transaction's connection. Read descriptions come back flagged 'X'.
 * storeDescriptions walks a list of flagged objects, prepares each insert, update or delete
 * statement only on first use, and resets the flags of the ones it wrote. An optional long text
 * column, found through the table's metadata, is handled as a second list matched by language.
 */
package obvatia.dal;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the descriptions per language of the rows of a table, kept in its
 * description table TABLE_DESC (TABLE_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP).
 * Each persistence delegate gets its own instance and names the table in initialize.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DescriptionObjectPDHelper {

    /**
     * Both fields are set by initialize, which must run before any other instance method because
     * the SQL is built from them.
     */
    private String descTable;
    private String idColumn;

    /** descTable: the description table, e.g. GENDER_DESC; the key column is GENDER_ID. */
    public void initialize(String descTable) {
        this.descTable = descTable;
        // Cuts the last five characters, the length of "_DESC", and appends "_ID", so GENDER_DESC
        // gives GENDER_ID; the suffix itself is not checked.
        this.idColumn = descTable.substring(0, descTable.length() - "_DESC".length()) + "_ID";
    }

    /** The descriptions of the row, with the language (ID and code) of each. */
    public ArrayList<DescriptionObject> loadDescriptions(long id) throws ServerArchipelException {
        ArrayList<DescriptionObject> list = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The left outer join keeps a description whose language has no LANGUAGES row, with a
            // null code; ordering by LANGUAGE_ID keeps the list order stable.
            stmt = Transaction.getConnection().prepareStatement("select D.LANGUAGE_ID, L.CODE, D.DESCRIPTION, D.SYSTEMUSER_ID, D.TIMESTAMP from "
                    + descTable + " D left outer join LANGUAGES L on L.LANGUAGE_ID = D.LANGUAGE_ID where D." + idColumn + " = ? order by D.LANGUAGE_ID");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the ID and the code of the language are filled; getLong gives 0 for a null
                // LANGUAGE_ID.
                Language language = new Language(rs.getLong(1));
                language.setCode(rs.getString(2));
                // Loaded descriptions carry the flag 'X' and the row's ID, so storing them back
                // unchanged writes nothing.
                DescriptionObject descr = new DescriptionObject('X', language, rs.getString(3));
                descr.setID(id);
                descr.setSystemUserID(rs.getLong(4));
                descr.setTimestamp(rs.getTimestamp(5));
                list.add(descr);
            }
        } catch (SQLException ex) {
            // If the handler returns instead of throwing, the descriptions read so far are
            // returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /** A description from the columns of a _DESC row from index on: language ID, description, system user, timestamp. */
    public static DescriptionObject fillDataIntoObject(ResultSet rs, int index) throws SQLException {
        // Unlike loadDescriptions, this sets no language code and no row ID; the caller's query
        // must select the four columns in this order starting at index, e.g. index 3 reads columns
        // 3 to 6.
        DescriptionObject descr = new DescriptionObject('X', new Language(rs.getLong(index)), rs.getString(index + 1));
        descr.setSystemUserID(rs.getLong(index + 2));
        descr.setTimestamp(rs.getTimestamp(index + 3));
        return descr;
    }

    /**
     * Same as loadDescriptions: the descriptions with their language codes; for a description table with a long text column
     * (see storeDescriptions), a list of two lists: the descriptions and the long descriptions (by language).
     */
    public ArrayList loadCodesAndDescriptions(long id) throws ServerArchipelException {
        ArrayList<DescriptionObject> descriptions = loadDescriptions(id);
        // The table's metadata is read again on every call to find the long column.
        String longColumn = longColumn();
        if (longColumn == null) {
            return descriptions;
        }
        ArrayList<DescriptionObject> longDescriptions = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // One prepared statement is reused for each language, and its result set is closed at
            // the end of each pass.
            stmt = Transaction.getConnection().prepareStatement("select " + longColumn + " from " + descTable + " where " + idColumn + " = ? and LANGUAGE_ID = ?");
            for (DescriptionObject descr : descriptions) {
                stmt.setLong(1, id);
                stmt.setLong(2, descr.getLanguage().getID());
                rs = stmt.executeQuery();
                // A language without a long text value gets a null description, so both lists have
                // the same length and order.
                longDescriptions.add(new DescriptionObject('X', descr.getLanguage(), rs.next() ? rs.getString(1) : null));
                DbUtils.close(rs);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The outer list holds the descriptions first and the long descriptions second; callers
        // must tell this shape apart from the plain list returned when there is no long column.
        return new ArrayList<>(List.of(descriptions, longDescriptions));
    }

    /** The description table's one column besides the key, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID and TIMESTAMP (e.g. INSTRUCTION); null when it has none or several. */
    private String longColumn() throws ServerArchipelException {
        List<String> columns = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The condition 1 = 0 returns no rows but still yields the column metadata.
            stmt = Transaction.getConnection().prepareStatement("select * from " + descTable + " where 1 = 0");
            rs = stmt.executeQuery();
            java.sql.ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Upper-cased because the known column names are upper case and drivers may report
                // names in either case.
                String column = md.getColumnName(i).toUpperCase();
                if (!List.of(idColumn, "LANGUAGE_ID", "DESCRIPTION", "SYSTEMUSER_ID", "TIMESTAMP").contains(column)) {
                    columns.add(column);
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // E.g. the columns GENDER_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP and
        // INSTRUCTION give INSTRUCTION, while no extra column or two extra columns give null.
        return columns.size() == 1 ? columns.get(0) : null;
    }

    /** The description in the language of the row id of table (its descriptions in table_DESC), or null. */
    public static String getDescription(String table, long id, long languageID) throws ServerArchipelException {
        // A new instance created with new, not by Spring, for this single lookup.
        DescriptionObjectPDHelper helper = new DescriptionObjectPDHelper();
        helper.initialize(table + "_DESC");
        return helper.getDescription(id, languageID);
    }

    /** The description of the row in the language, or null. */
    public String getDescription(long id, long languageID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DESCRIPTION from " + descTable + " where " + idColumn + " = ? and LANGUAGE_ID = ?");
            stmt.setLong(1, id);
            stmt.setLong(2, languageID);
            rs = stmt.executeQuery();
            // Only the first matching row is read.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            // Reached only if the handler returns without throwing.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Stores the descriptions of the row by their flags: 'I' insert, 'U' update, 'D' delete;
     * 'X' (unchanged) is skipped. Stored descriptions get the flag 'X'.
     */
    public void storeDescriptions(long id, long sysUserID, List<?> descriptions) throws ServerArchipelException {
        if (descriptions == null) {
            return;
        }
        PreparedStatement insert = null;
        PreparedStatement update = null;
        PreparedStatement delete = null;
        try {
            // One timestamp for the whole call, so all rows written together carry the same
            // TIMESTAMP.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            for (Object o : descriptions) {
                DescriptionObject descr = (DescriptionObject) o;
                // A description without a language is written with language ID -1.
                long languageID = descr.getLanguage() == null ? -1 : descr.getLanguage().getID();
                switch (descr.getDbFlag()) {
                    case 'I':
                        if (insert == null) {
                            insert = Transaction.getConnection().prepareStatement("insert into " + descTable + " (" + idColumn
                                    + ", LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
                        }
                        insert.setLong(1, id);
                        insert.setLong(2, languageID);
                        insert.setString(3, descr.getDescription());
                        insert.setLong(4, sysUserID);
                        insert.setTimestamp(5, now);
                        insert.executeUpdate();
                        break;
                    case 'U':
                        if (update == null) {
                            update = Transaction.getConnection().prepareStatement("update " + descTable
                                    + " set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + idColumn + " = ? and LANGUAGE_ID = ?");
                        }
                        update.setString(1, descr.getDescription());
                        update.setLong(2, sysUserID);
                        update.setTimestamp(3, now);
                        update.setLong(4, id);
                        update.setLong(5, languageID);
                        update.executeUpdate();
                        break;
                    case 'D':
                        if (delete == null) {
                            delete = Transaction.getConnection().prepareStatement("delete from " + descTable + " where " + idColumn + " = ? and LANGUAGE_ID = ?");
                        }
                        delete.setLong(1, id);
                        delete.setLong(2, languageID);
                        delete.executeUpdate();
                        break;
                    default:
                        // continue skips the reset below, so a skipped item keeps its flag, user
                        // and timestamp.
                        continue;
                }
                // Only written items reach this point; they take the writing user and the shared
                // timestamp, and become 'X' so a repeated store writes nothing again.
                descr.setDbFlag('X');
                descr.setSystemUserID(sysUserID);
                descr.setTimestamp(now);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(insert, update, delete);
        }
    }

    /**
     * Stores the descriptions as above, then each long description (by its language) into the description table's long text column:
     * its one column besides the key, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID and TIMESTAMP (e.g. INSTRUCTION).
     */
    public void storeDescriptions(long id, long sysUserID, List<?> descriptions, List<?> longDescriptions) throws ServerArchipelException {
        // Descriptions are stored first, so a newly inserted row exists before its long text
        // column is updated.
        storeDescriptions(id, sysUserID, descriptions);
        if (longDescriptions == null || longDescriptions.isEmpty()) {
            return;
        }
        PreparedStatement stmt = null;
        try {
            String longColumn = longColumn();
            // Without exactly one extra column, the long descriptions are ignored and keep their
            // flags.
            if (longColumn == null) {
                return;
            }
            stmt = Transaction.getConnection().prepareStatement("update " + descTable + " set " + longColumn + " = ? where " + idColumn + " = ? and LANGUAGE_ID = ?");
            for (Object o : longDescriptions) {
                DescriptionObject descr = (DescriptionObject) o;
                // Items flagged 'D' and items without a language are skipped; every other flag,
                // 'X' included, is written as an update of the existing row, and a row that does
                // not exist is simply not changed.
                if (descr.getDbFlag() == 'D' || descr.getLanguage() == null) {
                    continue;
                }
                stmt.setString(1, descr.getDescription());
                stmt.setLong(2, id);
                stmt.setLong(3, descr.getLanguage().getID());
                stmt.executeUpdate();
                // Only the flag is reset here; the user and timestamp of the item stay as they
                // were.
                descr.setDbFlag('X');
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
