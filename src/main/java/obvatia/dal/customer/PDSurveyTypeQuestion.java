/*
 * Maps SurveyTypeQuestion objects to rows of the SURVEYTYPEQUESTION table and adds a lookup of one
 * question by survey type and number. The constructor sets the SQL texts; create and store bind in
 * their column order, and readRow decodes by the LOAD column positions that selectList and
 * getCollection repeat. All statements use the connection from Transaction.getConnection.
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
import obvatia.bl.customer.SurveyType;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of SurveyTypeQuestion (table SURVEYTYPEQUESTION). */
@Repository
public class PDSurveyTypeQuestion extends PersistenceDelegate<SurveyTypeQuestion> {

    public PDSurveyTypeQuestion() {
        this.TABLENAME = "SURVEYTYPEQUESTION";
        // getParams(5) gives the values list for the five columns that create binds in this order.
        this.CREATE = "insert into SURVEYTYPEQUESTION (SURVEYTYPEQUESTION_ID, SURVEYTYPE_ID, QUESTIONNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select SURVEYTYPEQUESTION_ID, SURVEYTYPE_ID, QUESTIONNUMBER, SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPEQUESTION where SURVEYTYPEQUESTION_ID = ?";
        this.STORE = "update SURVEYTYPEQUESTION set SURVEYTYPE_ID = ?, QUESTIONNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SURVEYTYPEQUESTION_ID = ?";
        this.REMOVE = "delete from SURVEYTYPEQUESTION where SURVEYTYPEQUESTION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, SurveyTypeQuestion obj, long sysUserID) throws Exception {
        // The key from getTableNextID reaches the object only after the insert ran.
        long id = getTableNextID(Transaction.getConnection(), "SURVEYTYPEQUESTION");
        int index = 1;
        stmt.setLong(index++, id);
        // Unlike the other references in this package, the survey type is bound through
        // DbUtils.idOf and setObject.
        stmt.setObject(index++, DbUtils.idOf(obj.getSurveyType()));
        stmt.setInt(index++, obj.getQuestionNumber());
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is the server's clock at bind time; as the last placeholder it needs no index
        // increment.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SurveyTypeQuestion obj, long sysUserID) throws Exception {
        int index = 1;
        stmt.setObject(index++, DbUtils.idOf(obj.getSurveyType()));
        stmt.setInt(index++, obj.getQuestionNumber());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID fills the where placeholder after the four set values.
        stmt.setLong(index, obj.getID());
        // A missing row surfaces as an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SurveyTypeQuestion obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // readRow reads by LOAD positions, so the statement must carry that column list; the
            // statement is left open, only the result set is closed.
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
    protected void readRow(ResultSet rs, SurveyTypeQuestion obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long surveyTypeID = rs.getLong(2);
            // Unlike the other delegates, a NULL SURVEYTYPE_ID clears the survey type to null
            // instead of leaving the old value.
            obj.setSurveyType(rs.wasNull() ? null : new SurveyType(surveyTypeID));
            // getInt reads a NULL QUESTIONNUMBER as 0.
            obj.setQuestionNumber(rs.getInt(3));
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<SurveyTypeQuestion> selectList(String where, Object... values) throws ServerArchipelException {
        List<SurveyTypeQuestion> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // An empty where reads every row; values fill placeholders from index 1.
            stmt = Transaction.getConnection().prepareStatement("select SURVEYTYPEQUESTION_ID, SURVEYTYPE_ID, QUESTIONNUMBER, SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPEQUESTION " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                SurveyTypeQuestion obj = new SurveyTypeQuestion();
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

    public List<SurveyTypeQuestion> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object, or a null where text from getSQLWhere, reads every row through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<SurveyTypeQuestion> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select SURVEYTYPEQUESTION_ID, SURVEYTYPE_ID, QUESTIONNUMBER, SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPEQUESTION where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SurveyTypeQuestion obj = new SurveyTypeQuestion();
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

    /** The question with the number (unnumbered questions count as 1) of the survey type that stock takes score, or null. */
    public SurveyTypeQuestion getSurveyTypeQuestionForStockTake(long surveyTypeID, int questionNumber) throws ServerArchipelException {
        // nvl counts a NULL QUESTIONNUMBER as 1: with questions numbered NULL and 2,
        // questionNumber 1 finds the NULL one and 2 finds the other. Ordering by ID makes the
        // lowest ID win when several match.
        List<SurveyTypeQuestion> list = selectList("where SURVEYTYPE_ID = ? and nvl(QUESTIONNUMBER, 1) = ? order by SURVEYTYPEQUESTION_ID", surveyTypeID, questionNumber);
        // No match gives null rather than an exception.
        return list.isEmpty() ? null : list.get(0);
    }
}
