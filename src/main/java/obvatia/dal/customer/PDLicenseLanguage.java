/*
 * Maps the licence's languages, rows of LICENSE_LANGUAGES, onto Language objects for create,
 * store, load and listing. Only CODE and the audit columns are written; the description is read
 * through a left join with LANGUAGES on the same code. An unfiltered listing comes from a static
 * volatile cache that is loaded on first use and replaced by refreshLicenseLanguageCache. Filtered
 * listings always query the table.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the languages of the licence (table LICENSE_LANGUAGES), read as Language
 * objects: the id is LICENSE_LANGUAGE_ID, the description is the one of the LANGUAGES row with the same code.
 */
@Repository
public class PDLicenseLanguage extends PersistenceDelegate<Language> {

    /**
     * The left join keeps a licence language whose code has no LANGUAGES row, and its description
     * is then null. If several LANGUAGES rows share a code, that licence language comes back once
     * per match.
     */
    private static final String SELECT = "select LL.LICENSE_LANGUAGE_ID, LL.CODE, L.DESCRIPTION, LL.SYSTEMUSER_ID, LL.TIMESTAMP"
            + " from LICENSE_LANGUAGES LL left join LANGUAGES L on L.CODE = LL.CODE";

    /** The licence languages, loaded once and reloaded by refreshLicenseLanguageCache. */
    private static volatile List<Language> licenseLanguageCache;

    public PDLicenseLanguage() {
        this.TABLENAME = "LICENSE_LANGUAGES";
        this.CREATE = "insert into LICENSE_LANGUAGES (LICENSE_LANGUAGE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        // LOAD reuses SELECT, so loadInfo reads the same five columns in the same order as select.
        this.LOAD = SELECT + " where LL.LICENSE_LANGUAGE_ID = ?";
        this.STORE = "update LICENSE_LANGUAGES set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LICENSE_LANGUAGE_ID = ?";
        this.REMOVE = "delete from LICENSE_LANGUAGES where LICENSE_LANGUAGE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
        // The ID is fetched before the insert and copied into obj only after execute returns; the
        // cache is not updated here.
        long id = getTableNextID(Transaction.getConnection(), "LICENSE_LANGUAGES");
        stmt.setLong(1, id);
        stmt.setString(2, obj.getCode());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
        // The description is not written, because it belongs to LANGUAGES; changing it on obj has
        // no effect on this table.
        stmt.setString(1, obj.getCode());
        stmt.setLong(2, sysUserID);
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(4, obj.getID());
        if (stmt.executeUpdate() == 0) {
            // Zero updated rows means the ID does not exist, reported as an SQLException with
            // vendor code 1403.
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Language obj) throws Exception {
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

    private void readRow(ResultSet rs, Language obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setCode(rs.getString(2));
        obj.setDescription(rs.getString(3));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    /** The licence languages; without criteria, from the cache. */
    public List<Language> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            // The field is read once into a local so that a concurrent refresh cannot swap the
            // list between the null check and the copy. Two threads that both find it empty may
            // both query, and the last assignment stays.
            List<Language> cached = licenseLanguageCache;
            if (cached == null) {
                cached = select(null, null);
                licenseLanguageCache = cached;
            }
            // A copy is returned so callers can change the list without changing the cache, though
            // the Language objects inside are shared.
            return new ArrayList<>(cached);
        }
        return select(sqlWhere, sc);
    }

    /** Reloads the cached licence languages from the table. */
    public void refreshLicenseLanguageCache() throws ServerArchipelException {
        // create and store do not call this, so unfiltered listings show changes only after it
        // runs.
        licenseLanguageCache = select(null, null);
    }

    private List<Language> select(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
        List<Language> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(SELECT
                    + (sqlWhere == null ? "" : " where " + sqlWhere) + " order by LL.LICENSE_LANGUAGE_ID");
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Language obj = new Language();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer.handle returns, the rows read so far are returned, and
            // getCollection may cache that partial list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
