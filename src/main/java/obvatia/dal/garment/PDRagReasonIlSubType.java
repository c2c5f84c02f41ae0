/*
 * Stores one optional invoice line subtype per rag reason as a single RAGREASONILSUBTYPE row keyed
 * by the rag reason's ID, so the subtype object never gets an ID of its own. create, store and
 * loadInfo bind against the CREATE, STORE and LOAD strings set in the constructor. loadInfo
 * reports a missing row as subtype 0. createUpdateDelete is the one-call path that deletes,
 * updates or inserts the row on the current transaction's connection.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.RagReasonIlSubType;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The invoice line subtype of a rag reason (table RAGREASONILSUBTYPE). The ID of a
 * RagReasonIlSubType is the ID of its rag reason.
 */
@Repository
public class PDRagReasonIlSubType extends PersistenceDelegate<RagReasonIlSubType> {

	/**
	 * CREATE binds the rag reason ID first and the subtype second, while STORE binds them the
	 * other way round, so create and store set their parameters in opposite orders.
	 */
	public PDRagReasonIlSubType() {
		super();
		CREATE = "insert into RAGREASONILSUBTYPE (RAGREASON_ID, INVOICELINESUBTYPE_ID) values (?, ?)";
		STORE = "update RAGREASONILSUBTYPE set INVOICELINESUBTYPE_ID = ? where RAGREASON_ID = ?";
		LOAD = "select RAGREASON_ID, INVOICELINESUBTYPE_ID from RAGREASONILSUBTYPE where RAGREASON_ID = ?";
		REMOVE = "delete from RAGREASONILSUBTYPE where RAGREASON_ID = ?";
	}

	/** A rag reason without a row keeps invoice line subtype 0. */
	@Override
	public void loadInfo(final PreparedStatement stmt, final RagReasonIlSubType po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No row gives 0, so a missing row and a row holding subtype 0 load the same way.
			po.setInvoiceLineSubtypeID(rs.next() ? rs.getLong(2) : 0);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(final PreparedStatement stmt, final RagReasonIlSubType po, final long sysUserID) throws Exception {
		// No ID is generated here: po must already carry its rag reason's ID, and that same ID is
		// returned.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getInvoiceLineSubtypeID());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(final PreparedStatement stmt, final RagReasonIlSubType po, final long sysUserID) throws Exception {
		stmt.setLong(1, po.getInvoiceLineSubtypeID());
		stmt.setLong(2, po.getID());
		// An update that matched no row is raised as an SQLException, so store never inserts;
		// createUpdateDelete falls back to an insert instead.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<RagReasonIlSubType> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		final List<RagReasonIlSubType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Every row of the table is read, with no filtering applied.
			stmt = Transaction.getConnection().prepareStatement("select RAGREASON_ID, INVOICELINESUBTYPE_ID from RAGREASONILSUBTYPE");
			rs = stmt.executeQuery();
			while (rs.next()) {
				final RagReasonIlSubType st = new RagReasonIlSubType(rs.getLong(1));
				st.setInvoiceLineSubtypeID(rs.getLong(2));
				al.add(st);
			}
		} catch (final SQLException e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Keeps the rag reason's row in step with the subtype: removed when there is none (or its
	 * subtype id is not above 0), else updated, or inserted when missing.
	 */
	public void createUpdateDelete(final long ragReasonID, final RagReasonIlSubType subType) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A null subtype, or an ID of 0 or less, means the rag reason has none and its row is
			// deleted. Subtype 0 is what loadInfo gives for a missing row, so a loaded-but-absent
			// subtype deletes again, which changes nothing.
			if (subType == null || subType.getInvoiceLineSubtypeID() <= 0) {
				stmt = con.prepareStatement(REMOVE);
				stmt.setLong(1, ragReasonID);
				stmt.executeUpdate();
				// Returning here skips setID, so a removed subtype keeps whatever ID it had.
				return;
			}
			stmt = con.prepareStatement(STORE);
			stmt.setLong(1, subType.getInvoiceLineSubtypeID());
			stmt.setLong(2, ragReasonID);
			// The update is tried first and the insert runs only when it matched no row. For
			// example, rag reason 7 with no row updates 0 rows and then inserts (7, subtype).
			if (stmt.executeUpdate() == 0) {
				// The update statement is closed before the variable is reused, because the
				// finally block closes only the last statement.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(CREATE);
				stmt.setLong(1, ragReasonID);
				stmt.setLong(2, subType.getInvoiceLineSubtypeID());
				stmt.executeUpdate();
			}
			// Runs after either write path, so the subtype's ID equals the rag reason ID once it
			// is persisted.
			subType.setID(ragReasonID);
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
