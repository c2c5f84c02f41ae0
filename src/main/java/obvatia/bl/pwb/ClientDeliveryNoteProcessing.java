package obvatia.bl.pwb;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Closes client delivery notes and batches: a closed note gets its closing and delivery date, and
 * its lines go into the delivery history (and its weight into the weighing history) of the
 * customer's distribution point.
 */
@Service
public class ClientDeliveryNoteProcessing extends GenericService {

	/** Closes every batch of the list (status 4 is a closed batch). */
	public void closeBatch(CallbackObject progress, List batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN) throws ServerArchipelException {
		List<Batch> list = new ArrayList<>();
		for (Object o : batches) {
			list.add((Batch) o);
		}
		closeBatch(progress, list, employeeID, extraHandling, specificDelDate, generateRDN, -1, false, false);
	}

	/**
	 * Closes the open notes of the batches (of the presort when > 0) on the specific delivery date
	 * (the batch's date when null) and the batches themselves when no presort is given; returns
	 * the residential delivery notes of the batches when generateRDN is set, else the closed notes.
	 */
	public List closeBatch(CallbackObject progress, List<Batch> batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException {
		PDBatch pdBatch = Main.getBean(PDBatch.class);
		PDClientDeliveryNote pdClientDeliveryNote = Main.getBean(PDClientDeliveryNote.class);
		List<ClientDeliveryNote> closed = new ArrayList<>();
		List<PackingNote> rdns = new ArrayList<>();
		for (Batch batch : batches) {
			pdBatch.load(batch);
			Date deliveryDate = specificDelDate != null ? specificDelDate : toSqlDate(batch.getBatchDate());
			updateClientDeliveryNotesForBatch(batch, presortNumber, deliveryDate);
			for (Long id : DbUtils.queryLongs("select CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE where BATCH_ID = ? and CLOSINGDATE is null "
					+ "and (? <= 0 or PRESORTNUMBER = ?) order by SEQUENCENUMBER", batch.getID(), presortNumber, presortNumber)) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(id);
				pdClientDeliveryNote.load(cdn);
				closeClientDeliveryNote(cdn, null, batch, deliveryDate, progress, printCDN, printRDN, false, false);
				closed.add(cdn);
			}
			if (presortNumber <= 0) {
				batch.setStatus(4);
				pdBatch.store(batch);
			}
			if (generateRDN) {
				rdns.addAll(generateResidentialDeliveryNotesForBatch(null, batch, presortNumber));
			}
		}
		return generateRDN ? rdns : closed;
	}

	/**
	 * Closes the note: it gets today as closing date and, when it has none, the delivery date; its
	 * lines (loaded when null) go into the delivery history and its weight into the weighing
	 * history. A correction note adds its lines to the history as they are (quantities may be
	 * negative). Printing is left to the callers.
	 */
	public void closeClientDeliveryNote(ClientDeliveryNote cdn, List<ClientDeliveryNoteLine> lines, Batch batch, Date deliveryDate, CallbackObject progress, boolean printCDN, boolean printRDN, boolean correction, boolean createSpecialCharges) throws ServerArchipelException {
		PDClientDeliveryNote pdClientDeliveryNote = Main.getBean(PDClientDeliveryNote.class);
		if (cdn.getDeliveryDate() == null) {
			cdn.setDeliveryDate(deliveryDate);
		}
		cdn.setClosingDate(new Date(System.currentTimeMillis()));
		if (batch != null) {
			cdn.setBatch(batch);
		}
		pdClientDeliveryNote.store(cdn);
		if (lines == null) {
			lines = Main.getBean(PDClientDeliveryNoteLine.class).loadAll(cdn.getID());
		}
		DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(cdn.getID());
		if (dp == null || dp.getDepartment() == null || cdn.getCustomer() == null) {
			// Without a distribution point the note has no place in the history.
			return;
		}
		long customerID = cdn.getCustomer().getID();
		for (ClientDeliveryNoteLine line : lines) {
			createDeliveryHistory(cdn, null, batch, line, customerID, dp.getDepartment().getID(), dp.getID(), toSqlDate(cdn.getDeliveryDate()), true);
		}
		createWeighigHistory(cdn, batch, customerID, dp.getDepartment().getID(), dp.getID());
	}

	/** The notes of the batch (of the presort when > 0) that have no delivery date get the date (the batch's date when null). */
	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, Date date) throws ServerArchipelException {
		Date deliveryDate = date != null ? date : toSqlDate(batch.getBatchDate());
		DbUtils.update("update CLIENTDELIVERYNOTE set DELIVERYDATE = ? where BATCH_ID = ? and DELIVERYDATE is null and (? <= 0 or PRESORTNUMBER = ?)",
				deliveryDate, batch.getID(), presortNumber, presortNumber);
	}

	/** The residential delivery notes (packing notes) that the batch's notes of the presort (> 0) are on. */
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, int presortNumber) throws ServerArchipelException {
		return Main.getBean(PDClientDeliveryNote.class).getResidentialDeliveryNotesForBatch(batch.getID(), presortNumber);
	}

	/** As above; with closeBatchNow the batch (or presort) is closed on the specific delivery date first. */
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, boolean closeBatchNow, boolean printCDN, boolean printRDN, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		if (closeBatchNow) {
			List<Batch> batches = new ArrayList<>();
			batches.add(batch);
			closeBatch(null, batches, 0, false, specificDelDate, false, presortNumber, printCDN, printRDN);
		}
		return generateResidentialDeliveryNotesForBatch(proxyPL, batch, presortNumber);
	}

	/**
	 * Adds the line to the delivery history row of its customer, department, distribution point,
	 * product, size, finishing method and date (created when missing). With the setting
	 * CLIENTINVOICEDBASEDON at 0 the out-quantities count, otherwise the in-quantities.
	 */
	public void createDeliveryHistory(ClientDeliveryNote cdn, List<DeliveryHistory> created, Batch batch, ClientDeliveryNoteLine cdnl, long idCust, long idDept, long idDP, Date date, boolean add) throws ServerArchipelException {
		PDProduct pdProduct = Main.getBean(PDProduct.class);
		PDDeliveryHistory pdDeliveryHistory = Main.getBean(PDDeliveryHistory.class);
		int basedOn = Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue("CLIENTINVOICEDBASEDON");
		int amount = basedOn == 0 ? cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut() : cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn();
		if (!add) {
			amount = -amount;
		}
		pdProduct.loadInfo(cdnl.getProduct());
		short packIndication = cdnl.getProduct().isPack() ? (short) 3 : (short) 1;
		long processBU = cdn.getProcessBU() != null ? cdn.getProcessBU().getID() : 0;
		DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(),
				cdnl.getFinishingMethod().getID(), date, processBU, cdnl.getProduct().getID(), packIndication);
		if (dh != null) {
			dh.setAmountDelivered(dh.getAmountDelivered() + amount);
			pdDeliveryHistory.store(dh);
			return;
		}
		Customer customer = new Customer(idCust);
		Main.getBean(PDCustomer.class).loadInfo(customer);
		dh = new DeliveryHistory();
		dh.setCustomerLink(new CustomerLink(idCust));
		dh.setDepartmentLink(new DepartmentLink(idDept));
		dh.setDistributionPointLink(new DistributionPointLink(idDP));
		dh.setProductLink(new ProductLink(cdnl.getProduct().getID()));
		dh.setParentPackProductID(cdnl.getProduct().getID());
		dh.setParentProductID(pdProduct.getParentProductId(cdnl.getProduct().getID()));
		dh.setSizeDefinitionLink(new SizeDefinitionLink(cdnl.getSizeDefinition().getID()));
		dh.setFinishingMethod(new FinishingMethod(cdnl.getFinishingMethod().getID()));
		if (customer.getCurrency() != null) {
			dh.setCurrency(new Currency(customer.getCurrency().getID()));
		}
		dh.setDeliveryDate(date);
		dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(date));
		dh.setWeek(ABSDateUtils.getWeekNumber(date));
		dh.setYear(ABSDateUtils.getYearNumberOfWeek(date));
		dh.setAmountOrdered(0);
		dh.setAmountDelivered(amount);
		dh.setPackIndication(packIndication);
		dh.setProcessBusinessUnit(new BusinessUnit(processBU));
		dh.setInvoiceBusinessUnit(cdnl.getInvoiceBusinessUnit() != null ? cdnl.getInvoiceBusinessUnit()
				: pdProduct.getInvoiceBusinessUnit(idCust, cdnl.getProduct().getID()));
		pdDeliveryHistory.create(dh);
		if (created != null) {
			created.add(dh);
		}
	}

	/** Adds the note's net weight (gross less tare) to the weighing history row of its weighing category and delivery date. */
	public void createWeighigHistory(ClientDeliveryNote cdn, Batch batch, long idCust, long idDept, long idDP) throws ServerArchipelException {
		if (cdn.getWeighingCategoryID() <= 0 || cdn.getGrossWeight() == 0) {
			return;
		}
		PDWeighingHistory pdWeighingHistory = Main.getBean(PDWeighingHistory.class);
		Date date = toSqlDate(cdn.getDeliveryDate());
		long processBU = cdn.getProcessBU() != null ? cdn.getProcessBU().getID() : 0;
		double net = cdn.getGrossWeight() - cdn.getTareWeight();
		WeighingHistory wh = (WeighingHistory) pdWeighingHistory.getUnique(idCust, idDept, idDP, cdn.getWeighingCategoryID(), date, processBU);
		if (wh != null) {
			wh.setSoilWeight(wh.getSoilWeight() + net);
			pdWeighingHistory.store(wh);
			return;
		}
		wh = new WeighingHistory();
		wh.setCustomerLink(new CustomerLink(idCust));
		wh.setDepartmentLink(new DepartmentLink(idDept));
		wh.setDistributionPointLink(new DistributionPointLink(idDP));
		wh.setWeighingCategoryLink(new WeighingCategoryLink(cdn.getWeighingCategoryID()));
		wh.setWeighingDate(date);
		wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(date));
		wh.setWeek(ABSDateUtils.getWeekNumber(date));
		wh.setYear(ABSDateUtils.getYearNumberOfWeek(date));
		wh.setSoilWeight(net);
		wh.setCleanWeight(0.0);
		wh.setProcessBusinessUnit(new BusinessUnit(processBU));
		wh.setInvoiceBusinessUnit(new BusinessUnit(processBU));
		pdWeighingHistory.create(wh);
	}

	/**
	 * The note gets the new delivery date (and, with updateRoute, when it has none, the route of
	 * its customer's route stop on that date); its residential delivery note (packing note, > 0) is
	 * collected in rdnSet and gets the date too.
	 */
	public void updateDeliveryDateAndRouteInfoOnCDN(long cdnID, Date newDate, long customerID, long clientID, long processBUID, long packingNoteID,
			Set<Long> rdnSet, boolean updateRoute, boolean updatePackingNote, CallbackObject progress) throws ServerArchipelException {
		DbUtils.update("update CLIENTDELIVERYNOTE set DELIVERYDATE = ? where CLIENTDELIVERYNOTE_ID = ?", newDate, cdnID);
		if (updateRoute) {
			// The route of the customer's delivery point that the note goes to: its first route stop on the process unit's plant's
			// routes of the new date's weekday, at the client's delivery point, as the note's creation finds it.
			List<RouteStop> stops = Main.getBean(PDRouteStop.class).getAllRouteStopsForCustomerForDay(customerID, ABSDateUtils.getABSDayOfWeek(newDate),
					DbUtils.queryLong(-1, "select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", processBUID),
					Main.getBean(PWBService.class).getCLientDeliveryPointForDeliveryNote(clientID), newDate);
			if (!stops.isEmpty()) {
				DbUtils.update("update CLIENTDELIVERYNOTE set ROUTE_ID = ? where CLIENTDELIVERYNOTE_ID = ? and ROUTE_ID is null", stops.get(0).getRoute().getID(), cdnID);
			}
		}
		if (packingNoteID > 0 && rdnSet != null && rdnSet.add(packingNoteID) && updatePackingNote) {
			DbUtils.update("update PACKINGNOTE set DELIVERYDATE = ? where PACKINGNOTE_ID = ?", newDate, packingNoteID);
		}
	}

	private static Date toSqlDate(java.util.Date date) {
		return date == null ? null : new Date(date.getTime());
	}
}
