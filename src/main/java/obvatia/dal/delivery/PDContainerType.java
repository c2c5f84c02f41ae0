/*
 * Reads and writes container types in CONTAINERTYPE together with their per-language descriptions,
 * which go through a description helper bound to CONTAINERTYPE_DESC at startup. create, loadInfo
 * and store bind parameters into ready-prepared statements in the order of the CREATE, LOAD and
 * STORE SQL set in the constructor, while getCollection, getAllContainerTypes and
 * existsActiveContainerType prepare their own SQL on the transaction's connection. Boolean
 * properties are stored as 'Y' or 'N' and read back as true only for exactly 'Y'; a missing
 * transport article is a NULL column. Both create and store stamp the row with the acting user ID
 * and the current time.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ContainerType;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ContainerType} objects.
 */
@Repository
public class PDContainerType extends PersistenceDelegate<ContainerType> {

	/**
	 * Used by every load and store path for description rows; it is pointed at the description
	 * table in postConstruct, after injection.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContainerType(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, DEFAULTTARAWEIGHT, MAXTHEORETICALWEIGHT, "
				+ "SYSTEMUSER_ID, TIMESTAMP, DISINFECTBEFOREDELIVERY , ACTIVE, TRANSPORTARTICLE_ID, EXCLUDEFROMTRUCKCAPACALC, SCHEDULEDRETAREDAYS, SCHEDULEDRETARECLEANINGS) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		LOAD = "select CONTAINERTYPE_ID, CODE, DEFAULTTARAWEIGHT,"
				+ " MAXTHEORETICALWEIGHT, SYSTEMUSER_ID, TIMESTAMP, DISINFECTBEFOREDELIVERY, ACTIVE, TRANSPORTARTICLE_ID, EXCLUDEFROMTRUCKCAPACALC, SCHEDULEDRETAREDAYS, SCHEDULEDRETARECLEANINGS from CONTAINERTYPE where CONTAINERTYPE_ID = ? ";

		STORE = "update CONTAINERTYPE set CODE = ?, DEFAULTTARAWEIGHT = ?, MAXTHEORETICALWEIGHT = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?,  DISINFECTBEFOREDELIVERY = ?, ACTIVE = ?, TRANSPORTARTICLE_ID = ?, EXCLUDEFROMTRUCKCAPACALC = ?,"
				+ " SCHEDULEDRETAREDAYS = ?, SCHEDULEDRETARECLEANINGS = ? where CONTAINERTYPE_ID = ?";

		REMOVE = "delete from CONTAINERTYPE where CONTAINERTYPE_ID = ?";

	}

	@PostConstruct
	public void postConstruct() {
		// Runs after constructor injection, so the helper already knows its table when a load or
		// store reaches it.
		pdDescriptionObject.initialize("CONTAINERTYPE_DESC");
	}

	@Override
	public void store(PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
		ContainerType ct = obj;

		// STORE has eleven set parameters followed by the key, so the ID is bound last, at
		// position 12.
		int index = 1;

		stmt.setString(index++, ct.getCode());

		stmt.setDouble(index++, ct.getDefaultTareWeight());
		stmt.setDouble(index++, ct.getMaxTheoreticalWeight());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, ct.isDisinfectBeforeDelivery() ? "Y" : "N");
		stmt.setString(index++, ct.isActive() ? "Y" : "N");

		// Without a transport article the column is set to SQL NULL, which loadInfo and
		// getCollection detect with wasNull.
		if (ct.getTransportArticle() != null) {
			stmt.setLong(index++, ct.getTransportArticle().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setString(index++, ct.isExcludeFromTruckCapaCalc() ? "Y" : "N");
		stmt.setInt(index++, ct.getScheduledReTareDays());
		stmt.setInt(index++, ct.getScheduledReTareCleanings());

		stmt.setLong(index, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero affected rows means no row had this ID; the SQLException with vendor code 1403
		// keeps the description write below from running.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// Descriptions are saved only after the main row update has succeeded.
		pdDescriptionObject.storeDescriptions(ct.getID(), sysUserID, ct.getAllDescriptions());
	}

	@Override
	public List<ContainerType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ContainerType> al = null;

		try {
			String sqlStatement = "select CONTAINERTYPE_ID, CODE, DEFAULTTARAWEIGHT, MAXTHEORETICALWEIGHT,\n"
					+ "SYSTEMUSER_ID, TIMESTAMP, DISINFECTBEFOREDELIVERY, ACTIVE, TRANSPORTARTICLE_ID, EXCLUDEFROMTRUCKCAPACALC, SCHEDULEDRETAREDAYS, SCHEDULEDRETARECLEANINGS\n"
					+ "from CONTAINERTYPE where 0 = 0\n";

			// The fixed 'where 0 = 0' lets a criteria clause be appended with ' and ' without
			// checking whether it is the first condition; when getSQLWhere returns null, no
			// variables are bound.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}

			sqlStatement = sqlStatement.concat(" order by CODE ");

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The driver's fetch size only sets the list's initial capacity.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				int idx = 1;

				long id = rs.getLong(idx++);
				String code = rs.getString(idx++);
				ContainerType ct = new ContainerType(id);
				ct.setCode(code);
				ct.setDefaultTareWeight(rs.getDouble(idx++));
				ct.setMaxTheoreticalWeight(rs.getDouble(idx++));
				ct.setSystemUserID(rs.getLong(idx++));
				ct.setTimestamp(rs.getTimestamp(idx++));
				ct.setDisinfectBeforeDelivery("Y".equals(rs.getString(idx++)));
				ct.setActive("Y".equals(rs.getString(idx++)));
				long transportArticleID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ct.setTransportArticle(new TransportArticle(transportArticleID));
					// Unlike loadInfo, the collection path also loads the transport article's own
					// data.
					genericLoadInfo(ct.getTransportArticle());
				}
				ct.setExcludeFromTruckCapaCalc("Y".equals(rs.getString(idx++)));

				// Descriptions come from a separate helper call for each row read.
				ct.setAllDescriptions(pdDescriptionObject.loadDescriptions(ct.getID()));
				ct.setScheduledReTareDays(rs.getInt(idx++));
				ct.setScheduledReTareCleanings(rs.getInt(idx));

				al.add(ct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerType obj) throws Exception {
		ResultSet rs = null;
		try {
			ContainerType ct = obj;

			int idx = 1;
			// Position 1 takes the key parameter and leaves idx at 2, so reading starts with CODE
			// in column 2, skips the CONTAINERTYPE_ID column and ends with
			// SCHEDULEDRETARECLEANINGS in column 12.
			stmt.setLong(idx++, ct.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			ct.setCode(rs.getString(idx++));
			ct.setDefaultTareWeight(rs.getDouble(idx++));
			ct.setMaxTheoreticalWeight(rs.getDouble(idx++));
			ct.setSystemUserID(rs.getLong(idx++));
			ct.setTimestamp(rs.getTimestamp(idx++));
			ct.setDisinfectBeforeDelivery("Y".equals(rs.getString(idx++)));
			ct.setActive("Y".equals(rs.getString(idx++)));

			long transportArticleID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				ct.setTransportArticle(new TransportArticle(transportArticleID));
			}

			ct.setExcludeFromTruckCapaCalc("Y".equals(rs.getString(idx++)));
			ct.setScheduledReTareDays(rs.getInt(idx++));
			ct.setScheduledReTareCleanings(rs.getInt(idx));

			// Multi-language stuff
			ct.setAllDescriptions(pdDescriptionObject.loadDescriptions(ct.getID()));
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public long create(PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
		ContainerType ct = obj;
		long id = 0;

		// Determine the next value for the primary key
		id = getTableNextID(Transaction.getConnection(), "CONTAINERTYPE");

		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);

		stmt.setString(idx++, ct.getCode());

		stmt.setDouble(idx++, ct.getDefaultTareWeight());
		stmt.setDouble(idx++, ct.getMaxTheoreticalWeight());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, ct.isDisinfectBeforeDelivery() ? "Y" : "N");
		stmt.setString(idx++, ct.isActive() ? "Y" : "N");

		if (ct.getTransportArticle() != null) {
			stmt.setLong(idx++, ct.getTransportArticle().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		stmt.setString(idx++, ct.isExcludeFromTruckCapaCalc() ? "Y" : "N");
		stmt.setInt(idx++, ct.getScheduledReTareDays());
		stmt.setInt(idx, ct.getScheduledReTareCleanings());

		stmt.execute();

		pdDescriptionObject.storeDescriptions(id, sysUserID, ct.getAllDescriptions());

		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only code, disinfectBeforeDelivery and active map to table-qualified columns; any other
		// property yields null, and a null property throws NullPointerException from equals.
		if (property.equals("code")) {
			return "CONTAINERTYPE.CODE";
		}
		if (property.equals("disinfectBeforeDelivery")) {
			return "CONTAINERTYPE.DISINFECTBEFOREDELIVERY";
		}
		if (property.equals("active")) {
			return "CONTAINERTYPE.ACTIVE";
		}
		return null;
	}

	/**
	 * Loads the container types with their description in the session language.
	 *
	 * @param onlyActive whether only active container types are returned
	 * @throws ServerArchipelException
	 */
	public List<ContainerType> getAllContainerTypes(boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The outer join keeps container types that have no description in the session language
		// and gives them a null description; only the ID, code, description and default tare
		// weight are filled in.
		String sqlStatement = "select CT.CONTAINERTYPE_ID, CT.CODE, CTD.DESCRIPTION, CT.DEFAULTTARAWEIGHT\n"
				+ "  from CONTAINERTYPE CT\n"
				+ "  left outer join CONTAINERTYPE_DESC CTD\n"
				+ "    on CTD.CONTAINERTYPE_ID = CT.CONTAINERTYPE_ID\n"
				+ "   and CTD.LANGUAGE_ID = ?\n"
				+ (onlyActive ? " where CT.ACTIVE = 'Y'" : "");

		List<ContainerType> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContainerType containerType = new ContainerType(rs.getLong(index++));
				containerType.setCode(rs.getString(index++));
				containerType.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				containerType.setDefaultTareWeight(rs.getDouble(index));

				result.add(containerType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean existsActiveContainerType() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// rownum = 1 limits the query to at most one row, so the check stops at the first active
		// type.
		String sqlStatement = "select 1\n"
                + "  from CONTAINERTYPE CT\n"
                + " where CT.ACTIVE = 'Y'\n"
                + "   and rownum = 1\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			// If there is at least one row, we have an active container type!
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an exception.
		return false;
	}
}
