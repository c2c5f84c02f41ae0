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
		// what the route gives its route controls (as ScanProcessService.createRouteControl)
		rc.setDriver(route.getDriver());
		rc.setPackingDay(route.getPackingDay());
		rc.setPackingDeadline(route.getPackingDeadLine());
		rc.setLoadingDock(route.getLoadingDock());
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
			if (DbUtils.update("update PACKINGNOTELINE set VARIATIONAMOUNT = nvl(VARIATIONAMOUNT, 0) + ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and nvl(SIZEDEFINITION_ID, -999) = nvl(?, -999)"
					+ " and nvl(FINISHINGMETHOD_ID, -999) = nvl(?, -999)", dv[3], packingNote.getID(), dv[0], dv[1], dv[2]) == 0) {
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
		if (pn.getCustomer() == null || DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and nvl(CONSIGNMENTNOTE_ID, -999) = -999", pn.getID()) == 0) {
			return;
		}
		List<PackingNote> notes = new ArrayList<>();
		notes.add(pn);
		consignmentNotes.addAll(deliveryService.generateConsignmentNoteForCustomer(progress, pn.getDeliveryDate(), pn.getCustomer(), pn.getRoute(), null, -1, -1,
				null, null, null, true, null, notes));
	}

	/**
	 * Generates the packing notes of the delivery date for the distribution points: one note per point (per reference of its variations when
	 * split by reference) with a line per standard delivery line of the point that is active on the date (deliveriesType 1: standard deliveries
	 * and variations, 0: standard deliveries only, else variations only) and its delivery variations of the date that are on no note yet (of the
	 * reference, when given). Lines of plant departments outside the codes are left out. With ssRestrictGeneratePN 1 a point that has a
	 * note of the date already gets none. The generated notes.
	 */
	public ArrayList<PackingNote> generatePackingNotes(CallbackObject progress, List<obvatia.bl.customer.DistributionPoint> distributionPoints, Date deliveryDate,
			Date productionDate, java.sql.Time packDeadline, String creationSource, int deliveriesType, String reference, int ssRestrictGeneratePN,
			int generatePackingNotesForRouteInProgress, String pnRemark, String dnRemark, String minPackingDepartmentCode, String maxPackingDepartmentCode,
			boolean splitByReference) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = progress != null ? new ProxyCallbackProgressListener(progress) : null;
		String minPD = minPackingDepartmentCode == null ? "" : minPackingDepartmentCode;
		String maxPD = maxPackingDepartmentCode == null || maxPackingDepartmentCode.isEmpty() ? "ZZZZZZZZZZ" : maxPackingDepartmentCode;
		ArrayList<PackingNote> notes = new ArrayList<>();
		for (obvatia.bl.customer.DistributionPoint dp : distributionPoints) {
			if (ssRestrictGeneratePN == 1 && DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ?", dp.getID(),
					deliveryDate) > 0) {
				continue;
			}
			List<Object[]> standardLines = deliveriesType > 1 ? new ArrayList<>() : DbUtils.queryRows("select PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID,"
					+ " PLPD.FINISHINGMETHOD_ID, SDL.AMOUNT, SDL.PRODUCTLISTPERCUSTOMER_ID, SDL.LOCATION, SDL.REMARKFORPACKINGINSTRUCTIONS"
					+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ " left join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = PLPD.PLANTDEPARTMENT_ID where PLPD.DISTRIBUTIONPOINT_ID = ? and SDL.AMOUNT > 0"
					+ " and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?)"
					+ " and (PD.CODE is null or PD.CODE between ? and ?) order by 1, 2, 3", dp.getID(), deliveryDate, deliveryDate, minPD, maxPD);
			List<Object[]> variations = deliveriesType == 0 ? new ArrayList<>() : DbUtils.queryRows("select DV.DELIVERYVARIATIONS_ID, DV.REFERENCE from DELIVERYVARIATIONS DV left join PLANTDEPARTMENT PD"
					+ " on PD.PLANTDEPARTMENT_ID = DV.PLANTDEPARTMENT_ID where DV.DISTRIBUTIONPOINT_ID = ? and DV.DELIVERYDATE = ? and DV.PACKINGNOTE_ID is null"
					+ " and (cast(? as varchar2(4000)) is null or DV.REFERENCE = ?) and (PD.CODE is null or PD.CODE between ? and ?) order by DV.REFERENCE, 1",
					dp.getID(), deliveryDate, reference, reference, minPD, maxPD);
			// the variations per note: all on one, or one note per reference
			java.util.LinkedHashMap<String, List<Long>> perNote = new java.util.LinkedHashMap<>();
			if (!standardLines.isEmpty()) {
				perNote.put("", new ArrayList<>());
			}
			for (Object[] dv : variations) {
				String key = splitByReference && dv[1] != null ? (String) dv[1] : "";
				perNote.computeIfAbsent(key, k -> new ArrayList<>()).add(DbUtils.asLong(dv[0]));
			}
			boolean first = true;
			for (java.util.Map.Entry<String, List<Long>> entry : perNote.entrySet()) {
				PackingNote pn = createPackingNote(dp, deliveryDate, productionDate, packDeadline, pnRemark,
						entry.getKey().isEmpty() ? reference : entry.getKey());
				if (first) {
					for (Object[] sdl : standardLines) {
						PackingNoteLine line = new PackingNoteLine();
						line.setPackingNote(pn);
						line.setProduct(new obvatia.bl.product.Product(DbUtils.asLong(sdl[0])));
						line.setSizeDefinition(sdl[1] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(sdl[1])));
						line.setFinishingMethod(sdl[2] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(sdl[2])));
						line.setStandardAmount((int) DbUtils.asLong(sdl[3]));
						line.setToBeDeliveredAmount((int) DbUtils.asLong(sdl[3]));
						line.setProductListPerCustomer(sdl[4] == null ? null : new ProductListPerCustomer(DbUtils.asLong(sdl[4])));
						line.setLocation((String) sdl[5]);
						line.setRemarkForPackingInstructions((String) sdl[6]);
						line.setPutUpType(1);
						line.setOrigin(1);
						genericCreate(line);
					}
				}
				first = false;
				addToDeliveryNote(pn, entry.getValue(), false, calledFromDashBoard);
				DbUtils.update("update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = nvl(STANDARDAMOUNT, 0) + nvl(VARIATIONAMOUNT, 0) where PACKINGNOTE_ID = ?", pn.getID());
				notes.add(pn);
				if (proxyPL != null) {
					proxyPL.setMessage(pn.getNoteNumber() + " " + (dp.getDescription() == null ? dp.getID() : dp.getDescription()));
				}
			}
		}
		return notes;
	}

	/** A new note (status 10 generated, or pre-packing note 05 when asked) of the point for the date, on its customer's stop of the date when there is one. */
	private PackingNote createPackingNote(obvatia.bl.customer.DistributionPoint dp, Date deliveryDate, Date productionDate, java.sql.Time packDeadline, String pnRemark,
			String reference) throws ServerArchipelException {
		List<Object[]> info = DbUtils.queryRows("select D.DEPARTMENT_ID, D.CUSTOMER_ID, DP.DELIVERYPOINT_ID, D.PROCESSBUSINESSUNIT_ID, D.INTERNALPROCESSINGBU_ID"
				+ " from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?", dp.getID());
		Object[] row = info.isEmpty() ? new Object[5] : info.get(0);
		PackingNote pn = new PackingNote();
		pn.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(dp.getID()));
		pn.setDepartment(row[0] == null ? null : new obvatia.bl.customer.Department(DbUtils.asLong(row[0])));
		pn.setCustomer(row[1] == null ? null : new obvatia.bl.customer.Customer(DbUtils.asLong(row[1])));
		pn.setDeliveryPoint(row[2] == null ? null : new obvatia.bl.customer.DeliveryPoint(DbUtils.asLong(row[2])));
		obvatia.bl.plant.BusinessUnit currentBU = getSession() != null ? getSession().getCurrentBusinessUnit() : null;
		pn.setProcessBU(row[3] != null ? new obvatia.bl.plant.BusinessUnit(DbUtils.asLong(row[3])) : currentBU);
		pn.setInternalProcessingBU(row[4] == null ? null : new obvatia.bl.plant.BusinessUnit(DbUtils.asLong(row[4])));
		pn.setDeliveryDate(deliveryDate);
		pn.setOriginalDate(deliveryDate);
		pn.setProductionDate(productionDate != null ? productionDate : deliveryDate);
		pn.setDeadline(packDeadline);
		pn.setPnRemark(pnRemark);
		pn.setReferenceNumber(reference);
		pn.setOrigin(1);
		pn.setStatus(deliveryService.getStatus("PN", generatePrePackingNotes ? "05" : "10"));
		pn.setNoteNumber(getPdPackingNote().getNoteNumber(currentBU != null && currentBU.getCode() != null ? currentBU.getCode() : ""));
		pn.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		deliveryService.updateStopAndRouteControl(pn);
		pn.setID(genericCreate(pn));
		return pn;
	}

	private obvatia.dal.delivery.PDPackingNote getPdPackingNote() {
		return (obvatia.dal.delivery.PDPackingNote) PersistenceDelegate.getPersistenceDelegateByPO(PackingNote.class);
	}

	/**
	 * Generates the packing notes of the generate-packing-notes form's selection: the active distribution points in the customer, department (unless
	 * skipped) and distribution point number ranges, of the plant when given (their customer's default business unit's plant) and of the business unit
	 * when given (their department's process business unit, or none), in customer, department and distribution point number order. The selection
	 * and sorting types, the depot code and route number ranges and the holiday usage factor change nothing.
	 */
	public void generatePackingNotesFromGeneratePNForm(CallbackObject progress, int selectionType, int sortingType, long plantID, long businessUnitID,
			Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber,
			long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, java.sql.Time packDeadline, boolean includeHolidayUsageFactor,
			String dialogCode, int ssRestrictGeneratePN, boolean fromExchangeCart, boolean splitByReference) throws ServerArchipelException {
		List<Long> ids = DbUtils.queryLongs("select distinct DP.DISTRIBUTIONPOINT_ID, C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER"
				+ " from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
				+ " where (DP.ACTIVE is null or DP.ACTIVE <> 'N') and C.CUSTOMERNUMBER between ? and ? and (? = 1 or D.DEPARTMENTNUMBER between ? and ?)"
				+ " and DP.DISTRIBUTIONPOINTNUMBER between ? and ? and (? <= 0 or D.PROCESSBUSINESSUNIT_ID is null or D.PROCESSBUSINESSUNIT_ID = ?)"
				+ " and (? <= 0 or C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?))"
				+ " order by 2, 3, 4, 1", minCustomerNumber, maxCustomerNumber, skipDepartments ? 1 : 0, minDepartmentCode, maxDepartmentCode,
				minDistributionPointNo, maxDistributionPointNo, businessUnitID, businessUnitID, plantID, plantID);
		List<obvatia.bl.customer.DistributionPoint> points = new ArrayList<>();
		for (Long id : ids) {
			points.add(new obvatia.bl.customer.DistributionPoint(id));
		}
		generatePackingNotes(progress, points, deliveryDate, productionDate, packDeadline, dialogCode, stdDelOnly ? 0 : 1, null, ssRestrictGeneratePN, 0, null, null,
				minPackingDepartmentCode, maxPackingDepartmentCode, splitByReference);
	}

	/** The packing notes of the customer's distribution points for the production date, from an inscan; the number of containers goes on the first note. */
	public void generatePackingNotesFromInscan(CallbackObject progress, long customerID, long noOfContainers, Date productionDate) throws ServerArchipelException {
		List<obvatia.bl.customer.DistributionPoint> points = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " where D.CUSTOMER_ID = ? and (DP.ACTIVE is null or DP.ACTIVE <> 'N') order by 1", customerID)) {
			points.add(new obvatia.bl.customer.DistributionPoint(id));
		}
		List<PackingNote> notes = generatePackingNotes(progress, points, productionDate, productionDate, null, "Inscan", 1, null, 1, 0, null, null, "", "ZZZZZZZZZZ", false);
		if (!notes.isEmpty() && noOfContainers > 0) {
			notes.get(0).setNumberOfColli(noOfContainers);
			getPdPackingNote().updateNumberOfColli(notes.get(0));
		}
	}
}
