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
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The generation of packing notes and their route controls, and the processing of series of delivery notes.
 * The generation from the standard deliveries and variations (generatePackingNotes ...) is not written yet.
 */
@Service
public class PackingNoteGenerator extends GenericService {

	private DeliveryService deliveryService;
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
}
