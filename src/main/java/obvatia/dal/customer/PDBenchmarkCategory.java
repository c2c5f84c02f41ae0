/*
 * Persists BenchmarkCategory rows in the BENCHMARKCATEGORY table through JDBC. The constructor
 * fills the inherited CREATE, LOAD, STORE and REMOVE templates. The create, loadInfo and store
 * callbacks bind values by column position into statements prepared from those templates.
 * getCollection builds its own query from selection criteria, and the static mapping turns the
 * property names code and description into qualified column names.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.BenchmarkCategory;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDBenchmarkCategory extends PersistenceDelegate<BenchmarkCategory> {

	public PDBenchmarkCategory() {

		// create binds the placeholders from getParams(5) in the order listed here: ID, code,
		// description, user, timestamp.
		CREATE = "INSERT INTO BENCHMARKCATEGORY (BENCHMARKCATEGORY_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(5) + ")";

		LOAD = "SELECT BENCHMARKCATEGORY_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP FROM BENCHMARKCATEGORY WHERE BENCHMARKCATEGORY_ID = ? ";

		STORE = "UPDATE BENCHMARKCATEGORY SET  CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE BENCHMARKCATEGORY_ID = ? ";

		REMOVE = "DELETE FROM BENCHMARKCATEGORY WHERE BENCHMARKCATEGORY_ID = ? ";

	}

	@Override
	public void store(PreparedStatement stmt, BenchmarkCategory obj, long sysUserID) throws Exception {

		BenchmarkCategory benchmark = obj;
		int index = 1;

		// Bindings follow STORE's order: the four SET columns first, then the ID for the WHERE
		// clause at index 5.
		stmt.setString(index++, benchmark.getCode());
		stmt.setString(index++, benchmark.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setLong(index++, obj.getID());

		int rows = stmt.executeUpdate();

		// Zero updated rows means no row has this ID, which is raised as an SQLException with
		// vendor code 1403, the same as in loadInfo.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<BenchmarkCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BenchmarkCategory> al = null;

		try {

			String sqlStatement = "SELECT BENCHMARKCATEGORY_ID, CODE, DESCRIPTION ,SYSTEMUSER_ID, TIMESTAMP "
					+ "  FROM BENCHMARKCATEGORY ";

			// A null WHERE fragment means no criteria, so the whole table is read and nothing is
			// bound.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list grows as rows are read.
			al = new ArrayList<BenchmarkCategory>(rs.getFetchSize());

			while (rs.next()) {
				BenchmarkCategory benchmark = new BenchmarkCategory(rs.getLong(1));
				benchmark.setCode(rs.getString(2));
				benchmark.setDescription(rs.getString(3));
				benchmark.setSystemUserID(rs.getLong(4));
				benchmark.setTimestamp(rs.getTimestamp(5));
				al.add(benchmark);
			}

		} catch (Exception e) {
			// If the handler returns instead of throwing, al is returned as is, which is null when
			// the failure came before the query ran.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BenchmarkCategory obj) throws Exception {
		ResultSet rs = null;

		try {
			BenchmarkCategory benchmark = obj;

			// stmt is prepared from LOAD, whose only parameter is the ID; column 1 echoes that ID,
			// so reading starts at column 2.
			stmt.setLong(1, benchmark.getID());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			benchmark.setCode(rs.getString(2));
			benchmark.setDescription(rs.getString(3));
			benchmark.setSystemUserID(rs.getLong(4));
			benchmark.setTimestamp(rs.getTimestamp(5));

		} finally {
			DbUtils.close(rs);
		}

	}

	@Override
	public long create(PreparedStatement stmt, BenchmarkCategory obj, long sysUserID) throws Exception {
		BenchmarkCategory benchmark = obj;
		long id = 0;
		// The next ID is taken on the transaction's connection and set on obj before the insert,
		// so the caller's object carries its key as well as the return value.
		id = super.getTableNextID(Transaction.getConnection(), "BENCHMARKCATEGORY");
		stmt.setLong(1, id);
		obj.setID(id);
		stmt.setString(2, benchmark.getCode());
		stmt.setString(3, benchmark.getDescription());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return id;
	}

	public static String getDBColumnByPropertyName(String propertyName) {
		if ("code".equals(propertyName))
			return "BENCHMARKCATEGORY.CODE";

		if ("description".equals(propertyName))
			return "BENCHMARKCATEGORY.DESCRIPTION";
		// Only code and description map to columns; any other name, including null, throws
		// IllegalArgumentException.
		throw new IllegalArgumentException("Wrong property : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {
		return getDBColumnByPropertyName(propertyName);
	}

}
