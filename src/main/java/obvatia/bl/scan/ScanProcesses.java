/*
 * Scanning a unique bundle onto a packing note line happens here, and the line is created first
 * when it has no database id yet. The bean is prototype-scoped, so each caller gets its own
 * instance. initialize stores a plant process that getPlantProcess hands back, while the scan
 * method reads the user from the server session. The bundle and line rows are written first, and
 * the in-memory objects are then brought in line with them, so the returned line already carries
 * the new counts.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Scans that other jobs run as part of their own processing, initialised per use. */
@Service
@Scope("prototype")
public class ScanProcesses {

	/**
	 * Only initialize sets this field and only getPlantProcess reads it.
	 */
	private PlantProcess plantProcess;

	/** Starts the scans for the plant process that runs them (null for a user's session). */
	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	/**
	 * Scans the unique bundle onto the line of the packing note (a new line is created, as added by hand): the bundle is linked to the
	 * note's number and distribution point, and the line counts one more scanned bundle of the bundle's quantity.
	 */
	public PackingNoteLine processScanUniqueBundleOnDeliveryNote(UniqueBundle uniqueBundle, PackingNoteLine packingNoteLine, PackingNote packingNote)
			throws ServerArchipelException, ScanException {
		// A positive note number means the bundle is already on a note, so scanning it a second
		// time fails here before anything is written. Zero or below counts as unlinked.
		if (uniqueBundle.getDeliveryNoteNumber() > 0) {
			throw new ScanException("Bundle " + uniqueBundle.getPrimaryID() + " is already linked to delivery note " + uniqueBundle.getDeliveryNoteNumber());
		}
		packingNoteLine.setPackingNote(packingNote);
		// A line with an id of zero or below is not stored yet. It takes the bundle's product,
		// size and finishing method only when it has no product. Its id comes from create, and the
		// PACKINGNOTELINE update below needs that id.
		if (packingNoteLine.getID() <= 0) {
			if (packingNoteLine.getProduct() == null) {
				packingNoteLine.setProduct(uniqueBundle.getProduct());
				packingNoteLine.setSizeDefinition(uniqueBundle.getSizeDefinition());
				packingNoteLine.setFinishingMethod(uniqueBundle.getFinishingMethod());
			}
			packingNoteLine.setOrigin(2);
			packingNoteLine.setID(Main.getBean(PDPackingNoteLine.class).create(packingNoteLine));
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Both updates record this user id and share one timestamp.
		long sysUserID = obvatia.bl.session.ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		DbUtils.update("update UNIQUEBUNDLE set DELIVERYNOTENUMBER = ?, DISTRIBUTIONPOINT_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID = ?",
				packingNote.getNoteNumber(), packingNote.getDistributionPoint() == null ? null : packingNote.getDistributionPoint().getID(), sysUserID, now,
				uniqueBundle.getID());
		// nvl lets a fresh line start from 0. For example, counts of 2 bundles and 40 pieces, plus
		// a bundle of 25, become 3 and 65.
		DbUtils.update("update PACKINGNOTELINE set SCANNEDBUNDLES = nvl(SCANNEDBUNDLES, 0) + 1, SCANNEDQTY = nvl(SCANNEDQTY, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where PACKINGNOTELINE_ID = ?", uniqueBundle.getQuantity(), sysUserID, now, packingNoteLine.getID());
		// These setters mirror the two updates in memory instead of reloading, so the caller's
		// objects match the rows.
		uniqueBundle.setDeliveryNoteNumber(packingNote.getNoteNumber());
		uniqueBundle.setDistributionPoint(packingNote.getDistributionPoint());
		packingNoteLine.setScannedBundles(packingNoteLine.getScannedBundles() + 1);
		packingNoteLine.setScannedQty(packingNoteLine.getScannedQty() + uniqueBundle.getQuantity());
		return packingNoteLine;
	}
}
