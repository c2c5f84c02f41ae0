/*
 * Reserves stock for work-order lines and their emblems, releases those reservations, and
 * recalculates them in bulk. A reservation request walks the stockrooms serving a business unit,
 * the candidate sizes, stock ownership levels, unique/non-unique levels and quality grades, in
 * that nesting. At each matching per-grade stock record it raises a reserved counter and adds to a
 * matching reservation row. Whatever stays uncovered goes to the purchase stockroom, either as a
 * backorder when advanced purchasing is on or as a reservation there. Decrease and delete methods
 * walk the stored reservation rows and lower the same counters. The mode flags read by initialize
 * are shared by every method, so initialize must run on an instance before its other methods are
 * used.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so the flags filled by initialize
 * belong to one caller; decreaseStockReservationPerGradeForWorkOrder takes a fresh bean for this
 * reason and initializes it before use.
 */
@Service
@Scope("prototype")
public class ReserveProductSizeGradeOnStock implements MethodObject {
	/**
	 * Message bundle for the session locale, loaded in initialize; error texts for out-of-stock
	 * and missing-stockroom cases depend on it being set first.
	 */
	private ABSResourceBundle res;
	PDStockRoomServicingBU pdStockRoomServicingBU;
	PDStockReservationPerGrade pdStockReservationPerGrade;
	PDWorkOrderLineReservation pdWorkOrderLineReservation;
	/**
	 * Session taken once when the instance is built; its locale, current business unit, plant and
	 * user profile are read throughout, as fallbacks when a work order carries no business unit
	 * and for logging.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	PDStockDefinitionPerItem pdStockDefinitionPerItem;
	PDQualityGrade pdQualityGrade;
	PDProduct pdProduct;
	PDCustomer pdCustomer;
	PDWorkOrderLineEmblemReservation pdWorkOrderLineEmblemReservation;
	PDEmblemTemplateLine pdEmblemTemplateLine;
	PDSizeDefinition pdSizeDefinition;
	PDStockQuantity pdStockQuantity;
	PDProductListPerCustomer pdProductListPerCustomer;
	PDStockRoom pdStockRoom;
	PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	PDWorkOrderLine pdWorkOrderLine;
	PDSupplierProduct pdSupplierProduct;
	PDProductConversion pdProductConversion;
	PDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	PDBackOrderAllocationWOLE pdBackOrderAllocationWOLE;
	PDBackOrderWOLE pdBackOrderWOLE;
	PDContact pdContact;
	PDBusinessUnit pdBusinessUnit;
	PDWorkOrder pdWorkOrder;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Plant-level picking flag. isUseWorkOrderPicking falls back to it when the work order has no
	 * processing stockroom or the stockroom query fails; while it is true, reservations are
	 * neither made nor decreased.
	 */
	boolean useWorkOrderPicking;
	/**
	 * Gates the emblem reservation, deletion and decrease paths; with it off they return without
	 * touching stock.
	 */
	boolean useStockroomModule;
	/**
	 * Enables the phase-in attempt in reserveQuantityRemaining, which reserves the leftover on a
	 * converted destination product before the purchase stockroom is tried.
	 */
	boolean hasPHASEINOUTPLPC;
	/**
	 * When set, uncovered quantities go to BackOrderProcessing rather than being reserved on the
	 * purchase stockroom, and decreases are first offered to the backorder.
	 */
	boolean hasAdvancedPurchasing;
	/**
	 * Controls how the requested grade is used: 1 puts it at the front of the applicable grades; 2
	 * runs a pass with the requested grade alone before the pass over the applicable grades.
	 */
	int ssGradeOverUniquelyCoded;

	/**
	 * Must run before any reservation method, since the flags above default to false and 0 and res
	 * stays null until here. recalculateReservations calls it on its own.
	 */
	public void initialize(Plant plant) {
		res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
		try {
			useWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "USEWORKORDERPICKING");
		} catch (Exception e) {
			// A failed read leaves useWorkOrderPicking at its previous value, false on a new
			// instance, so reservations go ahead.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		useStockroomModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.MAG);
		hasPHASEINOUTPLPC = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.PHASEINOUTPLPC);
		hasAdvancedPurchasing = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ADVANCEDPURCHASING);

		try {
			ssGradeOverUniquelyCoded = systemSettingsAndModulesMgr.getIntSettingValue("GRADEOVERUNIQUELYCODED");
		} catch (Exception e) {
			// Falls back to putting the requested grade first when the setting can't be read.
			ssGradeOverUniquelyCoded = 1;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

	}

	/**
	 * 
	 * @param workorder
	 * @return the workorder picking flag of the workorder's processing stockroom
	 *         if there is one, otherwise the useWorkOrderPicking setting
	 */
	public boolean isUseWorkOrderPicking(WorkOrder workorder) {
		// The processing stockroom's own column overrides the plant setting; only the literal "Y"
		// counts as enabled, so any other value disables picking for that work order.
		if (workorder != null && workorder.getProcessingStockRoom() != null) {
			try {
				return "Y".equals(pdStockRoom.selectOneColumnGeneric(
						"select S.USEWORKORDERPICKING from STOCKROOM S where S.STOCKROOM_ID = "
								+ workorder.getProcessingStockRoom().getID()).toString());
			} catch (ServerArchipelException e) {
				// A query failure is only logged and control drops to the plant-level flag below.
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		return useWorkOrderPicking;
	}

	public void updateWorkOrderLineReservation(WorkOrderLine prevWorkOrderLine, WorkOrderLine currentWorkOrderLine,
			WorkOrder workorder) throws Exception {
		// Convenience form: updates both line reservations and per-grade counters, with no
		// decrease or cancelled quantity.
		updateWorkOrderLineReservation(prevWorkOrderLine, currentWorkOrderLine, workorder, true, true, 0, 0);
	}

	/**
	 * Compares open quantity (ordered minus cancelled) before and after a line edit. A growth
	 * reserves only the delta, e.g. prev 10 ordered / 2 cancelled (open 8), current 15 / 3 (open
	 * 12): current becomes 5 ordered / 1 cancelled, so 4 more are reserved. The caller's
	 * currentWorkOrderLine is modified in place. An unchanged or smaller open quantity goes to the
	 * decrease path using the decreaseQty passed in.
	 */
	public void updateWorkOrderLineReservation(WorkOrderLine prevWorkOrderLine, WorkOrderLine currentWorkOrderLine,
			WorkOrder workorder, boolean updateWorkOrderLineReservation, boolean updateStockReservationPerGrade,
			long decreaseQty, long qtyCancelledOnWOL) throws ServerArchipelException {
		if (isUseWorkOrderPicking(workorder)) {
			return;
		}

		if (prevWorkOrderLine.getQuantityOrdered() - prevWorkOrderLine.getQuantityCancelled() < currentWorkOrderLine
				.getQuantityOrdered() - currentWorkOrderLine.getQuantityCancelled()) { // leave only the quantity that has to be increased
			currentWorkOrderLine.setQuantityOrdered(
					currentWorkOrderLine.getQuantityOrdered() - prevWorkOrderLine.getQuantityOrdered());
			currentWorkOrderLine.setQuantityCancelled(
					currentWorkOrderLine.getQuantityCancelled() - prevWorkOrderLine.getQuantityCancelled());

			makeWorkOrderLineReservation(currentWorkOrderLine, workorder);
		} else {
			if (hasAdvancedPurchasing) {
				// The backorder is offered the decrease first; its return value replaces both
				// decreaseQty and qtyCancelledOnWOL, and stock reservations are touched only when
				// that value is positive.
				decreaseQty = Main.getBean(BackOrderProcessing.class).decreaseBackOrderWOLQuantityReserved(
						currentWorkOrderLine.getID(), (int) decreaseQty);
				qtyCancelledOnWOL = decreaseQty;
			}
			if (!hasAdvancedPurchasing || decreaseQty > 0)
				decreaseQuantityReserved(currentWorkOrderLine.getID(), decreaseQty, updateWorkOrderLineReservation,
						updateStockReservationPerGrade, qtyCancelledOnWOL);
		}
	}

	/**
	 * Reserves a quantity of product from the stock on workOrderLine
	 * 
	 * @throws ServerArchipelException
	 */
	public void makeWorkOrderLineReservation(WorkOrderLine workorderline, WorkOrder workorder)
			throws ServerArchipelException {
		// Reserves without the PSPOOS restriction checks.
		makeWorkOrderLineReservation(workorderline, workorder, false);
	}

	public void makeWorkOrderLineReservation(WorkOrderLine workorderline, WorkOrder workorder, boolean hasPSPOOS)
			throws ServerArchipelException {
		// Reserves without forcing recalculation on the backorder side.
		makeWorkOrderLineReservation(workorderline, workorder, hasPSPOOS, false);
	}

	/**
	 * Reserves a quantity of product from the stock on workOrderLine
	 * 
	 * @throws ServerArchipelException
	 */
	public void makeWorkOrderLineReservation(WorkOrderLine workorderline, WorkOrder workorder, boolean hasPSPOOS,
			boolean forceRecalculation) throws ServerArchipelException {
		// Nothing is reserved when the product doesn't record passive stock, when deliverFrom
		// isn't 2, when status is "05" and the line's approval status isn't 2, or when picking is
		// in use for this work order.
		if (!pdProduct.isRecordPassiveStock(workorderline.getProduct().getID())
				|| workorder.getDeliverFrom() != 2L
				|| (workorder.getStatus().getCode().equals("05") && workorderline.getApprovalStatus() != 2)
				|| isUseWorkOrderPicking(workorder)) {
			return;
		} else {
			// Origin 12 work orders are likewise left without stock reservations.
			if (workorder.getOrigin() == 12)
				return;

			// Set when any modification on the line is not stock with a standard size; it turns on
			// the unique-with-modification pass in makeReservations.
			boolean addModif = false;

			List<WorkOrderLineModification> workOrderLineModifications = workorderline
					.getAllWorkOrderLineModification();

			if (workOrderLineModifications != null && !workOrderLineModifications.isEmpty()) {
				for (Iterator<WorkOrderLineModification> it = workOrderLineModifications.iterator(); it.hasNext();) {
					WorkOrderLineModification wolm = it.next();
					if (!wolm.isStockWithStandardSize())
						addModif = true;
				}
			}

			// Customer-owned stock is searched only when the product list per customer marks the
			// line as customer related; otherwise -1 is passed and only global stock is used.
			boolean custRelated = false;

			if (workorder.getCustomer() != null && workorderline.getProduct() != null
					&& workorderline.getSizeDefinition() != null && workorderline.getFinishingMethod() != null) {
				custRelated = pdProductListPerCustomer.getPLPCCustomerRelated(workorder.getCustomer().getID(),
						workorderline.getProduct().getID(), workorderline.getSizeDefinition().getID(),
						workorderline.getFinishingMethod().getID());
			}

			// The processing stockroom is passed down as the preferred one; -1 means none, and the
			// stockroom list is then built without a preference.
			StockRoom preferredStockRoom = workorder.getProcessingStockRoom();
			long preferredStockRoomId = preferredStockRoom != null ? preferredStockRoom.getID() : -1l;

			// Backorder allocations are subtracted from availability only when advanced purchasing
			// is on and the preferred stockroom's replenishment info asks for it (value 1).
			int includeBackOrderInAvailableCalc = 0;
			if (hasAdvancedPurchasing && preferredStockRoomId > 0) {
				DTOStockRoom dtoStockRoom = pdStockRoom.getStockroomInfoForWOReplenishment(preferredStockRoomId);
				includeBackOrderInAvailableCalc = dtoStockRoom.getBackOrdersInAvailableCalc();
			}
			boolean useStockRoomPriority = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
			// Origins 8 and 9 always ignore stockroom priority, whatever the plant setting.
			if (workorder.getOrigin() == 8 || workorder.getOrigin() == 9)
				useStockRoomPriority = false;

			// The quantity to reserve is ordered minus cancelled; recalculateReservations has
			// already lowered quantityOrdered by the filled quantity before calling this.
			reserveProductSizeGradeOnStock(workorder, workorderline.getID(), workorderline.getProduct().getID(),
					workorderline.getSizeDefinition().getID(), workorderline.getRequestedGrade(),
					workorderline.isCodeUniquely(), addModif,
					(long) workorderline.getQuantityOrdered() - workorderline.getQuantityCancelled(),
					(custRelated ? workorder.getCustomer().getID() : -1), preferredStockRoomId,
					includeBackOrderInAvailableCalc, useStockRoomPriority, hasPSPOOS, forceRecalculation);
		}
	}

	/**
	 * Reserves a quantity of product from the stock on workOrderLine 3 steps:
	 * 1. Looks thru the stock rooms, for each stock room for each size for each
	 * stock
	 * type (customer owned, global, unpacked) and for each uniquecode setting
	 * (unpacked, packed) and for each quality grade (same grade/others) it gets
	 * the SRPG (goes thru the applicable gradeS, and the not applicable size ->
	 * usually the unfinished) for sdi and proceeds accordingly ( if modif then
	 * for qty uniquewithmodif and reduce qty unique quantity remaining to be
	 * reserved, RESERVEUNFINISHEDSIZE=1/requestedsize else for non unique code
	 * and for unique code)
	 * 
	 * 2. For customer owned but not customer related -> loop once and at step 1
	 * this means
	 * that will use main stockroom
	 * 
	 * For the quantity remaining not reserved in points above
	 * 
	 * 3. The qty remaining and not reserved, will be reserved with looser
	 * considerations of the settings (size as in the task at hand, all quality
	 * grades, for global and not necessarily unique)
	 * 
	 * @throws ServerArchipelException
	 */
	private void reserveProductSizeGradeOnStock(WorkOrder workorder, long workOrderLineID, long productID, long sizeID,
			QualityGrade grade, boolean unique, boolean modifyYN, long quantity, long customerID,
			long preferredStockRoomId, int includeBackOrderInAvailableCalc, boolean useStockRoomPriority,
			boolean hasPSPOOS, boolean forceRecalculation) throws ServerArchipelException {
		// Merchandise type 4 is treated as emblem, which changes the stockroom list and makes an
		// empty list fail with the emblem message.
		boolean emblem;
		List<StockRoomServicingBU> stockrooms = null;

		emblem = (pdProduct.getTypeOfMerchandise(productID) == 4);
		// The work order's business unit wins; the session's current business unit is used only
		// when the work order or its business unit is null.
		long bu_ID = -1;
		if (workorder != null && workorder.getBusinessUnit() != null) {
			bu_ID = workorder.getBusinessUnit().getID();
		} else {
			bu_ID = session.getCurrentBusinessUnit().getID();
		}
		// The returned list order is the search order: makeReservations consumes stock from
		// earlier stockrooms first.
		stockrooms = pdStockRoomServicingBU.loadAllForReservation(bu_ID, false, emblem, preferredStockRoomId,
				useStockRoomPriority);

		// 1 = requested size
		int settingReserveUnfinishedSize = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RESERVEUNFINISHEDSIZE");
		boolean settingFixedGradeReservation = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FIXEDGRADERESERVATION");
		int uniqueItemReservationRule = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "UNIQUEITEMRESERVATIONRULE");

		// Throws when no stockroom serves the business unit, so nothing is reserved in that case.
		StockRoom purchaseStockroom = getPurchaseStockroomForReservation(stockrooms, emblem, preferredStockRoomId,
				useStockRoomPriority, bu_ID);

		// Reservations go through the related customer when one exists, so its customer-owned
		// stock is the one searched.
		if (customerID > 0) {
			Customer customerRelated = pdCustomer.getCustomerRelatedInfo(customerID);

			if (customerRelated != null) // reserve through the related customer
				customerID = customerRelated.getID();
		}

		// stockTypeLevel f(customerID) = (customer owned, non customer owned, global)
		// or (global) respectively
		ArrayList<String> stockTypeLevel = new ArrayList<>();

		// With a customer the levels are own stock ("Y"), non-owned stock of that customer ("N")
		// and global ("G"); makeReservations turns "G" into non-owned with customer -1. Without a
		// customer only "G" is tried.
		if (customerID > 0) {
			stockTypeLevel.add("Y");
			stockTypeLevel.add("N");
			stockTypeLevel.add("G");
		} else {
			stockTypeLevel.add("G");
		}

		List<String> uniqueLevel = new ArrayList<>();

		// Unique-coded lines try unique stock first and then fall back to non-unique; other lines
		// try non-unique only.
		if (unique) {
			uniqueLevel.add("Y");
			uniqueLevel.add("N");
		} else {
			uniqueLevel.add("N");
		}

		List<QualityGrade> qualities = new ArrayList<>();
		qualities = pdQualityGrade.getAllApplicableQualityGrades(grade.getID());

		if (ssGradeOverUniquelyCoded == 1)
			qualities.add(0, grade);

		// With setting 2 the requested grade alone is tried across all stockrooms first; its
		// leftover then goes through the applicable-grades pass below. Other values than 1 and 2
		// neither prepend nor run this pass.
		if (ssGradeOverUniquelyCoded == 2) {
			List<QualityGrade> qualityList = new ArrayList<>();
			qualityList.add(0, grade);
			quantity = makeReservations(workorder, workOrderLineID, productID, sizeID, unique, modifyYN, quantity,
					customerID, useStockRoomPriority, settingReserveUnfinishedSize, uniqueItemReservationRule,
					settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel,
					qualityList, false, hasPSPOOS, includeBackOrderInAvailableCalc, forceRecalculation);
		}

		// Receives the leftover of the previous pass, or the full quantity when no earlier pass
		// ran.
		quantity = makeReservations(workorder, workOrderLineID, productID, sizeID, unique, modifyYN, quantity,
				customerID, useStockRoomPriority, settingReserveUnfinishedSize, uniqueItemReservationRule,
				settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel, qualities,
				false, hasPSPOOS, includeBackOrderInAvailableCalc, forceRecalculation);

		// reserve the remaining quantity
		SizeUtility sizeUtility = Main.getBean(SizeUtility.class);

		// The first grade in the list and the purchase stockroom's record (created if missing)
		// anchor the backorder; it is synchronized even when the leftover is 0. An empty grade
		// list skips the backorder step.
		if (hasAdvancedPurchasing) {
			if (qualities != null && !qualities.isEmpty()) {
				StockReservationPerGrade srpg = getSRGForReservation(purchaseStockroom.getID(), productID, sizeID,
						false, customerID, qualities.get(0).getID());
				Main.getBean(BackOrderProcessing.class).synchronizeBackOrderWOL(unique, workOrderLineID, srpg,
						(int) quantity, qualities.get(0), forceRecalculation);
			}
		} else {
			// Without advanced purchasing, the leftover is reserved on the purchase stockroom,
			// possibly beyond available stock.
			reserveQuantityRemaining(workorder, workOrderLineID, productID, sizeID, unique, modifyYN, quantity,
					customerID, useStockRoomPriority, settingReserveUnfinishedSize, uniqueItemReservationRule,
					settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel,
					sizeUtility.getStandardSize(), sizeUtility.getUnfinishedSize(), qualities, false, quantity,
					hasPSPOOS, includeBackOrderInAvailableCalc);
		}
	}

	/**
	 * Same search with forceRecalculation false; its result is not returned, which is how
	 * reserveQuantityRemaining calls it for a phase-in product.
	 */
	private void makeReservations(WorkOrder workorder, long workOrderLineID, long productID, long sizeID,
			boolean unique, boolean modifyYN, long quantity, long customerID, boolean useStockRoomPriority,
			int settingReserveUnfinishedSize, int uniqueItemReservationRule, boolean settingFixedGradeReservation,
			List<StockRoomServicingBU> stockrooms, StockRoom purchaseStockroom, ArrayList stockTypeLevel,
			List<String> uniqueLevel, List<QualityGrade> qualities, boolean runningForPhaseInProduct, boolean hasPSPOOS,
			int includeBackOrderInAvailableCalc) throws ServerArchipelException {
		makeReservations(workorder, workOrderLineID, productID, sizeID, unique, modifyYN, quantity, customerID,
				useStockRoomPriority, settingReserveUnfinishedSize, uniqueItemReservationRule,
				settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel, qualities,
				runningForPhaseInProduct, hasPSPOOS, includeBackOrderInAvailableCalc, false);
	}

	/**
	 * Returns the quantity still unreserved. Every loop stops once quantity reaches 0 except the
	 * size loop, whose inner loops then exit at once; each reservation also returns early when
	 * quantity hits 0.
	 */
	private long makeReservations(WorkOrder workorder, long workOrderLineID, long productID, long sizeID,
			boolean unique, boolean modifyYN, long quantity, long customerID, boolean useStockRoomPriority,
			int settingReserveUnfinishedSize, int uniqueItemReservationRule, boolean settingFixedGradeReservation,
			List<StockRoomServicingBU> stockrooms, StockRoom purchaseStockroom, ArrayList stockTypeLevel,
			List<String> uniqueLevel, List<QualityGrade> qualities, boolean runningForPhaseInProduct, boolean hasPSPOOS,
			int includeBackOrderInAvailableCalc, boolean forceRecalculation) throws ServerArchipelException {
		// Only the first stockroom is searched over every size from SizeUtility; after it the list
		// is cut to the first size and the unfinished size.
		boolean firstStock = true;

		SizeUtility sizeUtility = Main.getBean(SizeUtility.class);
		// The candidate sizes depend on whether the work order has a wearer employment.
		sizeUtility.determineSizes(productID, sizeID, (workorder.getWearerEmployment() != null));

		List<SizeDefinition> sizes = sizeUtility.getSizes();
		SizeDefinition unfinishedSize = sizeUtility.getUnfinishedSize();

		// for each stock room look for each size ordered on workorder
		for (Iterator<StockRoomServicingBU> itStockrooms = stockrooms.iterator(); itStockrooms.hasNext()
				&& quantity > 0;) {
			StockRoomServicingBU stockroom = itStockrooms.next();

			for (Iterator itSize = sizes.iterator(); itSize.hasNext();) {
				SizeDefinition sizeDefinition = (SizeDefinition) itSize.next();

				for (Iterator itStockType = stockTypeLevel.iterator(); itStockType.hasNext()
						&& quantity > 0;) {
					// "G" is searched as non-owned stock with customer -1; "Y" and "N" keep the
					// customer id, so "N" means non-owned stock defined for that customer.
					String customerOwned = (String) itStockType.next();

					long localCustomerId = customerID;
					if ("G".equals(customerOwned)) {
						customerOwned = "N";
						localCustomerId = -1;
					}

					for (Iterator itUniqueLevel = uniqueLevel.iterator(); itUniqueLevel.hasNext()
							&& quantity > 0;) {
						String uniqueType = (String) itUniqueLevel.next();

						// Without a stock definition for this stockroom, size, ownership and
						// customer, no grade can be reserved here; the lookup is repeated per
						// unique level with the same arguments.
						StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(
								stockroom.getID(), productID, sizeDefinition.getID(), "Y".equals(customerOwned),
								localCustomerId);

						if (sdi == null) {
							continue;
						}

						for (Iterator itQualities = qualities.iterator(); itQualities.hasNext()
								&& quantity > 0;) {
							QualityGrade qg = (QualityGrade) itQualities.next();

							// With fixed grade reservation on, a customer-related line takes only
							// new-garment grades from global stock; the skip applies only when
							// three levels exist, so a line with only "G" still takes any grade.
							if (localCustomerId < 0 && stockTypeLevel.size() == 3
									&& ("N".equals(customerOwned)) && !qg.isNewGarment()
									&& settingFixedGradeReservation) {
								continue;
							}

							StockReservationPerGrade srg = pdStockReservationPerGrade
									.getStockReservationPerGrade(sdi.getID(), qg.getID());

							if (srg == null) {
								continue;
							}

							long m_available = 0;
							long m_reserve = 0;

							// get info for stock values
							StockReservationPerGrade srg_qty = null;
							// The stock quantity record supplies ordered/non-unique totals;
							// reserved counters are read from srg. No record means nothing to
							// reserve in this grade.
							srg_qty = pdStockQuantity.getAvailableStockQuantity(srg.getID(),
									true);
							if (srg_qty == null) // no stock quantity
								continue;

							// PSPOOS
							if (hasPSPOOS) {
								OOSRestriction oor = pdStockReservationPerGrade
										.getRestrictionForOOSAction(stockroom.getID(), productID,
												sizeDefinition.getID(), qg.getID(), "Y".equals(customerOwned),
												localCustomerId, 4L);

								if (oor != null && oor.getID() == 2L)
									continue;
							}

							if ("Y".equals(uniqueType)) {
								// For modified lines, non-unique stock not yet taken by
								// modification reservations is used first and recorded as stock
								// type 3; the rest then continues against unique stock.
								if (modifyYN) {
									m_available = srg_qty.getQtyNonUnique() - srg.getQtyUniqueWithModifReserved();
									if (m_available > 0) {
										m_reserve = Math.min(m_available, quantity);

										srg.setQtyUniqueWithModifReserved(
												srg.getQtyUniqueWithModifReserved() + m_reserve);
										pdStockReservationPerGrade.storeInfo(srg);
										createWorkOrderLineReservation(workOrderLineID, m_reserve, srg, 3);
										quantity -= m_reserve;

										if (quantity == 0)
											return quantity;
									}
								}

								// Unique availability is unique ordered minus unique reserved,
								// e.g. 10 − 7 = 3; a need of 5 reserves 3 and leaves 2 for the
								// next grade, level or stockroom.
								m_available = srg_qty.getQtyUniqueOrdered() - srg.getQtyUniqueReserved();

								// Backorder allocations already promised on this record are taken
								// off, so availability can drop to zero or below and the record is
								// skipped.
								if (includeBackOrderInAvailableCalc == 1) {
									// subtract backorder qty for item
									m_available = m_available
											- pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(srg.getID(), 2)
											- pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(
													srg.getID(), 1);
								}

								// The counter is stored before the reservation row is written, and
								// stock type 2 matches the counter that decreaseQuantityReserved
								// lowers for type 2 rows.
								if (m_available > 0) {
									m_reserve = Math.min(m_available, quantity);
									srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() + m_reserve);
									pdStockReservationPerGrade.storeInfo(srg);
									createWorkOrderLineReservation(workOrderLineID, m_reserve, srg, 2);
									quantity -= m_reserve;

									if (quantity == 0)
										return quantity;
								}
							} else {
								// Non-unique availability is non-unique ordered minus non-unique
								// reserved; the row uses stock type 1, paired with the non-unique
								// counter.
								m_available = srg_qty.getQtyNonUniqueOrdered() - srg.getQtyNonUniqueReserved();

								if (includeBackOrderInAvailableCalc == 1) {
									// subtract backorder qty for item
									m_available = m_available
											- pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(srg.getID(), 1)
											- pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(
													srg.getID(), 1);
								}

								if (m_available > 0) {
									m_reserve = Math.min(m_available, quantity);

									srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() + m_reserve);
									pdStockReservationPerGrade.storeInfo(srg);

									createWorkOrderLineReservation(workOrderLineID, m_reserve, srg, 1);
									quantity -= m_reserve;
									if (quantity == 0)
										return quantity;
								}
							}
						}
					}
				}
			}

			if (firstStock) {
				// Keeps the first size from SizeUtility, which the standard-size logic treats as
				// the size to use beyond the first stockroom.
				SizeDefinition size = sizes.get(0);

				sizes.clear(); // clear the list of sizes and only add the standard and the unfinished

				sizes.add(size);

				if (unfinishedSize != null)
					sizes.add(unfinishedSize);

				firstStock = false;
			}
		}
		return quantity;
	}

	/**
	 * Places the quantity that no stockroom could cover onto the purchase stockroom. A first block
	 * reserves on an existing record of the chosen size; a second block handles what the first
	 * couldn't, creating the record when missing, and can throw on OOS restrictions.
	 */
	private void reserveQuantityRemaining(WorkOrder workorder, long workOrderLineID, long productID, long sizeID,
			boolean unique, boolean modifyYN, long quantity, long customerID, boolean useStockRoomPriority,
			int settingReserveUnfinishedSize, int uniqueItemReservationRule, boolean settingFixedGradeReservation,
			List<StockRoomServicingBU> stockrooms, StockRoom purchaseStockroom, ArrayList stockTypeLevel,
			List<String> uniqueLevel, ProductSize standardSize, SizeDefinition unfinishedSize,
			List<QualityGrade> qualities, boolean runningForPhaseInProduct, long requestedQty, boolean hasPSPOOS,
			int includeBackOrderInAvailableCalc) throws ServerArchipelException {
		// try the phase-in product first
		if (quantity > 0 && hasPHASEINOUTPLPC && !runningForPhaseInProduct) {
			// Only runs on the first call; the phase-in pass is made with runningForPhaseInProduct
			// true, so a conversion is tried at most once.
			ProductConversionSize pcs = getProductConversionSize(workorder, workOrderLineID, productID);

			if (pcs != null) {
				// When a conversion exists, the leftover is searched on the destination product
				// and size and the method returns, so the purchase stockroom blocks below don't
				// run whatever that search leaves.
				makeReservations(workorder, workOrderLineID, pcs.getProductConversion().getDestinationProduct().getID(),
						pcs.getDestinationSizeDefinition().getID(), unique, modifyYN, quantity, customerID,
						useStockRoomPriority, settingReserveUnfinishedSize, uniqueItemReservationRule,
						settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel,
						qualities, true, hasPSPOOS, includeBackOrderInAvailableCalc);

				return;
			}
		}

		boolean v_ReserveUniqueYN = unique;

		// size to reserve on: standard size, else requested size (RESERVEUNFINISHEDSIZE=1), else unfinished size
		long sizeSDI = (standardSize != null ? standardSize.getID()
				: (settingReserveUnfinishedSize == 1 ? sizeID
						: (unfinishedSize != null ? unfinishedSize.getID() : sizeID)));

		// The stock definition is looked up at the requested size and with the customer; it
		// decides the grade and the unique rule. The reservation record itself is looked up at
		// sizeSDI, non-owned, customer -1.
		if (quantity > 0) {
			StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(purchaseStockroom.getID(),
					productID, sizeID, false, customerID);

			QualityGrade qg = getQualityGradeForReservation(useStockRoomPriority, settingFixedGradeReservation,
					qualities, sdi);

			// checks unique code set in product or in supplier product
			if (uniqueItemReservationRule > 0) {
				v_ReserveUniqueYN = isReserveUnique(productID, sizeID, uniqueItemReservationRule, unique, sdi);
			}

			// A missing record leaves quantity untouched, so the second block creates it.
			StockReservationPerGrade stockreservation = pdStockReservationPerGrade
					.getStockReservationPerGrade(purchaseStockroom.getID(), productID, sizeSDI, false, -1, qg.getID());

			// PSPOOS - restriction on the purchase stockroom
			OOSRestriction oor = null;
			if (hasPSPOOS)
				oor = pdStockReservationPerGrade.getRestrictionForOOSAction(purchaseStockroom.getID(), productID,
						sizeSDI, qg.getID(), false, -1, 4L);

			// Restriction 2 leaves quantity as it is here; the second block then reports it.
			if (oor == null || oor.getID() != 2L) {
				boolean maxQtyAllowed = false;
				long maxReserve = 0;

				// Restriction 5 caps the reservation at ordered minus reserved; without it the
				// whole remainder is booked even beyond stock.
				if (oor != null && oor.getID() == 5L) {
					maxQtyAllowed = true;
				}

				if (stockreservation != null) {
					// Adds to srg's counter and returns the amount; without a cap this is the full
					// quantity, so the second block won't run.
					maxReserve = calculateMaxAllowedReservation(v_ReserveUniqueYN, maxQtyAllowed, quantity, stockreservation);

					pdStockReservationPerGrade.storeInfo(stockreservation);

					// Under a cap with nothing left to reserve, no reservation row is written.
					if (!maxQtyAllowed || maxReserve > 0) {
						createWorkOrderLineReservation(workOrderLineID, maxReserve,
								stockreservation, (v_ReserveUniqueYN ? 2 : 1));
					}

					// Without a cap the whole remainder counts as reserved; with a cap only the
					// part not reserved stays and the second block below runs for it.
					quantity -= maxReserve;
				}
			}
		}

		// Reached only when no record existed, when restriction 2 applied, or when a cap left part
		// unreserved. getSDIForReservation creates the stock definition if it is missing.
		if (quantity > 0) {
			StockDefinitionPerItem sdi = getSDIForReservation(purchaseStockroom.getID(), productID, sizeSDI, false, -1);

			QualityGrade qg = getQualityGradeForReservation(useStockRoomPriority, settingFixedGradeReservation,
					qualities, sdi);

			// checks unique code set in product or in supplier product
			if (unique && uniqueItemReservationRule != 0) {
				v_ReserveUniqueYN = isReserveUnique(productID, sizeID, uniqueItemReservationRule, unique, sdi);
			}

			StockReservationPerGrade srg = null;
			if (sdi != null) {
				srg = pdStockReservationPerGrade.getStockReservationPerGrade(sdi.getID(),
						qg.getID());
			}

			// PSPOOS - restriction on the purchase stockroom
			OOSRestriction oor = null;
			if (hasPSPOOS)
				oor = pdStockReservationPerGrade.getRestrictionForOOSAction(purchaseStockroom.getID(), productID,
						sizeSDI, qg.getID(), false, -1, 4L);

			// Restriction 2 records an OOS contact for the work order and then throws through
			// putErrorMessageInLog; the reported quantity is requestedQty minus quantity, the part
			// reserved before this point in the call.
			if (oor != null && oor.getID() == 2L) {
				long bu_ID = -1;
				if (workorder != null && workorder.getBusinessUnit() != null) {
					bu_ID = workorder.getBusinessUnit().getID();
				} else {
					bu_ID = session.getCurrentBusinessUnit().getID();
				}
				long cu_ID = (workorder != null && workorder.getCustomer() != null ? workorder.getCustomer().getID()
						: -1);
				pdContact.createWoOOSContact(bu_ID, workorder.getID(), cu_ID, session.getSysUserProfile().getID());
				putErrorMessageInLog(productID, sizeSDI, qg.getID(), 2L, requestedQty - quantity);
			}

			boolean maxQtyAllowed = (oor != null && oor.getID() == 5L);

			// A new record gets its counter filled before create, so it is stored with the
			// reserved amount already set and then carries the generated id.
			if (srg == null) { // no reservation record yet: create it

				srg = new StockReservationPerGrade();
				srg.setStockDefinitionPerItem(sdi);
				srg.setQualityGrade(qg);

				calculateMaxAllowedReservation(v_ReserveUniqueYN, maxQtyAllowed, quantity, srg);

				srg.setID(pdStockReservationPerGrade.create(srg));
			} else {

				calculateMaxAllowedReservation(v_ReserveUniqueYN, maxQtyAllowed, quantity, srg);

				pdStockReservationPerGrade.store(srg);
			}

			// Under a cap the counter has already been raised by what fits; an OOS contact is
			// created and putErrorMessageInLog throws, so the reservation row below is reached
			// only without a cap and then records the full quantity.
			if (hasPSPOOS && maxQtyAllowed && quantity > 0) {
				long bu_ID = -1;
				if (workorder != null && workorder.getBusinessUnit() != null) {
					bu_ID = workorder.getBusinessUnit().getID();
				} else {
					bu_ID = session.getCurrentBusinessUnit().getID();
				}
				long cu_ID = (workorder != null && workorder.getCustomer() != null ? workorder.getCustomer().getID()
						: -1);
				pdContact.createWoOOSContact(bu_ID, workorder.getID(), cu_ID, session.getSysUserProfile().getID());
				putErrorMessageInLog(productID, sizeSDI, qg.getID(), 5L, requestedQty - quantity);
			}

			createWorkOrderLineReservation(workOrderLineID, quantity, srg,
					(v_ReserveUniqueYN ? 2 : 1));
		}
	}

	/**
	 * No work order means no conversion. A missing wearer employment or customer is passed as -1,
	 * which takes neither lookup branch below.
	 */
	public ProductConversionSize getProductConversionSize(WorkOrder workorder, long workOrderLineID, long productID)
			throws ServerArchipelException {
		if (workorder == null)
			return null;
		return getProductConversionSize(
				workorder.getWearerEmployment() == null ? -1 : workorder.getWearerEmployment().getID(),
				workorder.getCustomer() == null ? -1 : workorder.getCustomer().getCustomerType(), workOrderLineID,
				productID);
	}

	public ProductConversionSize getProductConversionSize(long wearerEmploymentID, int customerType,
			long workOrderLineID, long productID) throws ServerArchipelException {
		ProductConversionSize pcs = null;
		// A wearer employment takes the issue-substitute conversion; otherwise only customer type
		// 0 is converted, by merchandise type 2 or 1. Every other case returns null.
		if (wearerEmploymentID > 0) {
			pcs = pdProductConversion.getProductConversionForIssueSubstitute(workOrderLineID, 0);
		} else if (customerType == 0) {
			int typeOfMerchandise = pdProduct.getTypeOfMerchandise(productID);
			if (typeOfMerchandise == 2) {
				pcs = pdProductConversion.getProductConversionForGarment(workOrderLineID);
			} else if (typeOfMerchandise == 1) {
				pcs = pdProductConversion.getProductConversionForLinen(workOrderLineID);
			}
		}

		return pcs;
	}

	/**
	 * Always ends by throwing OutOfServiceException, so callers stop here. Restriction 2 picks the
	 * "never" text, any other value the "max" text. The codes are read by id, and all values are
	 * passed as strings, so the quantity is not locale-formatted.
	 */
	private void putErrorMessageInLog(long productID, long sizeID, long qgID, long oosRestriction, long qty)
			throws ServerArchipelException {
		String prod_code = pdProduct
				.selectOneColumnGeneric("SELECT p.code FROM product p WHERE p.product_id = " + productID).toString();

		String size_code = pdSizeDefinition
				.selectOneColumnGeneric(
						"SELECT sd.code FROM sizedefinition sd WHERE sd.sizedefinition_id = " + sizeID)
				.toString();

		String quality_code = pdQualityGrade
				.selectOneColumnGeneric("SELECT qg.code FROM qualitygrade qg WHERE qg.qualitygrade_id = " + qgID)
				.toString();

		String msg = (oosRestriction == 2L ? res.getString("msgOOSwithRestrictionNever")
				: res.getString("msgOOSwithRestrictionMax"));

		String[] values = { String.valueOf(prod_code), String.valueOf(size_code), String.valueOf(quality_code),
				String.valueOf(qty) };
		MessageFormat messageFormat = new MessageFormat(msg);
		msg = messageFormat.format(values);

		throw new OutOfServiceException(msg);
	}

	/**
	 * Adds to the unique or non unique reserved counter. With a cap the addition is limited to
	 * ordered minus reserved and floored at 0, e.g. ordered 5, reserved 7, requested 3 adds 0.
	 * Without a cap the full quantity is added even past the ordered amount. Returns the amount added.
	 */
	private long calculateMaxAllowedReservation(boolean v_ReserveUniqueYN, boolean maxQtyAllowed, long quantity,
			StockReservationPerGrade srg) {
		// The unique flag selects which pair of ordered/reserved counters on srg is changed.
		if (v_ReserveUniqueYN) {
			if (maxQtyAllowed) {
				long maxReserve = Math.min(srg.getQtyUniqueOrdered() - srg.getQtyUniqueReserved(), quantity);
				maxReserve = Math.max(maxReserve, 0); // for all quantities already reserved

				srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() + maxReserve);
				return maxReserve;
			} else
				srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() + quantity);
		} else {
			if (maxQtyAllowed) {
				long maxReserve = Math.min(srg.getQtyNonUniqueOrdered() - srg.getQtyNonUniqueReserved(), quantity);
				maxReserve = Math.max(maxReserve, 0);

				srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() + maxReserve);
				return maxReserve;
			} else
				srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() + quantity);
		}
		// Without a cap the whole quantity is returned, which the first block of
		// reserveQuantityRemaining subtracts to reach zero.
		return quantity;
	}

	/**
	 * The list must not be empty, since its last element is read unconditionally. The requested
	 * grade, taken as the first element, is used only when isReserveRequestedGrade allows it.
	 */
	private QualityGrade getQualityGradeForReservation(boolean useStockRoomPriority,
			boolean settingFixedGradeReservation, List<QualityGrade> qualities, StockDefinitionPerItem sdi) {
		QualityGrade qg = qualities.get(qualities.size() - 1); // reserve lowest grade
		boolean reservedRequestedGradeYN = false;

		reservedRequestedGradeYN = isReserveRequestedGrade(useStockRoomPriority, settingFixedGradeReservation, sdi);
		if (reservedRequestedGradeYN) { // calculate stock for grade requested
			qg = qualities.get(0);
		}
		return qg;
	}

	/**
	 * Rule 1 always gives non-unique. Otherwise a stock definition with a default supplier
	 * decides: supplier type 1 gives unique unless rule is 3; for other suppliers the supplier
	 * product's unique flag wins, or unique unless rule 3 when there is none. With no default
	 * supplier the line's own flag stays.
	 */
	private boolean isReserveUnique(long productID, long sizeID, int uniqueItemReservationRule, boolean unique,
			StockDefinitionPerItem sdi) throws ServerArchipelException {
		boolean v_ReserveUniqueYN = unique;
		// NEVER
		if (uniqueItemReservationRule == 1) {
			v_ReserveUniqueYN = false;
		}
		// CALCULATEOVERUNIQUE, SUPPLIEROVERDEFAULT
		else if (sdi != null && sdi.getDefaultSupplier() != null) {
			if (sdi.getDefaultSupplier().getSupplierType() == 1) {
				v_ReserveUniqueYN = (uniqueItemReservationRule != 3);
			} else {
				SupplierProduct sp = pdSupplierProduct.getSupplierProductForSuppProdSize(
						sdi.getDefaultSupplier().getID(), productID, sizeID);
				// check on suppplierproduct
				if (sp == null) {
					v_ReserveUniqueYN = (uniqueItemReservationRule != 3);
				} else {
					v_ReserveUniqueYN = sp.isUnique();
				}
			}
		}
		return v_ReserveUniqueYN;
	}

	private boolean isReserveRequestedGrade(boolean useStockRoomPriority, boolean settingFixedGradeReservation,
			StockDefinitionPerItem sdi) {
		// Requires all of: no stockroom priority, a default supplier of type 1 and fixed grade
		// reservation on.
		return !useStockRoomPriority
				&& sdi != null && sdi.getDefaultSupplier() != null
				&& sdi.getDefaultSupplier().getSupplierType() == 1
				&& settingFixedGradeReservation;
	}

	/**
	 * Creates WorkOrderLineReservation and add the reserved quantity to its previous
	 * reservation or create a new one
	 * 
	 * @param workOrderLineID
	 * @param m_reserve
	 * @param srg
	 * @param stockType
	 * @throws ServerArchipelException
	 */
	private void createWorkOrderLineReservation(long workOrderLineID, long m_reserve, StockReservationPerGrade srg,
			int stockType) throws ServerArchipelException {
		// The row carries the line, per-grade record and stock type;
		// insertUpdateWorkOrderLineReservation merges it into an existing matching row or inserts
		// it.
		WorkOrderLineReservation wolr = new WorkOrderLineReservation();

		wolr.setWorkOrderLineID(workOrderLineID);
		wolr.setStockReservationPerGrade(srg);
		wolr.setStocktype(stockType);
		wolr.setQuantity(m_reserve);

		insertUpdateWorkOrderLineReservation(wolr, m_reserve);
	}

	public void decreaseQuantityReserved(long workOrderLineID, long quantity) throws ServerArchipelException {
		// Lowers both rows and counters by the same quantity but passes no cancelled quantity, so
		// rows keep their size while counters drop.
		decreaseQuantityReserved(workOrderLineID, quantity, true, true);
	}

	/**
	 * Updates WorkOrderLineReservation deleting them from the previous
	 * StockReservationPerGrade reservation and from workOrderLineID, starting
	 * with the most recent reservation
	 * 
	 */
	public void decreaseQuantityReserved(long workOrderLineID, long quantity, boolean updateWorkOrderLineReservation,
			boolean updateStockReservationPerGrade) throws ServerArchipelException {
		// Passes 0 cancelled quantity, so reservation rows are stored unchanged and only counters
		// follow quantity.
		decreaseQuantityReserved(workOrderLineID, quantity, updateWorkOrderLineReservation,
				updateStockReservationPerGrade, 0);
	}

	/**
	 * Rows are processed newest sequence first. quantity lowers the per-grade counters,
	 * qtyCancelledOnWOL lowers the rows. Example: rows of 4 then 5, both amounts 6: row 4 is
	 * removed, counter −4, both amounts 2; row 5 becomes 3, counter −2, loop ends.
	 */
	public void decreaseQuantityReserved(long workOrderLineID, long quantity, boolean updateWorkOrderLineReservation,
			boolean updateStockReservationPerGrade, long qtyCancelledOnWOL) throws ServerArchipelException {
		if (isUseWorkOrderPicking(getWorkorderForWolID(workOrderLineID))) {
			return;
		}
		ArrayList reservations = getWorkOrderLineReservations(workOrderLineID);

		if (reservations == null || reservations.isEmpty()) {
			return;
		}

		for (Iterator it = reservations.iterator(); it.hasNext() && quantity > 0;) {
			WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
			StockReservationPerGrade srg = wolr.getStockReservationPerGrade();

			// Reloaded because two rows can share one record under different stock types, and an
			// earlier iteration may already have stored a new counter.
			pdStockReservationPerGrade.loadInfo(srg);

			// The row's size before editing sets how much the counter falls, so the counter change
			// doesn't depend on the row edit above.
			long wolrQtyBeforeWolrDecrease = wolr.getQuantity();

			if (updateWorkOrderLineReservation) {
				if (wolr.getQuantity() <= qtyCancelledOnWOL) {
					pdWorkOrderLineReservation.removeWorkOrderLineReservation(workOrderLineID, wolr.getStocktype(),
							srg.getID(), wolr.getSequenceNumber());
				} else {
					wolr.setQuantity(wolr.getQuantity() - qtyCancelledOnWOL);

					pdWorkOrderLineReservation.store(wolr);
				}
			}

			// Each stock type lowers its own counter: 1 non-unique, 2 unique, 3 unique with
			// modification.
			if (wolrQtyBeforeWolrDecrease <= quantity) {
				long decreaseQuantity = wolrQtyBeforeWolrDecrease;

				if (wolr.getStocktype() == 1)
					srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - decreaseQuantity);
				if (wolr.getStocktype() == 2)
					srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - decreaseQuantity);
				if (wolr.getStocktype() == 3)
					srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - decreaseQuantity);

				quantity -= decreaseQuantity;
				// The cancelled quantity still to apply falls by the same amount, never below 0.
				qtyCancelledOnWOL = Math.max(qtyCancelledOnWOL - decreaseQuantity, 0);
			} else {
				if (wolr.getStocktype() == 1)
					srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - quantity);
				if (wolr.getStocktype() == 2)
					srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - quantity);
				if (wolr.getStocktype() == 3)
					srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - quantity);

				quantity = 0;
				qtyCancelledOnWOL = 0;
			}

			// With the flag off the counter change stays in memory only.
			if (updateStockReservationPerGrade) {
				pdStockReservationPerGrade.store(srg);
			}
		}
	}

	/**
	 * Returns null for a non-positive line id or parent id, which isUseWorkOrderPicking treats as
	 * "use the plant flag".
	 */
	private WorkOrder getWorkorderForWolID(long workOrderLineID) throws ServerArchipelException {
		if (workOrderLineID <= 0)
			return null;

		long woID = pdWorkOrderLine.getParentWOID(workOrderLineID);

		if (woID <= 0)
			return null;

		WorkOrder workorder = new WorkOrder(woID);

		pdWorkOrder.loadInfo(workorder);

		// The processing stockroom is loaded so isUseWorkOrderPicking can read its id.
		if (workorder.getProcessingStockRoom() != null) {
			pdStockRoom.loadInfo(workorder.getProcessingStockRoom());
		}

		return workorder;
	}

	/**
	 * reserveQuantity is added to the quantity read by loadInfoWithCheck; other SQL errors are
	 * passed to the exception handler.
	 */
	private void insertUpdateWorkOrderLineReservation(WorkOrderLineReservation wolr, long reserveQuantity)
			throws ServerArchipelException {
		boolean insert = true;
		try {
			pdWorkOrderLineReservation.loadInfoWithCheck(wolr);
			// if found -> update = increse quantity
			wolr.setQuantity(wolr.getQuantity() + reserveQuantity);
			insert = false;

		} catch (SQLException e) {
			int sqlErrorCode = e.getErrorCode();

			// 1403 = no data found
			if (sqlErrorCode != 1403) {
				ExceptionHandlerServer.handle(e);
			}
		}

		if (insert) {
			// New rows get the next free sequence for the line, which gives
			// getWorkOrderLineReservations its newest-first order.
			wolr.setSequenceNumber(pdWorkOrderLineReservation.getLastFreeSequence(wolr.getWorkOrderLineID()));
			pdWorkOrderLineReservation.create(wolr);
		} else {
			pdWorkOrderLineReservation.store(wolr);
		}
	}

	/**
	 * @return collection of WorkOrderLineReservation sorted desc by sequence number
	 * running thru StockReservationPerGrade uses business unit 
	 */
	public ArrayList getWorkOrderLineReservations(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = new ArrayList();

		String sqlStatement = "select a.stockreservationpergrade_id,a.stocktype,a.quantity, a.sequencenumber from workorderlinereservation a, "
				+ "stockreservationpergrade b, stockdefinitionperitem c, stockroomsservicingbu d, workorder w, workorderline wl, qualitygrade q where a.workorderline_id = ? "
				+ "and a.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id "
				+ "and b.qualitygrade_id = q.qualitygrade_id and c.stockroom_id = d.stockroom_id and d.businessunit_id = w.businessunit_id and w.workorder_id = wl.workorder_id and wl.workorderline_id = a.workorderline_id "
				+ "order by a.sequencenumber desc ";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				WorkOrderLineReservation wolr = new WorkOrderLineReservation();

				wolr.setWorkOrderLineID(workOrderLineID);
				wolr.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
				wolr.setStocktype(rs.getInt(2));
				wolr.setQuantity(rs.getLong(3));
				wolr.setSequenceNumber(rs.getLong(4));

				pdStockReservationPerGrade.loadInfo(wolr.getStockReservationPerGrade());

				al.add(wolr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName());
			}
		}
		return al;
	}

	/**
	 * Reserves the unissued emblem quantity only for work orders whose status isn't 05, 40 or 30,
	 * with the stockroom module on and picking off.
	 */
	public void makeWorkOrderLineEmblemReservation(WorkOrderLineEmblem embl) throws ServerArchipelException {
		if (!useStockroomModule || !isWorkOrderStatusNew(embl.getID())) {
			return;
		}

		WorkOrder workorder = getWorkorderForWolEmblemID(embl.getID());

		if (isUseWorkOrderPicking(workorder)) {
			return;
		}

		// The work order may be null here; only a non-null work order of origin 12 is skipped.
		if (workorder != null && workorder.getOrigin() == 12)
			return;

		// get collection of stockrooms for emblems
		List<StockRoomServicingBU> stockrooms = getStockroomsForEmblemProcessing(workorder);

		// get the purchase stockroom associated with the service
		StockRoom purchaseStockroom = getPurchaseStockroomForEmblemProcessing(stockrooms);

		// get the product
		Product product = getProductForEmblemProcessing(embl);

		// only products with recorded stock
		if (product == null || !product.isRecordPassiveStock()) {
			return;
		}

		// get the size
		SizeDefinition size = getSizeForEmblemProcessing(embl);

		if (size == null) {
			return;
		}

		// get qualityGrade - new
		QualityGrade qg = getQualityGradeForEmblemProcessing();

		// Requested minus issued; zero or less skips the stockroom loop and the leftover step.
		int qtyToReserve = embl.getQtyRequested() - embl.getQtyIssued();

		// make reservations
		for (Iterator it2 = stockrooms.iterator(); it2.hasNext() && qtyToReserve > 0;) {
			StockRoom sr = (StockRoom) it2.next();

			// Emblem stock is searched as non-owned with customer 0 at the single new grade from
			// getQualityGradeForEmblemProcessing.
			StockReservationPerGrade srpg = pdStockReservationPerGrade.getStockReservationPerGrade(sr.getID(),
					product.getID(), size.getID(), false, 0, qg.getID());
			if (srpg == null) {
				continue;
			}

			// get info for stock
			StockReservationPerGrade srgQty = pdStockQuantity.getAvailableStockQuantityForEmblemReservations(srpg.getID());

			if (srgQty != null) {
				// Availability comes from the quantity record. If it covers the need, the counter
				// becomes that record's reserved plus the need and everything is reserved here.
				if (qtyToReserve <= srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved()) {
					srpg.setQtyNonUniqueReserved(srgQty.getQtyNonUniqueReserved() + qtyToReserve);

					pdStockReservationPerGrade.store(srpg);

					WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(embl.getID());
					woler.setStockReservationPerGrade(srpg);
					woler.setQuantity(qtyToReserve);

					insertUpdateWorkOrderLineEmblemReservation(woler);

					qtyToReserve = 0;
				} else {
					// Partial cover reserves all that is left and sets the counter to the full
					// non-unique total, e.g. total 10, reserved 7, need 5: 3 reserved, counter 10,
					// 2 carried to the next stockroom.
					if (srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved() > 0) {
						qtyToReserve -= (srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved());

						WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(embl.getID());
						woler.setStockReservationPerGrade(srpg);

						woler.setQuantity((int) (srgQty.getQtyNonUnique()
								- srgQty.getQtyNonUniqueReserved()));
						insertUpdateWorkOrderLineEmblemReservation(woler);

						srpg.setQtyNonUniqueReserved(srgQty.getQtyNonUnique());
						pdStockReservationPerGrade.store(srpg);
					}
				}
			}
		}

		// The leftover goes to the purchase stockroom record, created if missing: a backorder with
		// advanced purchasing, otherwise a reservation that may exceed stock.
		if (qtyToReserve > 0) {
			StockReservationPerGrade srpg = getSRGForReservation(purchaseStockroom.getID(), product.getID(),
					size.getID(), false, 0, qg.getID());
			if (hasAdvancedPurchasing) {
				Main.getBean(BackOrderProcessing.class).synchronizeBackOrderWOLE(false, embl.getID(), srpg,
						qtyToReserve, qg);
			} else {
				// Update the quantity reserved
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() + qtyToReserve);

				pdStockReservationPerGrade.store(srpg);

				WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(embl.getID());
				woler.setStockReservationPerGrade(srpg);
				woler.setQuantity(qtyToReserve);

				insertUpdateWorkOrderLineEmblemReservation(woler);
			}
		}
	}

	private WorkOrder getWorkorderForWolEmblemID(long emblemID) throws ServerArchipelException {
		if (emblemID <= 0)
			return null;

		// The returned work order carries origin and processing stockroom; the stockroom is then
		// loaded for the picking check.
		WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(emblemID);

		if (workorder != null && workorder.getProcessingStockRoom() != null) {
			pdStockRoom.loadInfo(workorder.getProcessingStockRoom());
		}

		return workorder;
	}

	private void insertUpdateWorkOrderLineEmblemReservation(WorkOrderLineEmblemReservation woler)
			throws ServerArchipelException {
		boolean insert = true;

		// Kept before loadInfo, which reads the stored quantity into woler, so the new amount can
		// be added to it.
		int qty = woler.getQuantity();

		try {
			pdWorkOrderLineEmblemReservation.loadInfo(woler, false);
			// if found -> update = increse quantity
			woler.setQuantity(qty + woler.getQuantity());

			insert = false;

		} catch (NoDataFoundException ndfe) {
			// not found -> insert
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}

		if (insert) {
			pdWorkOrderLineEmblemReservation.create(woler);
		} else {
			pdWorkOrderLineEmblemReservation.storeInfo(woler);
		}
	}

	/**
	 * @param embl
	 * @throws ServerArchipelException
	 */
	public void syncronizeEmblemReservations(WorkOrderLineEmblem embl) throws ServerArchipelException {
		// A positive difference reserves more; a negative one is first offered to the backorder,
		// whose returned value, negated, becomes diff, e.g. diff −5 and a return of 2 leave −2.
		// Only a negative result decreases reservations.
		int diff = qtyToUpdateEmblemReservations(embl);

		if (diff > 0)
			increaseEmblemReservations(embl, diff);
		else if (diff < 0) {
			if (hasAdvancedPurchasing) {
				diff = -Main.getBean(BackOrderProcessing.class).decreaseBackOrderWOLEQuantityReserved(embl.getID(),
						-diff);
			}

			if (!hasAdvancedPurchasing || diff < 0)
				decreaseEmblemReservations(embl, diff);
		}
	}

	/**
	 * Deletes WorkOrderLineEmblemReservation and remove quantity from stock reserved
	 */
	public void deleteWorkOrderLineEmblemReservation(long workOrderLineEmblemID) throws ServerArchipelException {
		if (!useStockroomModule)
			return;

		// load emblem to get quantities
		WorkOrderLineEmblem we = new WorkOrderLineEmblem(workOrderLineEmblemID);
		pdWorkOrderLineEmblem.loadInfo(we);
		// An emblem without a line passes -1, so the plant-level picking flag decides.
		if (isUseWorkOrderPicking(
				getWorkorderForWolID(we.getWorkOrderLine() != null ? we.getWorkOrderLine().getID() : -1))) {
			return;
		}

		// get reservations for emblem
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("id", 1, Long.valueOf(workOrderLineEmblemID), 9);

		List<WorkOrderLineEmblemReservation> reservations = pdWorkOrderLineEmblemReservation.getCollection(sc);

		if (reservations == null) {
			return;
		}

		for (Iterator<WorkOrderLineEmblemReservation> it2 = reservations.iterator(); it2.hasNext();) {
			WorkOrderLineEmblemReservation woler = it2.next();

			// delete wolemblem reservation
			pdWorkOrderLineEmblemReservation.removeWorkOrderLineEmblemReservation(woler);

			// update qty reserve on srpg
			StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());
			pdStockReservationPerGrade.loadInfo(srpg);

			srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() - woler.getQuantity());

			if (srpg.getQtyNonUniqueReserved() < 0)
				srpg.setQtyNonUniqueReserved(0);

			pdStockReservationPerGrade.store(srpg);
		}
	}

	/**
	 * Decrease WorkOrderLineEmblem reservation with the issued quantity and quantity
	 * to be issued provided in case that there are more emblems on the
	 * workorderline (same entry linked with two emblems)
	 *
	 * @param workOrderLineEmblemID
	 * @throws ServerArchipelException
	 */
	public void decreaseWorkOrderLineEmblemReservation(long workOrderLineEmblemID, int qtyToIssue, int qtyIssued)
			throws ServerArchipelException {
		if (!useStockroomModule)
			return;

		// load emblem to get quantities
		WorkOrderLineEmblem we = new WorkOrderLineEmblem(workOrderLineEmblemID);
		pdWorkOrderLineEmblem.loadInfo(we);

		// load position for quantity ordered
		WorkOrderLine ww = we.getWorkOrderLine();
		pdWorkOrderLine.loadInfo(ww);

		if (isUseWorkOrderPicking(getWorkorderForWolID(ww.getID()))) {
			return;
		}

		// get reservations for emblem
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("id", 1, Long.valueOf(workOrderLineEmblemID), 9);

		List<WorkOrderLineEmblemReservation> reservations = pdWorkOrderLineEmblemReservation.getCollection(sc);

		if (reservations == null) {
			return;
		}

		for (Iterator<WorkOrderLineEmblemReservation> it2 = reservations.iterator(); it2.hasNext();) {
			WorkOrderLineEmblemReservation woler = it2.next();

			pdWorkOrderLineEmblemReservation.loadInfo(woler);

			// calculate qty per piece
			int qtyPerPiece = (int) ABSNumberUtils.roundUp((double) we.getQtyRequested() / ww.getQuantityOrdered());
			int qtyToDecrease = woler.getQuantity();

			// subtract from reservation

			if (qtyToIssue > qtyIssued) {// only part issued: subtract the issued quantity
				woler.setQuantity(woler.getQuantity() - qtyIssued * qtyPerPiece);

				// delete wolemblem reservation
				if (woler.getQuantity() <= 0)
					pdWorkOrderLineEmblemReservation.removeWorkOrderLineEmblemReservation(woler);
				else {
					pdWorkOrderLineEmblemReservation.store(woler);
					qtyToDecrease = qtyIssued * qtyPerPiece;
				}
			} else {
				// When qtyToIssue is not above qtyIssued, the whole row is removed and its
				// quantity leaves the counter.
				pdWorkOrderLineEmblemReservation.removeWorkOrderLineEmblemReservation(woler);
			}

			// update qty reserve on srpg
			StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());
			pdStockReservationPerGrade.loadInfo(srpg);

			srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() - qtyToDecrease);

			// The counter is floored at 0 so repeated decreases don't go negative.
			if (srpg.getQtyNonUniqueReserved() < 0)
				srpg.setQtyNonUniqueReserved(0);

			pdStockReservationPerGrade.store(srpg);
		}
	}

	/**
	 * @param workOrderLineEmblemID
	 * @return true if the workorder status code is not 05, 40 or 30
	 * @throws ServerArchipelException
	 */
	private boolean isWorkOrderStatusNew(long workOrderLineEmblemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "select d.code from workorderlineemblem a, workorderline b, workorder c, status d "
				+ "where a.workorderlineemblem_id = ? and a.workorderline_id = b.workorderline_id "
				+ "and b.workorder_id = c.workorder_id and c.status_id = d.status_id";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineEmblemID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				String statusCode = rs.getString(1);

				return !(statusCode.equals("05")
						|| statusCode.equals("40")
						|| statusCode.equals("30"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName());
			}
		}

		return false;
	}

	/**
	 * Get StockReservationPerGrade for workorder
	 */
	public StockReservationPerGrade getSRGForReservation(long stockRoomID, long productID, long sizeID,
			boolean customerOwned, long customerID, long qualityGradeID) throws ServerArchipelException {
		StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockRoomID, productID,
				sizeID, customerOwned, customerID, qualityGradeID);

		if (srg == null) // stock definition will exists
		{
			StockDefinitionPerItem sdi = getSDIForReservation(stockRoomID, productID, sizeID, customerOwned, customerID);

			srg = new StockReservationPerGrade();
			srg.setStockDefinitionPerItem(sdi);
			srg.setQualityGrade(new QualityGrade(qualityGradeID));

			srg.setID(pdStockReservationPerGrade.create(srg));

		} else {
			StockDefinitionPerItem sdi = srg.getStockDefinitionPerItem();

			// add default details
			sdi.setProduct(new Product(productID));
			sdi.setSizeDefinition(new SizeDefinition(sizeID));
			sdi.setStockRoom(new StockRoom(stockRoomID));
			sdi.setCustomerOwned(customerOwned);

			if (customerID > 0)
				sdi.setCustomer(new Customer(customerID));
		}

		return srg;
	}

	/**
	 * A new stock definition is always non-customer-owned, whatever the customerOwned argument,
	 * with both max quantities at 999. The default supplier is left null under advanced
	 * purchasing, otherwise filled by putDefaultSupplier.
	 */
	public StockDefinitionPerItem getSDIForReservation(long stockRoomID, long productID, long sizeID,
			boolean customerOwned, long customerID) throws ServerArchipelException {
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(stockRoomID, productID, sizeID,
				customerOwned, customerID);

		if (sdi == null) {
			sdi = new StockDefinitionPerItem();
			sdi.setStockRoom(new StockRoom(stockRoomID));
			sdi.setProduct(new Product(productID));
			sdi.setSizeDefinition(new SizeDefinition(sizeID));
			sdi.setCustomer(customerID > 0 ? new Customer(customerID) : null);
			sdi.setCustomerOwned(false);
			sdi.setMaxQtyNew(999);
			sdi.setMaxQtyUsed(999);
			if (hasAdvancedPurchasing)
				sdi.setDefaultSupplier(null);
			else
				pdStockDefinitionPerItem.putDefaultSupplier(sdi);

			sdi.setID(pdStockDefinitionPerItem.create(sdi));
		}

		return sdi;
	}

	/*
	 * load stockrooms for reservations (emblems or garments) checking workorder
	 * returns collection servicing business units of workorder/current
	 */
	public List<StockRoomServicingBU> getStockroomsForReservations(WorkOrder workOrder, WorkOrderLine workOrderLine)
			throws ServerArchipelException {
		boolean emblem = (pdProduct.getTypeOfMerchandise(workOrderLine.getProduct().getID()) == 4);
		long bu_ID = -1;
		if (workOrder != null && workOrder.getBusinessUnit() != null) {
			bu_ID = workOrder.getBusinessUnit().getID();
		} else {
			bu_ID = session.getCurrentBusinessUnit().getID();
		}

		boolean useStockRoomPriority = systemSettingsAndModulesMgr
				.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
		if (workOrder != null
				&& (workOrder.getOrigin() == 8 || workOrder.getOrigin() == 9))
			useStockRoomPriority = false;

		long preferredStockRoomId = (workOrder != null && workOrder.getProcessingStockRoom() != null
				? workOrder.getProcessingStockRoom().getID()
				: -1);

		return pdStockRoomServicingBU.loadAllForReservation(bu_ID, false, emblem, preferredStockRoomId,
				useStockRoomPriority);
	}

	/*
	 * find purchase stockroom within list in a way that can be used to reserve in
	 * case when qty is not enough on stockrooms and is not OOS restriction never
	 */
	public StockRoom getPurchaseStockroomForReservation(List<StockRoomServicingBU> stockrooms, boolean emblem,
			long preferredStockRoomID, boolean useStockRoomPriority, long buID) throws ServerArchipelException {
		if (stockrooms == null || stockrooms.isEmpty()) {
			if (emblem) {
				ExceptionHandlerServer
						.addToLogOnly(res.getString("msgNoStockRoomForEmblems") + ", for BusinessUnit= "
								+ session.getCurrentBusinessUnit().getID() + ", preferredStockRoomId= "
								+ preferredStockRoomID + ", useStockRoomPriority= " + useStockRoomPriority + "bu_ID="
								+ buID);
				throw new ServerArchipelException(res.getString("msgNoStockRoomForEmblems"));
			} else {
				if (preferredStockRoomID != -1 && !useStockRoomPriority) {
					StockRoom preferredStockRoom = new StockRoom(preferredStockRoomID);
					pdStockRoom.loadInfo(preferredStockRoom);

					BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(buID);
					throw new ServerArchipelException(MessageFormat
							.format(res.getString("msgStockRoomNotServicingBu"),
									new Object[] { preferredStockRoom.getCode(), bu.getCode() }));
				} else {
					throw new ServerArchipelException(
							"There are no stockrooms atached to current business unit !");
				}
			}
		}

		// find purchase stockroom within list
		StockRoom purchaseStockroom = null;

		// There is no break, so the last purchase stockroom in list order is chosen; with none the
		// first element is used.
		for (StockRoom stockroom : stockrooms) {
			StockRoomServicingBU sr = (StockRoomServicingBU) stockroom;
			if (sr.isPurchaseStockroom()) {
				purchaseStockroom = sr;
			}
		}

		if (purchaseStockroom == null) {
			purchaseStockroom = stockrooms.get(0);
		}

		return purchaseStockroom;
	}

	/**
	 * @param embl
	 * @param decreaseQty
	 * @throws ServerArchipelException
	 */
	public void decreaseEmblemReservations(WorkOrderLineEmblem embl, int decreaseQty) throws ServerArchipelException {
		// get reservations for emblem
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("id", 1, Long.valueOf(embl.getID()), 9);

		List<WorkOrderLineEmblemReservation> reservations = pdWorkOrderLineEmblemReservation.getCollection(sc);

		if (reservations == null) {
			return;
		}

		for (Iterator<WorkOrderLineEmblemReservation> it2 = reservations.iterator(); it2.hasNext()
				&& decreaseQty != 0;) {
			WorkOrderLineEmblemReservation woler = it2.next();

			// A row at least as large as the remainder absorbs all of it; a row reduced to 0 is
			// removed, otherwise stored.
			if (woler.getQuantity() >= -decreaseQty) {
				woler.setQuantity(woler.getQuantity() + decreaseQty);

				if (woler.getQuantity() == 0)
					pdWorkOrderLineEmblemReservation.removeWorkOrderLineEmblemReservation(woler);
				else
					pdWorkOrderLineEmblemReservation.storeInfo(woler);

				// update qty reserve on srpg
				StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() + decreaseQty);

				pdStockReservationPerGrade.store(srpg);

				decreaseQty = 0;
			} else {
				pdWorkOrderLineEmblemReservation.removeWorkOrderLineEmblemReservation(woler);

				StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());
				pdStockReservationPerGrade.loadInfo(srpg);
				srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() - woler.getQuantity());

				pdStockReservationPerGrade.store(srpg);

				decreaseQty += woler.getQuantity();
			}
		}
	}

	/**
	 * 
	 * @param embl
	 * @param increaseQty
	 * @throws ServerArchipelException
	 */
	private void increaseEmblemReservations(WorkOrderLineEmblem embl, int increaseQty) throws ServerArchipelException {
		// Overwrites the passed emblem's requested and issued values so that
		// makeWorkOrderLineEmblemReservation reserves exactly increaseQty; the caller's object
		// keeps these values.
		embl.setQtyRequested(increaseQty);
		embl.setQtyIssued(0);
		makeWorkOrderLineEmblemReservation(embl);
	}

	/**
	 * @param embl
	 * @return difference of piles: qty that need to be reserved - qty reserved
	 * @throws ServerArchipelException
	 */
	private int qtyToUpdateEmblemReservations(WorkOrderLineEmblem embl) throws ServerArchipelException {
		// Returns 0 whenever a guard fails, so syncronizeEmblemReservations then does nothing.
		int diff = 0;

		if (!useStockroomModule || !isWorkOrderStatusNew(embl.getID())) {
			return diff;
		}

		WorkOrder workorder = getWorkorderForWolEmblemID(embl.getID());

		if (isUseWorkOrderPicking(workorder)) {
			return diff;
		}
		// get the product and size
		Product product = null;
		SizeDefinition size = null;

		// A template line, when present, supplies product and size instead of the emblem's own.
		if (embl.getEmblemTemplateLine() != null) {
			pdEmblemTemplateLine.loadInfo(embl.getEmblemTemplateLine());

			product = embl.getEmblemTemplateLine().getProduct();
			size = embl.getEmblemTemplateLine().getSizeDefinition();
		} else {
			product = embl.getProduct();
			size = embl.getSizeDefinition();
		}

		if (product == null || size == null) {
			return diff;
		}

		pdProduct.loadInfo(product);

		if (!product.isRecordPassiveStock()) {
			return diff;
		}

		int qtyToBeReserved = embl.getQtyRequested() - embl.getQtyIssued();

		int qtyReserved = pdWorkOrderLineEmblemReservation.getQuantityReserved(embl.getID());

		// Backorder quantity counts as reserved, so a backordered amount is not reserved again.
		if (hasAdvancedPurchasing) {
			BackOrderWOLE bWOLE = pdBackOrderWOLE.getBackOrderWOLE(embl.getID());
			if (bWOLE != null)
				qtyReserved += bWOLE.getQuantity();
		}

		// negative -> decrease, positive -> increase
		diff = qtyToBeReserved - qtyReserved;
		return diff;
	}

	/**
	 * load stockrooms for emblems checking workorder returns collection servicing
	 * business units of workorder/current
	 */
	public List<StockRoomServicingBU> getStockroomsForEmblemProcessing(WorkOrder workorder)
			throws ServerArchipelException {
		// Without a work order the session's business unit is used with priority on and no
		// preferred stockroom.
		boolean useStockRoomPriority = true;
		long preferredStockRoomId = -1;
		long BUId = session.getCurrentBusinessUnit().getID();
		// workorder can be null
		if (workorder != null) {
			useStockRoomPriority = systemSettingsAndModulesMgr
					.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
			if (workorder.getOrigin() == 8 || workorder.getOrigin() == 9) {
				useStockRoomPriority = false;
			}
			StockRoom preferredStockRoom = workorder.getProcessingStockRoom();
			preferredStockRoomId = (preferredStockRoom != null ? preferredStockRoom.getID() : -1);

			BUId = workorder.getBusinessUnit().getID();
		}

		List<StockRoomServicingBU> stockrooms = pdStockRoomServicingBU.loadAllForEmblems(BUId, preferredStockRoomId,
				useStockRoomPriority);

		if (stockrooms == null || stockrooms.isEmpty()) {
			ExceptionHandlerServer
					.addToLogOnly(res.getString("msgNoStockRoomForEmblems") + ", for BusinessUnit= "
							+ session.getCurrentBusinessUnit().getID() + ", preferredStockRoomId= "
							+ preferredStockRoomId + ", useStockRoomPriority= " + useStockRoomPriority);
			throw new ServerArchipelException(res.getString("msgNoStockRoomForEmblems"));
		}

		return stockrooms;
	}

	/*
	 * find purchase stockroom within list in a way that can be used to reserve in
	 * case when qty is not enough on stockrooms and is not OOS restriction never
	 */
	public StockRoom getPurchaseStockroomForEmblemProcessing(List<StockRoomServicingBU> stockrooms) {
		// find purchase stockroom within list
		StockRoom purchaseStockroom = null;

		// Takes the first purchase stockroom, unlike the garment version which keeps the last;
		// with none the first element is used, so the list must not be empty.
		for (StockRoomServicingBU sr : stockrooms) {
			if (sr.isPurchaseStockroom()) {
				purchaseStockroom = sr;
				break;
			}
		}

		if (purchaseStockroom == null) {
			purchaseStockroom = stockrooms.get(0);
		}

		return purchaseStockroom;
	}

	/* get product for emblem processing from emblem or emblem template line */
	public Product getProductForEmblemProcessing(WorkOrderLineEmblem embl) throws ServerArchipelException {
		Product product = null;

		if (embl.getEmblemTemplateLine() != null) {
			pdEmblemTemplateLine.loadInfo(embl.getEmblemTemplateLine());

			product = embl.getEmblemTemplateLine().getProduct();
		} else {
			product = embl.getProduct();
		}

		// Loaded so the stock recording flag is current; a product that doesn't record passive
		// stock comes back as null.
		if (product != null) {
			pdProduct.loadInfo(product);
		}

		// check if record stock
		if (product != null && !product.isRecordPassiveStock()) {
			product = null;
		}
		return product;
	}

	/* get size for emblem processing from emblem or embl template line */
	public SizeDefinition getSizeForEmblemProcessing(WorkOrderLineEmblem embl) throws ServerArchipelException {
		SizeDefinition size = null;

		if (embl.getEmblemTemplateLine() != null) {
			pdEmblemTemplateLine.loadInfo(embl.getEmblemTemplateLine());

			size = embl.getEmblemTemplateLine().getSizeDefinition();
		} else {
			size = embl.getSizeDefinition();
		}

		return size;
	}

	/* get quality grade for emblem processing */
	public QualityGrade getQualityGradeForEmblemProcessing() throws ServerArchipelException {
		QualityGrade qg = null;
		// The first grade returned for priority 2 is used; an empty result throws with the key
		// text as message.
		ArrayList grades = pdQualityGrade.getQualityGradesWithHigherPriority(2);

		if (grades == null || grades.isEmpty()) {
			// no quality grade found
			throw new ServerArchipelException("msgNoQualityGrade1");
		} else {
			qg = (QualityGrade) grades.get(0);
		}

		return qg;
	}

	/**
	 * Synchronize, recalculate reservations
	 * 
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void recalculateReservations(CallbackObject pl, ArrayList workOrders, String dialogCode)
			throws ServerArchipelException {
		recalculateReservations(pl, workOrders, dialogCode, false);
	}

	/**
	 * For each work order: releases its reservations, stamps the reservation time, then
	 * re-reserves lines and emblems. Work orders with a printed pick list are skipped unless
	 * flagged for recalculation.
	 */
	public void recalculateReservations(CallbackObject pl, List<WorkOrder> workOrders, String dialogCode, 
			boolean forceRecalculation) throws ServerArchipelException {
		ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", session.getLocale());

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
				"RecalculateReservations", session, true);

		proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR") + "\n");
		proxyPL.startProcess();

		Iterator<WorkOrder> it = null;
		Iterator<WorkOrderLine> itWOL = null;
		WorkOrder wo = null;
		WorkOrderLine wol = null;

		// Sets this instance's flags from the session's plant before any reservation runs.
		initialize(session.getCurrentBusinessUnit().getPlant());

		proxyPL.setNoOfUnitsBar(workOrders.size());

		try {
			it = workOrders.iterator();

			while (it.hasNext()) {
				wo = it.next();

				pdWorkOrder.load(wo);
				if (wo.isPickListPrinted() && !wo.isRecalculateReservations()) {
					proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " "
							+ wo.getWorkOrderNumber() + "\n ");
					continue;
				}

				proxyPL.setMessage(
						"\n" + resWO.getString("msgRemovedForWO") + " " + wo.getWorkOrderNumber()
								+ " " + resWO.getString("msgCustomerLC") + " "
								+ (wo.getCustomer() != null ? "" + wo.getCustomer().getNumber() : " ") + " "
								+ resWO.getString("msgWearerLC") + " "
								+ (wo.getWearerEmployment() != null
										? "" + wo.getWearerEmployment().getWearer().getWearerNumber()
										: " ")
								+ " " + resWO.getString("msgEmploymentLC") + " "
								+ (wo.getWearerEmployment() != null ? "" + (wo.getWearerEmployment().getSequenceNumber() + 1) : " "));

				// All reservations of the work order are released first, so the passes below start
				// from no reservations.
				decreaseStockReservationPerGradeForWorkOrder(wo.getID());

				pdWorkOrder.updateColumn("WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(),
						Timestamp.valueOf(LocalDateTime.now()), Types.TIMESTAMP);
				
				// Lines are re-reserved only when deliverFrom is 2, matching the guard in
				// makeWorkOrderLineReservation.
				if (wo.getAllWorkOrderLines() != null && wo.getDeliverFrom() == 2L) {
					itWOL = wo.getAllWorkOrderLines().iterator();

					proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());

					while (itWOL.hasNext()) {
						proxyPL.setMessage(
								"\n" + resWO.getString("msgRecalculateWOR") + " " + wo.getWorkOrderNumber()
										+ " " + resWO.getString("msgCustomerLC") + " "
										+ (wo.getCustomer() != null ? "" + wo.getCustomer().getNumber() : " ") + " "
										+ resWO.getString("msgWearerLC") + " "
										+ (wo.getWearerEmployment() != null
												? "" + wo.getWearerEmployment().getWearer().getWearerNumber()
												: " ")
										+ " " + resWO.getString("msgEmploymentLC") + " "
										+ (wo.getWearerEmployment() != null ? "" + (wo.getWearerEmployment().getSequenceNumber() + 1) : " "));
						wol = itWOL.next();

						// The in-memory line is lowered by the filled quantity, so already filled
						// pieces are not reserved again, e.g. 10 ordered, 4 filled, 1 cancelled
						// reserves 5.
						wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());

						makeWorkOrderLineReservation(wol, wo, false, forceRecalculation);

						proxyPL.incrementSubUnitsBar();
					}

					// reserve emblems
					List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());

					if (emblems != null && !emblems.isEmpty()) {
						for (WorkOrderLineEmblem embl : emblems) {
							makeWorkOrderLineEmblemReservation(embl);
						}
					}
				}

				proxyPL.incrementBar();
			}
		} catch (ServerArchipelException ex) {
			if (proxyPL != null) {
				proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
			}

			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// Ends the progress listener on every path, including the early return above.
			proxyPL.endProcess(session);
		}
	}
	
	/**
	 * Reads the picking setting directly rather than this instance's field, and the processing
	 * stockroom's flag overrides it. With picking off, all line reservations are cancelled in bulk
	 * and every emblem reservation is deleted.
	 */
	public void decreaseStockReservationPerGradeForWorkOrder(long workOrderID) throws ServerArchipelException {
		boolean useWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");
		WorkOrder wo = new WorkOrder(workOrderID);

		pdWorkOrder.loadInfo(wo);

		if (wo.getProcessingStockRoom() != null) {
			pdStockRoom.loadInfo(wo.getProcessingStockRoom());
			useWorkOrderPicking = wo.getProcessingStockRoom().isUseWorkorderPicking();
		}

		if (!useWorkOrderPicking) // if not use
		{
			pdWorkOrder.updateStockReservationsPerGradeForCancel(workOrderID);

			// remove emblem reservations
			List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(workOrderID);
			if (emblems != null && !emblems.isEmpty()) {
				// A fresh bean is initialized because deleteWorkOrderLineEmblemReservation returns
				// at once unless the stockroom module flag is set.
				ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
				reserve.initialize(session.getCurrentBusinessUnit().getPlant());

				for (WorkOrderLineEmblem embl : emblems) {
					reserve.deleteWorkOrderLineEmblemReservation(embl.getID());
				}
			}
		}
	}

}
