/*
 * Maps SurveyScore objects to rows of the SURVEYSCORE table and adds two customer queries: the
 * scores of one survey type on one date, and the names of the random contact persons. create and
 * store bind values in the column order of CREATE and STORE, while readRow decodes by the
 * different column order of LOAD, which selectList and getCollection repeat. References to contact
 * person, customer and survey type question are stored as IDs and read back as new objects built
 * from those IDs. All statements use the connection from Transaction.getConnection.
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
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of SurveyScore (table SURVEYSCORE). */
@Repository
public class PDSurveyScore extends PersistenceDelegate<SurveyScore> {

    public PDSurveyScore() {
        this.TABLENAME = "SURVEYSCORE";
        // Here CONTACTPERSON_ID follows the key, so create binds the contact person second.
        this.CREATE = "insert into SURVEYSCORE (SURVEYSCORE_ID, CONTACTPERSON_ID, CUSTOMER_ID, RANDOMSURVEYCONTACTPERSON, REMARK, SCORE, SURVEYDATE, SURVEYTYPEQUESTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
        // LOAD lists CONTACTPERSON_ID last, so readRow takes it from position 10, not 2; keep
        // these positions in step with this list.
        this.LOAD = "select SURVEYSCORE_ID, CUSTOMER_ID, RANDOMSURVEYCONTACTPERSON, REMARK, SCORE, SURVEYDATE, SURVEYTYPEQUESTION_ID, SYSTEMUSER_ID, TIMESTAMP, CONTACTPERSON_ID from SURVEYSCORE where SURVEYSCORE_ID = ?";
        this.STORE = "update SURVEYSCORE set CONTACTPERSON_ID = ?, CUSTOMER_ID = ?, RANDOMSURVEYCONTACTPERSON = ?, REMARK = ?, SCORE = ?, SURVEYDATE = ?, SURVEYTYPEQUESTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SURVEYSCORE_ID = ?";
        this.REMOVE = "delete from SURVEYSCORE where SURVEYSCORE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, SurveyScore obj, long sysUserID) throws Exception {
        // The new key is taken from getTableNextID and put into the object only after the insert
        // succeeded.
        long id = getTableNextID(Transaction.getConnection(), "SURVEYSCORE");
        int index = 1;
        stmt.setLong(index++, id);
        // Each reference goes through setRef, so a missing contact person, customer or question is
        // stored as a NUMERIC NULL.
        setRef(stmt, index++, obj.getContactPerson());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getRandomSurveyContactPerson());
        stmt.setString(index++, obj.getRemark());
        stmt.setInt(index++, obj.getScore());
        // The java.util.Date is bound as a java.sql.Date built from its milliseconds; a null date
        // stays null.
        stmt.setDate(index++, obj.getSurveyDate() == null ? null : new java.sql.Date(obj.getSurveyDate().getTime()));
        setRef(stmt, index++, obj.getSurveyTypeQuestion());
        stmt.setLong(index++, sysUserID);
        // The stored TIMESTAMP is the server's clock at bind time; the last placeholder needs no
        // index increment.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SurveyScore obj, long sysUserID) throws Exception {
        int index = 1;
        setRef(stmt, index++, obj.getContactPerson());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getRandomSurveyContactPerson());
        stmt.setString(index++, obj.getRemark());
        stmt.setInt(index++, obj.getScore());
        stmt.setDate(index++, obj.getSurveyDate() == null ? null : new java.sql.Date(obj.getSurveyDate().getTime()));
        setRef(stmt, index++, obj.getSurveyTypeQuestion());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID fills the where placeholder, tenth after the nine set values.
        stmt.setLong(index, obj.getID());
        // A missing row is reported as an SQLException with vendor code 1403 rather than ignored.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SurveyScore obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement must carry LOAD's column list, because readRow reads by its positions;
            // only the result set is closed afterwards.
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
    protected void readRow(ResultSet rs, SurveyScore obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong gives 0 on NULL, so wasNull decides whether a Customer is set; on NULL the
            // current customer is left untouched.
            long customerID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setRandomSurveyContactPerson(rs.getString(3));
            obj.setRemark(rs.getString(4));
            // getInt turns a NULL score into 0.
            obj.setScore(rs.getInt(5));
            obj.setSurveyDate(rs.getDate(6));
            long surveyTypeQuestionID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setSurveyTypeQuestion(new SurveyTypeQuestion(surveyTypeQuestionID));
            }
            obj.setSystemUserID(rs.getLong(8));
            obj.setTimestamp(rs.getTimestamp(9));
            // The contact person is read from the last LOAD column, after the audit columns.
            long contactPersonID = rs.getLong(10);
            if (!rs.wasNull()) {
                obj.setContactPerson(new ContactPerson(contactPersonID));
            }
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<SurveyScore> selectList(String where, Object... values) throws ServerArchipelException {
        List<SurveyScore> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // An empty where selects the whole table; values fill placeholders from index 1 in the
            // order given.
            stmt = Transaction.getConnection().prepareStatement("select SURVEYSCORE_ID, CUSTOMER_ID, RANDOMSURVEYCONTACTPERSON, REMARK, SCORE, SURVEYDATE, SURVEYTYPEQUESTION_ID, SYSTEMUSER_ID, TIMESTAMP, CONTACTPERSON_ID from SURVEYSCORE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                SurveyScore obj = new SurveyScore();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<SurveyScore> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object, or a null where text from getSQLWhere, reads every row through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<SurveyScore> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select SURVEYSCORE_ID, CUSTOMER_ID, RANDOMSURVEYCONTACTPERSON, REMARK, SCORE, SURVEYDATE, SURVEYTYPEQUESTION_ID, SYSTEMUSER_ID, TIMESTAMP, CONTACTPERSON_ID from SURVEYSCORE where " + sqlWhere);
            // doBindVariables fills the placeholders of the criteria's where text.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SurveyScore obj = new SurveyScore();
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

    /**
     * A null reference is bound as a NUMERIC NULL, any other as its ID.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /**
     * The customer's scores of the survey type on the date: those of the contact person, or (hasSurveyContactPers) of the named random
     * contact person.
     */
    public List<SurveyScore> getAllSurveyScores(java.util.Date date, long customerID, long surveyTypeID, long contactPersonID, boolean hasSurveyContactPers,
            String surveyContactPers) throws ServerArchipelException {
        // Only one contact condition is put into the text, so there are always four placeholders:
        // customer, date, survey type, then the random contact person's name or the contact person
        // ID. With hasSurveyContactPers true, CONTACTPERSON_ID is not checked and contactPersonID
        // is ignored; with false, surveyContactPers is ignored. The survey type is matched through
        // its questions in SURVEYTYPEQUESTION, and results are ordered by question ID.
        return selectList("where CUSTOMER_ID = ? and SURVEYDATE = ? and SURVEYTYPEQUESTION_ID in (select SURVEYTYPEQUESTION_ID from SURVEYTYPEQUESTION"
                + " where SURVEYTYPE_ID = ?) and " + (hasSurveyContactPers ? "RANDOMSURVEYCONTACTPERSON = ?" : "CONTACTPERSON_ID = ?")
                + " order by SURVEYTYPEQUESTION_ID", customerID, date == null ? null : new java.sql.Date(date.getTime()), surveyTypeID,
                hasSurveyContactPers ? surveyContactPers : (Object) contactPersonID);
    }

    /** The random contact persons that answered the customer's surveys. */
    public List<String> getRandomSurveyContactPerson(long customerID) throws ServerArchipelException {
        List<String> names = new ArrayList<>();
        // customerID is the only bind value; distinct and the not-null test give each name once,
        // sorted by the single column.
        for (Object[] row : DbUtils.queryRows("select distinct RANDOMSURVEYCONTACTPERSON from SURVEYSCORE where CUSTOMER_ID = ?"
                + " and RANDOMSURVEYCONTACTPERSON is not null order by 1", customerID)) {
            // Each row has one column, the name, hence row[0] and the String cast.
            names.add((String) row[0]);
        }
        return names;
    }
}
