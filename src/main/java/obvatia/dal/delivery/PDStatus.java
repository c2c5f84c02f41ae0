/*
 * Maps STATUS rows to status objects; each row holds a status type, a code and a factory
 * description under STATUS_ID. The inherited flow uses the constructor's LOAD, CREATE and STORE
 * statements through loadInfo, create and store, which handle the same three columns by position.
 * The other methods read statuses by type and code, by criteria, by the negation of criteria, or
 * all at once into a nested map.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link Status} objects. A status is identified by its status type
 * (such as "PN" for packing notes) and its code within that type.
 */
@Repository
public class PDStatus extends PersistenceDelegate<Status> {

	public PDStatus() {
		TABLENAME = "STATUS";
		TABLENAME_ID = "STATUS_ID";
		// LOAD reads no ID, so loadInfo keeps the one already on the object.
		LOAD = "select STATUSTYPE, CODE, FACTORYDESCRIPTION from STATUS where STATUS_ID = ?";
		CREATE = "insert into STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION) values (?, ?, ?, ?)";
		STORE = "update STATUS set STATUSTYPE = ?, CODE = ?, FACTORYDESCRIPTION = ? where STATUS_ID = ?";
		REMOVE = "delete from STATUS where STATUS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Status status, long sysUserID) throws Exception {
		// The new ID is bound first and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "STATUS");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setString(idx++, status.getStatusType());
		stmt.setString(idx++, status.getCode());
		stmt.setString(idx, status.getDescription());
		stmt.execute();
		return id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Status status) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, status.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("Status " + status.getID() + " not found");
			}
			status.setStatusType(rs.getString(1));
			status.setCode(rs.getString(2));
			status.setDescription(rs.getString(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void store(PreparedStatement stmt, Status status, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, status.getStatusType());
		stmt.setString(idx++, status.getCode());
		stmt.setString(idx++, status.getDescription());
		// The ID is bound last, matching the where clause of STORE.
		stmt.setLong(idx, status.getID());
		stmt.executeUpdate();
	}

	/**
	 * Sets the ID and the factory description of the status given by its status type and code.
	 */
	public void loadByUniqueIndex(Status status) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Type and code together select one status. When no row matches, NoDataFoundException
			// is thrown inside the try, so it reaches ExceptionHandlerServer like any database
			// error.
			stmt = con.prepareStatement("select STATUS_ID, FACTORYDESCRIPTION from STATUS where STATUSTYPE = ? and CODE = ?");
			stmt.setString(1, status.getStatusType());
			stmt.setString(2, status.getCode());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("Status " + status.getStatusType() + "/" + status.getCode() + " not found");
			}
			// Only the ID and the description change; type and code stay as given.
			status.setID(rs.getLong(1));
			status.setDescription(rs.getString(2));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<Status> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Status> result = new ArrayList<>();
		try {
			String sqlWhere = getSQLWhere(sc);
			stmt = con.prepareStatement("select STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION from STATUS"
					+ (sqlWhere != null ? " where " + sqlWhere : "") + " order by STATUSTYPE, CODE");
			// Variables are bound only when the criteria produced a where clause.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Status status = new Status(rs.getLong(1));
				status.setStatusType(rs.getString(2));
				status.setCode(rs.getString(3));
				status.setDescription(rs.getString(4));
				result.add(status);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the IDs of the statuses that do not match the criteria.
	 */
	public List<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<>();
		try {
			String sqlWhere = getSQLWhere(sc);
			stmt = con.prepareStatement("select STATUS_ID from STATUS"
					+ (sqlWhere != null ? " where not (" + sqlWhere + ")" : " where 1 = 0"));
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Both statusType and type name the STATUSTYPE column; unknown properties yield null.
		if ("statusType".equals(property) || "type".equals(property)) {
			return "STATUS.STATUSTYPE";
		}
		if ("code".equals(property)) {
			return "STATUS.CODE";
		}
		if ("ID".equals(property)) {
			return "STATUS.STATUS_ID";
		}
		return null;
	}

	/** All statuses: per status type, the status IDs by code. */
	public java.util.concurrent.ConcurrentMap<String, java.util.concurrent.ConcurrentMap<String, Long>> getInnitialCollection() throws ServerArchipelException {
		java.util.concurrent.ConcurrentMap<String, java.util.concurrent.ConcurrentMap<String, Long>> result = new java.util.concurrent.ConcurrentHashMap<>();
		// Rows missing a type or a code are skipped, which ConcurrentHashMap requires because it
		// rejects null keys.
		for (Object[] row : DbUtils.queryRows("select STATUSTYPE, CODE, STATUS_ID from STATUS where STATUSTYPE is not null and CODE is not null")) {
			// computeIfAbsent creates the inner map on the first code of a type. Rows (PN, 1, 10)
			// and (PN, 2, 11) give {PN={1=10, 2=11}}, and a repeated type and code keeps the last
			// ID read.
			result.computeIfAbsent((String) row[0], k -> new java.util.concurrent.ConcurrentHashMap<>()).put((String) row[1], DbUtils.asLong(row[2]));
		}
		return result;
	}
}
