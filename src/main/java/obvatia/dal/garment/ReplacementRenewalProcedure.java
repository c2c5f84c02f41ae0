/*
 * Turns each replacement or renewal selection of the DTO into a work order line, grouped under one
 * work order per wearer employment. It returns those orders in the order they were first made. For
 * a selection that really replaces, the private replace step finds the wearer inventory being
 * replaced and links it to the line. It also sets up or overwrites the inventory of the new
 * product or size and works out the quantity; its changes to the line must happen before the line
 * is stored. After the line is created, its modifications and the replaced unique items are
 * written against the new line and work order IDs.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.RaggedItem;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDReplacementRenewal;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Replaces or renews garments of wearers: the selections (ReplacementRenewal) become work orders,
 * one per wearer employment, with a line per selection for the garment it is to become (its
 * destination product, size, finishing method and grade, else the current ones; its destination
 * emblem template and modifications). A selection that replaces (not orderOnlyNoReplace) names the
 * wearer inventory it replaces on its line (OLDWEARERINVENTORY_ID; replace option 1 for another
 * product or size) and orders its garments, else its destination maximum; another product or size
 * gets its wearer inventory with the selection's destination values. A work order (new, as the generator
 * makes it) gets the DTO's activate flag (ACTIVATEREPLACEMENTFLAG). A change into another product or size
 * of a line with a work order in progress makes none (logged: existing work order). The garments that a
 * selection replaces (its unique IDs) get the line (REPLACEMENTWORKORDERLINE_ID) and its work order
 * (UNIQUEITEM.REPLACEMENTWORKORDER_ID).
 */
@Service
@Scope("prototype")
public class ReplacementRenewalProcedure {

	/** How the circulation of a replaced item is counted (1: as a difference). */
	private int diffCircMethod;

	/**
	 * Collaborators: pdReplacementRenewal for the in-progress check, workOrderGenerator for new
	 * work orders, pdWorkOrderLine for lines and their modifications, and pdWearerInventory for
	 * the old and new wearer inventories.
	 */
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWearerInventory pdWearerInventory;
	private PDReplacementRenewal pdReplacementRenewal;
	private WorkOrderGenerator workOrderGenerator;

	public void setDiffCircMethod(int diffCircMethod) {
		this.diffCircMethod = diffCircMethod;
	}

	/**
	 * The work orders made for the selections of the DTO (of the wearer, as the user, with the
	 * origin; for the ragged item, when one is given).
	 */
	public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject progress, long wearerID, String userName, int origin, long webOrderNumber,
			boolean searchForDamageScanFlag, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
		// Keyed by wearer employment ID, so selections of the same employment share one work
		// order; the linked map keeps the order in which employments first appear, which becomes
		// the order of the returned list.
		Map<Long, WorkOrder> orders = new LinkedHashMap<>();
		// A null DTO or a null selection list yields an empty list and writes nothing.
		if (dto == null || dto.getSelections() == null) {
			return new ArrayList<>();
		}
		for (ReplacementRenewal rr : dto.getSelections()) {
			WearerEmployment we = rr.getWearerEmployment();
			// A selection without a wearer employment cannot get a work order and is passed over
			// without a log entry.
			if (we == null) {
				continue;
			}
			// a line that a work order in progress orders or replaces is not changed into another product or size again
			if (!rr.isOrderOnlyNoReplace() && (rr.getDestProduct() != null && rr.getDestProduct().getID() != rr.getProduct().getID()
					|| rr.getDestSize() != null && rr.getDestSize().getID() != rr.getSize().getID())
					&& pdReplacementRenewal.existsWorkOrdersInProgress(we.getID(), rr.getProduct().getID(), rr.getSize().getID(), -1)) {
				// The selection is only logged, not raised, so the remaining selections still get
				// their lines; this selection adds nothing to its employment's work order.
				ExceptionHandlerServer.addToLogOnly("Replacement: existing work order in progress for wearer employment " + we.getID() + ", product "
						+ rr.getProduct().getID() + ", size " + rr.getSize().getID());
				continue;
			}
			WorkOrder wo = orders.get(we.getID());
			if (wo == null) {
				// The first selection of an employment makes the work order; a priority ID of 0 or
				// less passes no priority.
				wo = workOrderGenerator.createWorkOrder(we, dto.getReasonCode(), dto.getRequestedDate(), dto.getReferenceNumber(), dto.getRemark(), origin,
						dto.getPriorityID() > 0 ? new OrderPriority(dto.getPriorityID()) : null, dto.getDeliverFrom());
				wo.setActivateReplacementFlag(dto.getActivateFlag());
				// The flag is written to the row with its own update keyed by the work order's ID,
				// as well as set on the object.
				DbUtils.update("update WORKORDER set ACTIVATEREPLACEMENTFLAG = ? where WORKORDER_ID = ?", wo.getActivateReplacementFlag(), wo.getID());
				orders.put(we.getID(), wo);
			}
			WorkOrderLine wol = new WorkOrderLine();
			wol.setWorkOrder(wo);
			// Each destination value falls back to the current one when absent, so a renewal
			// without destinations keeps product, size and finishing method; grade and emblem
			// template have no fallback.
			wol.setProduct(rr.getDestProduct() != null ? rr.getDestProduct() : rr.getProduct());
			wol.setSizeDefinition(rr.getDestSize() != null ? rr.getDestSize() : rr.getSize());
			wol.setFinishingMethod(rr.getDestFinishingMethod() != null ? rr.getDestFinishingMethod() : rr.getFinishingMethod());
			wol.setRequestedGrade(rr.getDestSpecialGrade());
			wol.setEmblemTemplate(rr.getDestEmblemTemplate());
			wol.setReasonCode(dto.getReasonCode());
			// replace runs here, before create, because it sets the old wearer inventory and
			// replace option on the line and reads the product and size set above. Math.max turns
			// 0 or less into 1, e.g. an order-only selection with ordered quantity 0 still orders
			// one.
			wol.setQuantityOrdered(Math.max(1, rr.isOrderOnlyNoReplace() ? rr.getOrderedQty() : replace(rr, we, wol)));
			pdWorkOrderLine.create(wol);
			// Modifications are read from slot 1 upward and the loop stops at the first empty
			// slot, so one after a gap is never written; wol.getID() relies on create having given
			// the line its ID.
			for (int slot = 1; rr.getDestModification(slot) != null; slot++) {
				pdWorkOrderLine.createWorkOrderLineModification(wol.getID(), slot, rr.getDestModification(slot).getID());
			}
			// the garments replaced are linked to the line and its work order, so that they are not replaced again
			for (long uniqueItemID : rr.getUniqueIDs()) {
				// Both updates use the IDs of the work order and the line, so they must stay after
				// pdWorkOrderLine.create.
				DbUtils.update("update UNIQUEITEM set REPLACEMENTWORKORDER_ID = ? where UNIQUEITEM_ID = ?", wo.getID(), uniqueItemID);
				DbUtils.update("update UNIQUEITEMNONPOOL set REPLACEMENTWORKORDERLINE_ID = ? where UNIQUEITEM_ID = ?", wol.getID(), uniqueItemID);
			}
		}
		// A copy of the map's values: only employments that got at least one line have a work
		// order here.
		return new ArrayList<>(orders.values());
	}

	/**
	 * Links the line to the wearer inventory that the selection replaces and makes (or sets) the wearer
	 * inventory of a new product or size; the quantity to order: the garments replaced, else the
	 * destination maximum.
	 */
	private int replace(ReplacementRenewal rr, WearerEmployment we, WorkOrderLine wol) throws ServerArchipelException {
		// A result of 0 or less means the wearer has no inventory of the current product and size;
		// then no old inventory is linked and nothing falls back to it.
		long oldID = pdWearerInventory.getWearerInventoryID(we.getID(), rr.getProduct().getID(), rr.getSize().getID());
		WearerInventory old = oldID > 0 ? new WearerInventory(oldID) : null;
		if (old != null) {
			pdWearerInventory.loadInfo(old);
			wol.setOldWearerInventory(old);
		}
		// The maximum comes from the destination, else from the old inventory, else stays null;
		// e.g. no destination maximum and an old inventory with maximum 4 gives 4.
		Integer max = rr.getDestMaxInventory() != null ? rr.getDestMaxInventory() : old != null ? Integer.valueOf(old.getMaxInventory()) : null;
		// True when the line's product or size, already resolved to the destination, differs from
		// the current one.
		boolean moves = wol.getProduct().getID() != rr.getProduct().getID() || wol.getSizeDefinition().getID() != rr.getSize().getID();
		// the old inventory's garments go back as those of the new product or size are issued
		wol.setReplaceOption(old != null && moves ? 1 : 0);
		if (moves) {
			// the wearer's own (ended or empty) line of the new product and size (one per employment, product and size) takes the values of a new one
			WearerInventory dest = pdWearerInventory.getWearerInventory(we.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID());
			// An existing row of that product and size is reused and overwritten; otherwise a new
			// one is built.
			WearerInventory wi = dest != null ? dest : new WearerInventory();
			wi.setWearerEmployment(we);
			wi.setProduct(wol.getProduct());
			wi.setSizeDefinition(wol.getSizeDefinition());
			// An absent finishing method is taken from the old inventory when there is one, and
			// the grade below follows the same rule; emblem template, changes per week and start
			// date are taken from the line and selection as they are.
			wi.setFinishingMethod(wol.getFinishingMethod() != null || old == null ? wol.getFinishingMethod() : old.getFinishingMethod());
			wi.setEmblemTemplate(wol.getEmblemTemplate());
			wi.setSpecialGrade(rr.getDestSpecialGrade() != null || old == null ? rr.getDestSpecialGrade() : old.getSpecialGrade());
			// A null maximum is stored as 0.
			wi.setMaxInventory(max == null ? 0 : max);
			wi.setChangesPerWeek(rr.getDestChangesPerWeek());
			wi.setDateActive(rr.getDestStartDate());
			// The end date falls back to the old inventory's, so a move keeps the old end date
			// unless the selection gives one.
			wi.setDateInActive(rr.getDestEndDate() != null ? rr.getDestEndDate() : old != null ? old.getDateInActive() : null);
			if (dest != null) {
				pdWearerInventory.store(wi);
			} else {
				pdWearerInventory.create(wi);
			}
		}
		// The quantity is the number of unique items replaced, else the maximum, else the
		// selection's ordered quantity. For example, two unique IDs give 2 even with maximum 5,
		// and no IDs with a null maximum give getOrderedQty().
		return !rr.getUniqueIDs().isEmpty() ? rr.getUniqueIDs().size() : max == null ? rr.getOrderedQty() : max;
	}
}
