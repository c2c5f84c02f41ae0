/*
 * Scans are matched by distribution point, by optional business unit, route control and plant
 * department filters, and optionally by a list of scan IDs. The shared OPEN_SCANS text and the
 * selectedScans and withSelectedScans helpers keep placeholders and parameters in step.
 * addScansToDeliveryNote counts first and links second. process finds one open note per
 * distribution point and calls it.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Puts the delivery scans that are on no packing note yet onto a packing note: per product, size and finishing method the
 * number of scans is added to the delivered amount of the note's line (a line is added when the note has none), and the
 * scans are linked to the note.
 */
@Service
public class DeliveryScansToPNProcessor extends GenericService {

	/**
	 * Starts with " from" so that a select list can go in front of it. Its seven placeholders take
	 * the distribution point, then the business unit, route control and plant department twice
	 * each. A value of 0 or below turns that filter off.
	 */
	private static final String OPEN_SCANS = " from DELIVERYSCAN DS where DS.PACKINGNOTE_ID is null and DS.DISTRIBUTIONPOINT_LINK_ID = ?"
			+ " and (? <= 0 or DS.BUSINESSUNIT_ID = ?) and (? <= 0 or DS.ROUTECONTROL_ID = ?) and (? <= 0 or DS.PLANTDEPARTMENT_ID = ?)";

	/**
	 * Supplies new line IDs and loads a note's lines.
	 */
	private PDPackingNoteLine pdPackingNoteLine;
	private String dialogCode;

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	/** Whether the distribution point has delivery scans on no note (of the business unit, route control and plant department, when given). */
	public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID,
			long routeControlID, long stopID, long plantDepartmentID, Date deliveryDate, long internalBusinessUnitID) throws ServerArchipelException {
		// The count is filtered by distribution point, business unit, route control and plant
		// department, and any count above 0 gives true.
		return DbUtils.queryLong(0, "select count(*)" + OPEN_SCANS, distributionPointID, businessUnitID, businessUnitID, routeControlID, routeControlID,
				plantDepartmentID, plantDepartmentID) > 0;
	}

	/** The condition on the selected delivery scans (a parameter per ID), none when no IDs are given. */
	static String selectedScans(List<Long> deliveryScanIDs) {
		// Builds one placeholder per ID with PersistenceDelegate.getParams, so the IDs must come
		// after all other parameters, as withSelectedScans arranges.
		return deliveryScanIDs == null || deliveryScanIDs.isEmpty() ? "" : " and DS.DELIVERYSCAN_ID in (" + PersistenceDelegate.getParams(deliveryScanIDs.size()) + ")";
	}

	/** The parameters followed by the selected delivery scan IDs. */
	static Object[] withSelectedScans(List<Long> deliveryScanIDs, Object... params) {
		// Copies the parameters into a new list before appending the IDs. For IDs [7, 8] and
		// parameters 5 and -1, the result is [5, -1, 7, 8], and a null list adds nothing.
		List<Object> all = new ArrayList<>(Arrays.asList(params));
		if (deliveryScanIDs != null) {
			all.addAll(deliveryScanIDs);
		}
		return all.toArray();
	}

	/** Adds the open scans of the distribution point to the note; the note's lines afterwards. */
	public List<PackingNoteLine> addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, long internalBusinessUnitID, long invoiceBusinessUnitID) throws ServerArchipelException {
		// Null IDs mean every open scan that matches the filters.
		return addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, internalBusinessUnitID,
				invoiceBusinessUnitID, null);
	}

	/** Adds the open scans of the distribution point (only those of the IDs, when given) to the note; the note's lines afterwards. */
	public List<PackingNoteLine> addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, long internalBusinessUnitID, long invoiceBusinessUnitID, List<Long> deliveryScanIDs) throws ServerArchipelException {
		// Built once and used by both the counting query and the linking update, which share the
		// same placeholders in the same order.
		Object[] params = withSelectedScans(deliveryScanIDs, distributionPointID, businessUnitID, businessUnitID, routeControlID, routeControlID, plantDepartmentID,
				plantDepartmentID);
		// The replace puts the UNIQUEITEM join before the first " where", so each row holds the
		// product, size, finishing method and scan count. Only scans with a matching unique item
		// are counted.
		for (Object[] row : DbUtils.queryRows("select DS.PRODUCT_LINK_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, count(*)"
				+ OPEN_SCANS.replace(" where", " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID where") + selectedScans(deliveryScanIDs)
				+ " group by DS.PRODUCT_LINK_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID", params)) {
			// Adds the count to the matching line, and nvl with -999 lets a null size or finishing
			// method match a null column. For example, a line at 5 with 3 scans goes to 8. When no
			// row is updated, a new line is inserted.
			if (DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = nvl(DELIVEREDAMOUNT, 0) + ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and nvl(SIZEDEFINITION_ID, -999) = nvl(?, -999)"
					+ " and nvl(FINISHINGMETHOD_ID, -999) = nvl(?, -999)", row[3], packingNoteID, row[0], row[1], row[2]) == 0) {
				// A new line starts with standard and variation amounts of 0 and the count as its
				// delivered amount.
				DbUtils.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDAMOUNT,"
						+ " VARIATIONAMOUNT, DELIVEREDAMOUNT) values (?, ?, ?, ?, ?, 0, 0, ?)", pdPackingNoteLine.getTableNextID("PACKINGNOTELINE"), packingNoteID,
						row[0], row[1], row[2], row[3]);
			}
		}
		// The link update has the note ID as an extra first placeholder, so it leads and the
		// filter parameters follow unchanged.
		Object[] linkParams = new Object[params.length + 1];
		linkParams[0] = packingNoteID;
		System.arraycopy(params, 0, linkParams, 1, params.length);
		// Runs after the counting, because once the scans carry the note ID the open-scan query
		// would no longer find them.
		DbUtils.update("update DELIVERYSCAN DS set DS.PACKINGNOTE_ID = ? where DS.PACKINGNOTE_ID is null and DS.DISTRIBUTIONPOINT_LINK_ID = ?"
				+ " and (? <= 0 or DS.BUSINESSUNIT_ID = ?) and (? <= 0 or DS.ROUTECONTROL_ID = ?) and (? <= 0 or DS.PLANTDEPARTMENT_ID = ?)" + selectedScans(deliveryScanIDs), linkParams);
		// Returns all of the note's lines, including lines that existed before this call.
		return pdPackingNoteLine.loadAll(packingNoteID);
	}

	/** Adds the open scans of the distribution point to the note (the plant department -1 for all); the sequence and colli arguments are not used. */
	public List<PackingNoteLine> addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, int sequenceNumber, int numberOfColli, boolean fromPackingTS) throws ServerArchipelException {
		// Passes -1 for the internal and invoice business units and no scan ID list.
		return addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, -1L, -1L);
	}
	/**
	 * Puts the generated scans on the open notes (status below 30) of their distribution points for the delivery date; the
	 * distribution points without such a note are reported on the progress and their scans stay open.
	 */
	public void process(ProxyCallbackProgressListener progress, long employeeID, List<DeliveryScan> deliveryScans, Date deliveryDate, ScanProcedures scanProcedures)
			throws ServerArchipelException {
		// A LinkedHashSet drops repeated distribution points and keeps the order in which they
		// first appear. Scans without a distribution point link are skipped.
		Set<Long> distributionPoints = new LinkedHashSet<>();
		for (DeliveryScan ds : deliveryScans) {
			if (ds.getDistributionPointLink() != null) {
				distributionPoints.add(ds.getDistributionPointLink().getID());
			}
		}
		for (Long dp : distributionPoints) {
			// Takes the highest note ID for the point and date whose status code compares below
			// '30' as a string, such as '10' or '20'. The -1 default stands for none found.
			long pnID = DbUtils.queryLong(-1, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE < '30'"
					+ " and PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ?", dp, deliveryDate);
			if (pnID > 0) {
				// Every other filter is -1, so all open scans of the point go onto the note, not
				// only the scans in the list passed in.
				addScansToDeliveryNote(pnID, -1L, dp, -1L, -1L, -1L, -1L, -1L);
			} else if (progress != null) {
				progress.setMessage("No open packing note for distribution point " + dp + " on " + deliveryDate);
			}
		}
	}
}
