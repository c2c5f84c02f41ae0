/*
 * A Spring service whose public entry points funnel into replaceIDCode. changeIDCode optionally
 * generates a code through ScanService, rejects one already used anywhere as a primary or
 * secondary ID, then performs the replacement. The database row and the in-memory UniqueItem are
 * updated together, and scans are written only for items that have both a product and a size
 * definition.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.UserSession;
import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

/**
 * Replaces the primary or secondary ID code of a garment (generated when asked, package type 1).
 * The change is scanned twice: transaction type 90 with the old code, 91 with the new one.
 */
@Service
public class ChangeIDCodeProcess {

	@Autowired
	private ScanService scanService;
	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private PDScan pdScan;

	/**
	 * When isGenerate is true, the newIDCode passed in is ignored. The uniqueness check runs on
	 * whichever code results and throws UniqueConstrainedException before anything is written.
	 */
	public String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {
		if (isGenerate) {
			newIDCode = scanService.generateIdCode(1);
		}
		if (pdUniqueItem.existsOverallPrimaryOrSecondary(newIDCode)) {
			throw new UniqueConstrainedException(newIDCode);
		}
		return replaceIDCode(uniqueItem, newIDCode, isPrimary);
	}

	/** Gives the item that shares its primary ID code with another one a new (or generated) primary ID code. */
	public String changeIDCodeForDuplicate(UniqueItem currentUniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
		return changeIDCode(currentUniqueItem, newIDCode, true, isGenerate);
	}

	private String replaceIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary) throws ServerArchipelException {
		UserSession userSession = ServerSessionMgr.getCurrentSession().toUserSession();
		// Items without a product or a size definition still get the code change, but no scans.
		boolean scanned = uniqueItem.getProduct() != null && uniqueItem.getSizeDefinition() != null;
		if (scanned) {
			// Made before the update, so this scan still carries the old code.
			pdScan.create(uniqueItem.makeScan(userSession, 90L));
		}
		if (isPrimary) {
			DbUtils.update("update UNIQUEITEM set PRIMARYID = ? where UNIQUEITEM_ID = ?", newIDCode, uniqueItem.getID());
			uniqueItem.setPrimaryID(newIDCode);
		} else {
			// Secondary codes are replaced, not added: every secondary row for the item is deleted
			// first, then addSecondaryID records the new code together with the item's primary ID.
			DbUtils.update("delete from SECONDARYUNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItem.getID());
			pdUniqueItem.addSecondaryID(uniqueItem.getID(), newIDCode, uniqueItem.getPrimaryID());
			uniqueItem.setSecondaryID(newIDCode);
		}
		if (scanned) {
			Scan newScan = uniqueItem.makeScan(userSession, 91L);
			// one second later, so that it sorts after the scan with the old code
			newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
			pdScan.create(newScan);
		}
		return newIDCode;
	}
}
