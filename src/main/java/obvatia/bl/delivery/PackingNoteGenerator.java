package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The generation of packing notes and their route controls, and the processing of series of delivery notes.
 * The generation of new notes from the standard deliveries and variations (generatePackingNotes ...) is not written yet.
 */
@Service
public class PackingNoteGenerator extends GenericService {

	private DeliveryService deliveryService;
	private obvatia.dal.delivery.PDPackingNoteLine pdPackingNoteLine;
	private boolean generatePrePackingNotes;
	private boolean calledFromDashBoard;

	/** A delivery day of the generation: its date and day number. */
	public static class HelperDay implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Date date;
		private final int dayNumber;

		public HelperDay(Date date, int dayNumber) {
			this.date = date;
			this.dayNumber = dayNumber;
		}

		public Date getDate() {
			return date;
		}

		public int getDayNumber() {
			return dayNumber;
		}
	}

	/**
	 * The order in which variations consume a delivered quantity: by delivery date; with related loan billing, the loans
	 * (origin 3) of a date come first; then in the order they were made.
	 */
	public static class MyProcessDeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		private final boolean hasRelatedLoanBilling;

		public MyProcessDeliveryVariationsComparator(boolean hasRelatedLoanBilling) {
			this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		}

		@Override
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {
			int byDate = dv1.getDeliveryDate() == null || dv2.getDeliveryDate() == null ? 0 : dv1.getDeliveryDate().compareTo(dv2.getDeliveryDate());
			if (byDate != 0) {
				return byDate;
			}
			if (hasRelatedLoanBilling && (dv1.getOrigin() == 3) != (dv2.getOrigin() == 3)) {
				return dv1.getOrigin() == 3 ? -1 : 1;
			}
			return Long.compare(dv1.getID(), dv2.getID());
		}
	}

	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
		this.generatePrePackingNotes = generatePrePackingNotes;
	}

	public void setCalledFromDashBoard(boolean calledFromDashBoard) {
		this.calledFromDashBoard = calledFromDashBoard;
	}

	/** A new route control of the route for the date (of the plant, when given) with the packing status. */
	public RouteControl createNewRouteControl(Route route, Date drivingDate, Plant plant, int packingStatus, boolean originalDate) throws ServerArchipelException {
		RouteControl rc = new RouteControl();
		rc.setRoute(route);
		rc.setDrivingDate(drivingDate);
		if (originalDate) {
			rc.setOriginalDrivingDate(drivingDate);
		}
		rc.setPlant(plant != null ? plant : route.getPlant());
		rc.setPackingstatus(packingStatus);
		rc.setID(PersistenceDelegate.getPersistenceDelegateByPO(RouteControl.class).create(rc));
		return rc;
	}

	public RouteControl createNewRouteControl(Route route, Date drivingDate) throws ServerArchipelException {
		return createNewRouteControl(route, drivingDate, null, 0, true);
	}

	/** The delivered amount of a new line: what is to be delivered. */
	public void calculateDeliveredAmountForPNL(PackingNote packingNote, PackingNoteLine line, ProductListPerCustomer plpc) {
		line.setDeliveredAmount(line.getToBeDeliveredAmount());
	}

	/** Processes the delivery notes one by one; the consignment notes that the processed notes are on. */
	public List<ConsignmentNote> processDeliveryNotes(CallbackObject progress, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode,
			long employeeID, long webServiceLogID) throws ServerArchipelException {
		List<ConsignmentNote> result = new ArrayList<>();
		for (Object o : packingNotes) {
			PackingNote pn = deliveryService.processDeliveryNote((ProxyCallbackProgressListenerWithLogger) null, (PersistentObject) o, plant, false, correctOnSiteInventory);
			long cn = pn == null ? -1 : DbUtils.queryLong(-1, "select CONSIGNMENTNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", pn.getID());
			if (cn > 0 && result.stream().noneMatch(c -> c.getID() == cn)) {
				result.add(new ConsignmentNote(cn));
			}
		}
		return result;
	}
	/**
	 * Adds the delivery variations (their IDs) to the note: each variation's amount is added to the variation amount of the note's line of its
	 * product, size and finishing method (a line is added when there is none), and the variation is linked to the note as processed.
	 * The two flags (a manual addition, a dashboard call) do not change this. The note's lines afterwards.
	 */
	public List<PackingNoteLine> addToDeliveryNote(PackingNote packingNote, List<?> deliveryVariationIDs, boolean manual, boolean fromDashboard)
			throws ServerArchipelException {
		for (Object id : deliveryVariationIDs) {
			long dvID = id instanceof PersistentObject ? ((PersistentObject) id).getID() : ((Number) id).longValue();
			List<Object[]> rows = DbUtils.queryRows("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", dvID);
			if (rows.isEmpty()) {
				continue;
			}
			Object[] dv = rows.get(0);
			if (DbUtils.update("update PACKINGNOTELINE set VARIATIONAMOUNT = nvl(VARIATIONAMOUNT, 0) + ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
					+ " and FINISHINGMETHOD_ID = ?", dv[3], packingNote.getID(), dv[0], dv[1], dv[2]) == 0) {
				DbUtils.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDAMOUNT,"
						+ " VARIATIONAMOUNT, DELIVEREDAMOUNT) values (?, ?, ?, ?, ?, 0, ?, 0)", pdPackingNoteLine.getTableNextID("PACKINGNOTELINE"),
						packingNote.getID(), dv[0], dv[1], dv[2], dv[3]);
			}
			DbUtils.update("update DELIVERYVARIATIONS set PACKINGNOTE_ID = ?, PROCESSED = 'Y' where DELIVERYVARIATIONS_ID = ?", packingNote.getID(), dvID);
		}
		List<PackingNoteLine> lines = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ? order by 1", packingNote.getID())) {
			lines.add(genericLoadInfo(id, PackingNoteLine.class));
		}
		packingNote.setAllPackingNoteLines(lines);
		return lines;
	}

	/** Puts the processed note (the first) on a consignment note of its customer and delivery date; the consignment notes made are added to the list. */
	public void generateConsignmentNotes(ProxyCallbackProgressListener progress, PackingNote packingNote, PackingNote processedNote, List<ConsignmentNote> consignmentNotes)
			throws ServerArchipelException {
		PackingNote pn = genericLoadInfo(packingNote.getID(), PackingNote.class);
		if (pn.getCustomer() == null || DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and CONSIGNMENTNOTE_ID is null", pn.getID()) == 0) {
			return;
		}
		List<PackingNote> notes = new ArrayList<>();
		notes.add(pn);
		consignmentNotes.addAll(deliveryService.generateConsignmentNoteForCustomer(progress, pn.getDeliveryDate(), pn.getCustomer(), pn.getRoute(), null, -1, -1,
				null, null, null, true, null, notes));
	}
}
