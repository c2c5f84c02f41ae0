/*
 * Maps Language objects to rows of LANGUAGES. The two boolean flags are stored as "Y"/"N" text,
 * and the lookups read by ID, by code, by customer and by business unit. Every read goes through
 * selectList and readRow, which share the fixed order of the eight columns. getLanguageCode keeps
 * a static per-ID cache that only refreshLanguageCache empties; create and store never touch it.
 * All statements use the current Transaction's connection.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Language (table LANGUAGES). */
@Repository
public class PDLanguage extends PersistenceDelegate<Language> {

    public PDLanguage() {
        this.TABLENAME = "LANGUAGES";
        // This column order is the bind order of create: ID first, then the six values, then the
        // timestamp, giving eight placeholders from getParams(8).
        this.CREATE = "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, LEGACYLANGUAGECODE, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select LANGUAGE_ID, CODE, DESCRIPTION, LEGACYLANGUAGECODE, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER, SYSTEMUSER_ID, TIMESTAMP from LANGUAGES where LANGUAGE_ID = ?";
        this.STORE = "update LANGUAGES set CODE = ?, DESCRIPTION = ?, LEGACYLANGUAGECODE = ?, TRANSLATEDESCRIPTION = ?, USEFORSYSTEMUSER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LANGUAGE_ID = ?";
        this.REMOVE = "delete from LANGUAGES where LANGUAGE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and set on obj only after execute returns.
        long id = getTableNextID(Transaction.getConnection(), "LANGUAGES");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getDescription());
        stmt.setString(index++, obj.getLegacyLanguageCode());
        // A true flag is written as "Y" and false as "N", matching what readRow turns back into a
        // boolean.
        stmt.setString(index++, obj.isTranslateDescription() ? "Y" : "N");
        stmt.setString(index++, obj.isUseForSystemUser() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getDescription());
        stmt.setString(index++, obj.getLegacyLanguageCode());
        stmt.setString(index++, obj.isTranslateDescription() ? "Y" : "N");
        stmt.setString(index++, obj.isUseForSystemUser() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means the ID is unknown, reported as an SQLException with vendor code
        // 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Language obj) throws Exception {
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
            // The statement is owned by the caller, so only the result set is closed here.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Language obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            obj.setDescription(rs.getString(3));
            obj.setLegacyLanguageCode(rs.getString(4));
            // Anything other than "Y", including null or "y", reads as false.
            obj.setTranslateDescription("Y".equals(rs.getString(5)));
            obj.setUseForSystemUser("Y".equals(rs.getString(6)));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Language> selectList(String where, Object... values) throws ServerArchipelException {
        List<Language> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended as it is after the table name, so it must be empty or begin with
            // "where" or "order by"; values bind in order from index 1.
            stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, CODE, DESCRIPTION, LEGACYLANGUAGECODE, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER, SYSTEMUSER_ID, TIMESTAMP from LANGUAGES " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Language obj = new Language();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer.handle returns, the rows read up to the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Language> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that produce no where clause, select every language.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Language> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, CODE, DESCRIPTION, LEGACYLANGUAGECODE, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER, SYSTEMUSER_ID, TIMESTAMP from LANGUAGES where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Language obj = new Language();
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


    /** Languages by id, filled by getLanguageCode and emptied by refreshLanguageCache. */
    private static final Map<Long, Language> LANGUAGE_CACHE = new ConcurrentHashMap<>();

    public void refreshLanguageCache() {
        // Clearing the cache is the only way for getLanguageCode to see languages changed through
        // create or store.
        LANGUAGE_CACHE.clear();
    }

    /** The language with the given id (its code and description), from the cache when loaded before. */
    public Language getLanguageCode(long languageID) throws ServerArchipelException {
        // A cached Language object is returned as it is, so a caller that changes it changes what
        // later callers get.
        Language cached = LANGUAGE_CACHE.get(languageID);
        if (cached != null) {
            return cached;
        }
        List<Language> list = selectList("where LANGUAGE_ID = ?", languageID);
        // An unknown ID is not cached, so every later call for it queries again.
        if (list.isEmpty()) {
            return null;
        }
        LANGUAGE_CACHE.put(languageID, list.get(0));
        return list.get(0);
    }

    public Language getLanguageForCode(String code) throws ServerArchipelException {
        // The match ignores case; if several rows match, the query has no order by, so which one
        // comes first is not fixed by this code.
        List<Language> list = selectList("where upper(CODE) = upper(?)", code);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The language of the menu: the one with the given code, else the first language. */
    public Language getDefaultLanguageForMenu(String code) throws ServerArchipelException {
        Language language = getLanguageForCode(code);
        if (language == null) {
            // The fallback is the language with the lowest LANGUAGE_ID; with an empty table the
            // result is null.
            List<Language> all = selectList("order by LANGUAGE_ID");
            language = all.isEmpty() ? null : all.get(0);
        }
        return language;
    }

    public List<Language> getAllLanguagesForCode(String code1, String code2) throws ServerArchipelException {
        // This returns at most the rows matching either code, ordered by ID; passing the same code
        // twice gives just its rows.
        return selectList("where upper(CODE) in (upper(?), upper(?)) order by LANGUAGE_ID", code1, code2);
    }

    public Language getLanguageForCustomer(long customerID) throws ServerArchipelException {
        // A customer that does not exist, or one with a null LANGUAGE_ID, gives null. The subquery
        // must return at most one row.
        List<Language> list = selectList("where LANGUAGE_ID = (select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?)", customerID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The language of the plant of the business unit with the given code. */
    public Language getLanguageForBusinessUnitCode(String businessUnitCode) throws ServerArchipelException {
        // The business unit is matched on its exact CODE, and the language comes from the PLANT
        // that the unit belongs to.
        List<Language> list = selectList("where LANGUAGE_ID = (select p.LANGUAGE_ID from PLANT p, BUSINESSUNIT bu"
                + " where bu.PLANT_ID = p.PLANT_ID and bu.CODE = ?)", businessUnitCode);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String getDBColumnByPropertyName(String propertyName) {
        // Property names are matched ignoring case; any other name, null included, falls back to
        // "LANGUAGE_ID".
        if ("code".equalsIgnoreCase(propertyName)) {
            return "CODE";
        }
        if ("description".equalsIgnoreCase(propertyName)) {
            return "DESCRIPTION";
        }
        return "LANGUAGE_ID";
    }
}
