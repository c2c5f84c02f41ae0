/*
 * Reads the transaction type IDs of special scans, either all those flagged SPECIALSCAN or those
 * configured for one workstation, and wraps each in a SpecialScan in the query's order.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.SpecialScan;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The special scan transactions (transaction types flagged SPECIALSCAN) and those a workstation offers (WORKSTATIONSPECIALSCANS). */
@Repository
public class PDWorkstationSpecialScans implements IPersistenceDelegateBasic {

	/** All transaction types that can be a special scan. */
	public List<SpecialScan> getAllAvailableTransaction() throws ServerArchipelException {
		return specialScans(DbUtils.queryLongs("select TRANSACTIONTYPE_ID from TRANSACTIONTYPE where SPECIALSCAN = 'Y' order by TRANSACTIONTYPE_ID"));
	}

	/** The special scan transactions of the workstation. */
	public List<SpecialScan> getAllTransactionsForWorkstation(long workstationID) throws ServerArchipelException {
		// A workstation's list follows its SEQUENCE column, with the type ID breaking ties; an
		// unknown workstation gives an empty list.
		return specialScans(DbUtils.queryLongs("select TRANSACTIONTYPE_ID from WORKSTATIONSPECIALSCANS where WORKSTATION_ID = ? order by SEQUENCE, TRANSACTIONTYPE_ID", workstationID));
	}

	/**
	 * Each ID becomes a SpecialScan built from the ID alone; no other transaction type data is
	 * loaded here.
	 */
	private static List<SpecialScan> specialScans(List<Long> transactionTypeIDs) {
		List<SpecialScan> result = new ArrayList<>();
		for (Long id : transactionTypeIDs) {
			result.add(new SpecialScan(id));
		}
		return result;
	}
}
