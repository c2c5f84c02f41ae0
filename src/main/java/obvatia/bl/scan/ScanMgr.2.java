package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSResourceBundle;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/*
 * This MANAGER is used to do communication between scan transactions and database
 */

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private UniqueItemLoadService uniqueItemLoadService;

	private AppServerCache appServerCache;

	private DatabaseSettingsCache databaseSettingsCache;

	private PDUniqueItem pdUniqueItem;

	private PDRaggedItem pdRaggedItem;

	private PDWearerInventory pdWearerInventory;

	private PDUniqueItemFlag pdUniqueItemFlag;

	private PDWorkOrder pdWorkOrder;

	private PDWorkOrderLine pdWorkOrderLine;

	private PDStockRoomLocation pdStockRoomLocation;

	private PDStockRoom pdStockRoom;

	private PDStandardLocationPerProduct pdStandardLocationPerProduct;

	private PDBusinessUnit pdBusinessUnit;

	@Override
	public List<StockRoomLocation> getStandardStockroomLocations(long itemId, long managingBU, long targetStockroom)
			throws ServerArchipelException {
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemId);
		return pdStockRoomLocation.getStandardStockroomLocations(ui, managingBU, targetStockroom);

	}

	@Override
	public UniqueItem getUniqueItemForReceivePushOrder(String IDCode, long managingBU, long targetStockroom,
			long workOrderID, boolean overflow) throws ServerArchipelException {
		long itemID = -1;
		// The global setting searches the code across all data. Otherwise the search is limited to
		// the current business unit, with a second lookup under the managing unit.
		if (this.databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			// check on all data
			itemID = this.pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true,
					this.getSession().getCurrentBusinessUnit().getID(), false, true);
			if (itemID > 0) {
				WorkOrder wo = this.scanService.checkPushOrder(itemID, workOrderID);
				UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(itemID);
				if (ui != null) {
					// The push order check runs before the item is loaded. Its work order is
					// attached only when the item loads; a null item is still returned to the
					// caller.
					this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
							overflow, false);
					ui.setStockDeliveryWorkOrder(wo);
				}
				return ui;
			}
		} else {
			// check on local Data
			itemID = this.pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true,
					this.getSession().getCurrentBusinessUnit().getID(), false, false);
			// check if same code exists in another BU
			long anotherItemID = -1;
			// The second lookup runs only when a positive managing business unit differs from the
			// session's business unit. A value of 0 or below, or the session's own unit, leaves
			// anotherItemID at -1.
			if (managingBU > 0 && managingBU != this.getSession().getCurrentBusinessUnit().getID()) {
				anotherItemID = this.pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, managingBU, false,
						false);
			}
			if (itemID > 0) {
				// When the code exists both locally and under the other managing business unit,
				// the receive is refused as a duplicate. The message names that unit's
				// description. If the unit cannot be loaded, no exception is raised here.
				if (managingBU > 0 && managingBU != this.getSession().getCurrentBusinessUnit().getID()
						&& anotherItemID > 0) {
					BusinessUnit bu = this.pdBusinessUnit.getBusinessUnitCodeAndDesc(managingBU);
					if (bu != null) {
						String msg = this.getResourceBundle().getString("msgDuplicateIDPushOrder1") + " "
								+ bu.getDescription() + ". "
								+ this.getResourceBundle().getString("msgDuplicateIDPushOrder2");
						throw new ServerArchipelException(msg, msg);
					}
				}
				// A negative managing business unit falls back to looking up the item by code and
				// target stockroom. SQL and other exceptions in this branch go to the server
				// handler instead of propagating.
				if (managingBU < 0) {
					long uniqueItemID = -1;
					try {
						this.pdUniqueItem.getUniqueItemForReceivePushOrder(IDCode, targetStockroom);
					} catch (SQLException e) {
						ExceptionHandlerServer.handle(e);
					}

					try {
						if (uniqueItemID > -1) {
							WorkOrder wo = this.scanService.checkPushOrder(uniqueItemID, workOrderID);
							UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(uniqueItemID);
							if (ui != null) {
								this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID,
										targetStockroom, overflow, null);
								ui.setStockDeliveryWorkOrder(wo);
							}
							return ui;
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
			} else {
				// The code is not known locally but is known under the other managing unit. That
				// item is used, and the push order is checked only when a work order id was given.
				if (anotherItemID > 0) {
					if (workOrderID > 0) {
						this.scanService.checkPushOrder(anotherItemID, workOrderID);
					}
					UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(anotherItemID);
					if (ui != null)
						this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
								overflow, null);
					return ui;
				}
				long uniqueItemID = -1;
				try {
					// Last attempt: an item already accepted for this code and target stockroom.
					// If it is not found, execution falls through to msgIDCodeNotFound.
					uniqueItemID = this.pdUniqueItem.getUniqueItemForReceivePushOrderAccepted(IDCode, targetStockroom);
				} catch (SQLException e) {
					ExceptionHandlerServer.handle(e);
				}
				if (uniqueItemID > -1) {
					UniqueItem ui = this.uniqueItemLoadService.getUniqueItem(uniqueItemID);
					if (ui != null)
						this.pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
								overflow, null);
					return ui;
				}
			}
		}

		// Reached whenever no branch above returned an item, in either the global or the local
		// lookup mode.
		throw new ServerArchipelException(this.getResourceBundle().getString("msgIDCodeNotFound"),
				this.getResourceBundle().getString("msgIDCodeNotFound"));
	}

	public PersistentObject getRagItem(String idCodeStr) throws ServerArchipelException {
		long itemID = -1;
		RaggedItem raggedItem = null;

		itemID = this.pdRaggedItem.getUniqueItemID(idCodeStr);
		// -1 means no ragged item for this code, and then null is returned.
		if (itemID != -1) {
			raggedItem = new RaggedItem(itemID);
			this.pdRaggedItem.load(raggedItem);
		}
		return raggedItem;
	}

	@AbsTransactional(throwToCaller = { ScanException.class })
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode,
			String fromStockRoomLocationLocationCode, long toStockRoomID, long toStockRoomLocationID,
			String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType,
			boolean stockCustomerRelated, boolean stockCustomerOwned, long stockRelatedCustomerID,
			boolean overflowLocation, boolean changeGrade, QualityGrade qualityGrade)
			throws ServerArchipelException, ScanException {
		long itemID = -1;
		UniqueItem uniqueItem = null;

		// Messages come from this form's bundle, in the session language and the server's default
		// country.
		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res",
				Locale.of(this.getSession().getCurrentLanguage().getCode().toLowerCase(),
						Locale.getDefault().getCountry()));

		// Only when the code resolves to an id (not -1) is the move information loaded for the
		// source stockroom. Both a missing id and a missing info result give the same not-found
		// message.
		itemID = this.pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = this.pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));

		// The destination stockroom must be serviced by the item's business unit.
		if (!this.pdStockRoom.isBUServicingStockroom(toStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));

		// Only items whose status has type "UI" and code "10" pass. Every other status is rejected
		// by the final else with msgWrongStock, after the item lookup and the business unit check
		// have already run.
		if (uniqueItem.getStatus().getStatusType().equals("UI") && uniqueItem.getStatus().getCode().equals("10")) {
			// Product and size ranges apply only when both bounds are given. They compare codes as
			// strings, so "10" sorts before "9".
			if (minProductCode != null && maxProductCode != null
					&& (uniqueItem.getProduct().getCode().compareTo(minProductCode) < 0
							|| uniqueItem.getProduct().getCode().compareTo(maxProductCode) > 0))
				throw new ScanException(res5.getString("msgWrongProduct") + " " + res5.getString("msgNotAccepted"));

			if (minSizeCode != null && maxSizeCode != null
					&& (uniqueItem.getSizeDefinition().getCode().compareTo(minSizeCode) < 0
							|| uniqueItem.getSizeDefinition().getCode().compareTo(maxSizeCode) > 0))
				throw new ScanException(res5.getString("msgWrongSize") + " " + res5.getString("msgNotAccepted"));

			// The stock grade type selects the quality rule: 1 needs a new garment; 2 rejects a
			// new garment; 2 and 3 reject a defect item that is not new; 4 needs a defect item.
			if (stockGradeType == 1 && !uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
				throw new ScanException(res5.getString("msgNotNewUniqueItem") + " " + res5.getString("msgNotAccepted"));

			if ((stockGradeType == 2 && uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				throw new ScanException(res5.getString("msgNewUniqueItem") + " " + res5.getString("msgNotAccepted"));

			if (stockGradeType == 2 || stockGradeType == 3) {
				if (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()
						&& uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem())
					throw new ScanException(
							res5.getString("msgDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));
			}
			if (stockGradeType == 4)
				if (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem())
					throw new ScanException(
							res5.getString("msgNotDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));

			// Customer checks: unrelated stock refuses owned or related items, and related stock
			// needs a related customer. A positive customer id must match the related customer
			// exactly. Owned and non-owned stock must match the item's owned flag both ways.
			if (!stockCustomerRelated && (uniqueItem.isCustomerOwned() || uniqueItem.getRelatedCustomer() != null))
				throw new ScanException(
						res5.getString("msgRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));

			if (stockCustomerRelated && uniqueItem.getRelatedCustomer() == null)
				throw new ScanException(
						res5.getString("msgNotRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));

			if (stockCustomerRelated && stockRelatedCustomerID > 0 && uniqueItem.getRelatedCustomer() != null
					&& uniqueItem.getRelatedCustomer().getID() != stockRelatedCustomerID)
				throw new ScanException(
						res5.getString("msgRelatedToAnotherCustomer") + " " + res5.getString("msgNotAccepted"));

			if (stockCustomerOwned && !uniqueItem.isCustomerOwned()) {
				throw new ScanException(
						res5.getString("msgNotOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			}
			if (stockCustomerOwned == false && uniqueItem.isCustomerOwned()) {
				throw new ScanException(res5.getString("msgOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			}

			if (!overflowLocation) {

				// The standard location check is skipped for overflow locations. The new quality
				// grade is passed only when changeGrade is set and a grade is supplied, otherwise
				// null.
				boolean b = this.pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(toStockRoomLocationID,
						stockCustomerRelated, stockRelatedCustomerID, stockCustomerOwned, false, uniqueItem,
						changeGrade && qualityGrade != null ? qualityGrade : null);
				if (!b)
					throw new ScanException(res5.getString("msgWrongLocation") + " " + res5.getString("msgNotAccepted"));
			}

			// An item without a stock room location skips both the stockroom and the location
			// comparison.
			if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID)
					throw new ScanException(
							res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID)
					throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
							+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
							+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));
			}

			return uniqueItem;
		} else {
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		}
	}

	@AbsTransactional(throwToCaller = { ScanException.class })
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode,
			String fromStockRoomLocationLocationCode, boolean calledFromCheckInMonitor, StockReservationPerGrade srg)
			throws ServerArchipelException, ScanException {
		long itemID = -1;
		UniqueItem uniqueItem = null;

		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res",
				Locale.of(this.getSession().getCurrentLanguage().getCode().toLowerCase(),
						Locale.getDefault().getCountry()));

		itemID = this.pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = this.pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));

		// Unlike the wider overload, this one checks the source stockroom against the item's
		// business unit.
		if (!this.pdStockRoom.isBUServicingStockroom(fromStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));

		// Same status gate as the wider overload: only status type "UI" with code "10" goes on to
		// the location checks. Anything else ends in msgWrongStock.
		if (uniqueItem.getStatus().getStatusType().equals("UI") && uniqueItem.getStatus().getCode().equals("10")) {
			if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID)
					throw new ScanException(
							res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
			}

			// When called from the check-in monitor, the item must be in a check-in location and match the
			// reservation's product, size and quality grade
			if (calledFromCheckInMonitor) {
				// In the check-in monitor, an item with a location must be in a location whose
				// type id is 13. Product, size and quality grade must match those of the given
				// reservation, so srg must not be null here.
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null
						&& uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().getID() != 13) {
					throw new ScanException(
							res5.getString("msgNotCheckInLocation") + " " + res5.getString("msgNotAccepted"));
				}
				if (uniqueItem.getProduct().getID() != srg.getStockDefinitionPerItem().getProduct().getID()) {
					throw new ScanException(res5.getString("msgCheckInProduct") + " " + res5.getString("msgNotAccepted"));
				}
				if (uniqueItem.getSizeDefinition().getID() != srg.getStockDefinitionPerItem().getSizeDefinition().getID()) {
					throw new ScanException(res5.getString("msgCheckInProductSize") + " " + res5.getString("msgNotAccepted"));
				}
				if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != srg.getQualityGrade().getID()) {
					throw new ScanException(res5.getString("msgCheckInQualityGrade") + " " + res5.getString("msgNotAccepted"));
				}
			}

			// An item whose last delivery note number is 0 or below is refused with
			// msgNotHaveDefaultLocation before the location comparison.
			if (uniqueItem.getLastDeliveryNoteNumber() <= 0)
				throw new ScanException(
						res5.getString("ID_Code") + " " + idCodeStr + " " + res5.getString("msgNotHaveDefaultLocation"));
			else {
				if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null
						&& uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID)
					throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
							+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
							+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
							+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));
			}

			return uniqueItem;
		} else {
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateFinishingMethodForWearerInv(long wearerEmplID, long wearerInvID, long productID, long sizeID,
			long newsizeID, long finishingMethodID, long newFinishingMethodID, long flagID, long reasonCodeId,
			boolean bUpdateUI) throws ServerArchipelException {
		// update finishing method on the unique items as well
		if (bUpdateUI)
			this.pdUniqueItem.updateFinishingMethodForWearerInv(wearerEmplID, wearerInvID, productID, sizeID,
					newsizeID, newFinishingMethodID, flagID, reasonCodeId);
		// update the related work order lines as well
		if (newFinishingMethodID != finishingMethodID) {
			// The lines are found by the old finishing method, so this lookup must use
			// finishingMethodID and not the new one.
			List<Long> workorderlines = this.pdWearerInventory.getAllNotCompletedWorkOrderLinesForWearerInventory(
					wearerEmplID, productID, sizeID, finishingMethodID);
			for (long id : workorderlines) {
				this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "FINISHINGMETHOD_ID", id,
						Long.valueOf(newFinishingMethodID), 2);
			}
		}
	}

	public long getUniqueItemID(String idCodeStr) throws ServerArchipelException {
		return this.pdUniqueItem.getUniqueItemID(idCodeStr);
	}

	public long getUniqueItemID(String idCodeStr, boolean checkOnBU) throws ServerArchipelException {
		return this.pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);
	}

	@AbsTransactional(doCommit = true)
	public PersistentObject makeUnique(CallbackObject pl, Customer customer, String idCode, boolean customerOwned,
			boolean customerRelated, NonUniqueItem nonuniqueitem, String sequence) throws ServerArchipelException {
		// The sequence argument is not passed on to the procedure.
		return Main.getBean(MakeUniqueProcedure.class).makeUnique(pl, customer, idCode, customerOwned, customerRelated,
				nonuniqueitem);
	}

	@Override
	public List<UniqueItemFlag> getAllUniqueItemFlags(long uniqueItemID, boolean justActive)
			throws ServerArchipelException {
		return this.pdUniqueItemFlag.loadAll(uniqueItemID, justActive);
	}

	@AbsTransactional(doCommit = true)
	public void storeAllUniqueItemFlags(long uniqueItemID, List<UniqueItemFlag> flags, boolean removeWorkOrder,
			boolean clearDeliveryDate) throws ServerArchipelException {
		boolean shouldDeleteReplacementAutomaticFlag = false;

		if (removeWorkOrder) {
			// The automatic flag is read from the server cache, so each call compares against the
			// same cached instance.
			Flag autoReplacementFlag = this.appServerCache.getAutoFlag(4);
			for (Iterator it = flags.iterator(); it.hasNext();) {
				UniqueItemFlag crtFlag = (UniqueItemFlag) it.next();
				// The flag list is scanned before storeAll so the decision uses the flags as the
				// caller marked them. Only a flag with db state 'D' that equals the automatic flag
				// from getAutoFlag(4) triggers the work order clean-up further down.
				if (crtFlag.getDbFlag() == 'D' && crtFlag.equals(autoReplacementFlag))
					shouldDeleteReplacementAutomaticFlag = true;
			}
		}

		// The flags are stored first. The replacement work order is then cleared only when the
		// automatic replacement flag was among the deletions found above.
		this.pdUniqueItemFlag.storeAll(uniqueItemID, flags);

		if (removeWorkOrder)
			if (shouldDeleteReplacementAutomaticFlag) {

				// A return of -1 means no work order line was cleared, so no work order status is
				// changed. Otherwise the line's WORKORDER_ID is looked up and that work order is
				// set to cancelled.
				long workOrderLineID = this.pdUniqueItem.clearReplacementWorkOrder(uniqueItemID);
				if (workOrderLineID != -1) {
					long workOrderID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "WORKORDER_ID",
							Long.valueOf(workOrderLineID));
					this.pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID);
				}

			}

		// The planned delivery date is cleared independently of the flag and work order handling.
		if (clearDeliveryDate)
			this.pdUniqueItem.clearPlannedDeliveryDate(uniqueItemID);

	}
}
