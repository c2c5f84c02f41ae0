/*
 * Two independent database operations on a stock room: adding label rows for dialog codes the room
 * lacks, and taking a row-locked generation lock for a workstation.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Work on a stock room: its label lines, and the lock that one workstation at a time holds to generate purchase requisitions. */
@Service
public class StockRoomProcessor {

	/** Adds a label line (no layout, not printed automatically) for each dialog that the stock room has none of, for new or used items. */
	public void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException {
		// Dialog codes come from STOCKLABELS rows of any stock room, minus those this room already
		// has for the same new/used flag; distinct gives one insert per code, and an immediate
		// second call inserts nothing.
		for (Object[] row : DbUtils.queryRows("select distinct DIALOGCODE from STOCKLABELS where DIALOGCODE not in (select DIALOGCODE from STOCKLABELS "
				+ "where STOCKROOM_ID = ? and NEWITEMS = ?)", stockRoomID, isNew ? "Y" : "N")) {
			// Each insert draws its ID from the sequence; columns not listed are left to the
			// table.
			DbUtils.update("insert into STOCKLABELS (STOCKLABELS_ID, STOCKROOM_ID, NEWITEMS, DIALOGCODE, AUTOPRINT) values (?, ?, ?, ?, 'N')",
					DbUtils.queryLong(-1, "select SEQ_STOCKLABELS.nextval from DUAL"), stockRoomID, isNew ? "Y" : "N", row[0]);
		}
	}

	/**
	 * Takes the stock room's purchase requisition lock for the workstation. The workstation that
	 * holds the lock already when it is another one (the caller then must not generate), else the
	 * workstation itself (StockRoomMgr compares the answer's ID with its own).
	 */
	public Workstation getPRGenLockingWorkstation(long stockRoomID, long workstationID) throws ServerArchipelException {
		// The row lock from for update lasts until the transaction ends, so two workstations
		// cannot both see the lock free; -1 means the room is not locked.
		long holder = DbUtils.queryLong(-1, "select case when PRGENERATIONLOCKED = 'Y' then PRGENWORKSTATION_ID else -1 end from STOCKROOM where STOCKROOM_ID = ? for update", stockRoomID);
		// The holder taking the lock again is no conflict and falls through to write the same
		// values.
		if (holder > 0 && holder != workstationID) {
			return new Workstation(holder);
		}
		DbUtils.update("update STOCKROOM set PRGENERATIONLOCKED = 'Y', PRGENWORKSTATION_ID = ? where STOCKROOM_ID = ?", workstationID, stockRoomID);
		return new Workstation(workstationID);
	}
}
