/*
 * Links sterilization runs to cleanroom batches in table STERILIZATIONRUNPERCRB. Each row pairs
 * the link object's own ID, which is used as the run ID, with its batch's ID. Links are only
 * inserted and listed: create writes a row stamped with the user and the current time, and
 * getCollection rebuilds links from the criteria. Loading or storing a single link throws.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRunPerCRB;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The sterilization runs of the cleanroom batches (table STERILIZATIONRUNPERCRB): a link has the ID of its run and
 * the batch. The criteria name the columns (STERILIZATIONRUN_ID, CLEANROOMBATCH_ID).
 */
@Repository
public class PDSterilizationRunPerCRB extends PersistenceDelegate<SterilizationRunPerCRB> {

	/**
	 * Only CREATE is set, because loadInfo and store throw and never use a prepared LOAD or STORE
	 * statement.
	 */
	public PDSterilizationRunPerCRB() {
		CREATE = "insert into STERILIZATIONRUNPERCRB (STERILIZATIONRUN_ID, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
	}

	@Override
	public long create(PreparedStatement stmt, SterilizationRunPerCRB po, long sysUserID) throws Exception {
		// The link's ID is the run's ID, so it goes into the first column and create returns it
		// unchanged instead of generating a new one.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getCleanroomBatch().getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public List<SterilizationRunPerCRB> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<SterilizationRunPerCRB> links = new ArrayList<>();
		// Criteria values are bound in the order of the criteria's conditions, which has to match
		// the order of the placeholders in the where clause; a null sc binds nothing.
		for (Object[] row : DbUtils.queryRows("select STERILIZATIONRUN_ID, CLEANROOMBATCH_ID from STERILIZATIONRUNPERCRB" + (where == null ? "" : " where " + where)
				+ " order by STERILIZATIONRUN_ID, CLEANROOMBATCH_ID", sc == null ? new Object[0] : sc.getConditions().stream().map(c -> c.getValue()).toArray())) {
			// Both IDs are read through Number, so whatever numeric type the driver returns
			// converts to long.
			SterilizationRunPerCRB link = new SterilizationRunPerCRB(((Number) row[0]).longValue());
			link.setCleanroomBatch(new CleanroomBatch(((Number) row[1]).longValue()));
			links.add(link);
		}
		return links;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SterilizationRunPerCRB po) {
		throw new UnsupportedOperationException("a link is read by getCollection");
	}

	@Override
	public void store(PreparedStatement stmt, SterilizationRunPerCRB po, long sysUserID) {
		throw new UnsupportedOperationException("a link is created, not stored");
	}
}
