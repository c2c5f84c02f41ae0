package obvatia.dal.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.RaggedItem;
import obvatia.callback.CallbackObject;
import obvatia.dto.garment.DTOWoReplacement;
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
 * emblem template and modifications).
 */
@Service
@Scope("prototype")
public class ReplacementRenewalProcedure {

	/** How the circulation of a replaced item is counted (1: as a difference). */
	private int diffCircMethod;

	private PDWorkOrderLine pdWorkOrderLine;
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
		Map<Long, WorkOrder> orders = new LinkedHashMap<>();
		if (dto == null || dto.getSelections() == null) {
			return new ArrayList<>();
		}
		for (ReplacementRenewal rr : dto.getSelections()) {
			WearerEmployment we = rr.getWearerEmployment();
			if (we == null) {
				continue;
			}
			WorkOrder wo = orders.get(we.getID());
			if (wo == null) {
				wo = workOrderGenerator.createWorkOrder(we, dto.getReasonCode(), dto.getRequestedDate(), dto.getReferenceNumber(), dto.getRemark(), origin,
						dto.getPriorityID() > 0 ? new OrderPriority(dto.getPriorityID()) : null, dto.getDeliverFrom());
				orders.put(we.getID(), wo);
			}
			WorkOrderLine wol = new WorkOrderLine();
			wol.setWorkOrder(wo);
			wol.setProduct(rr.getDestProduct() != null ? rr.getDestProduct() : rr.getProduct());
			wol.setSizeDefinition(rr.getDestSize() != null ? rr.getDestSize() : rr.getSize());
			wol.setFinishingMethod(rr.getDestFinishingMethod() != null ? rr.getDestFinishingMethod() : rr.getFinishingMethod());
			wol.setRequestedGrade(rr.getDestSpecialGrade());
			wol.setEmblemTemplate(rr.getDestEmblemTemplate());
			wol.setReasonCode(dto.getReasonCode());
			wol.setQuantityOrdered(Math.max(1, rr.getOrderedQty()));
			pdWorkOrderLine.create(wol);
			for (int slot = 1; rr.getDestModification(slot) != null; slot++) {
				pdWorkOrderLine.createWorkOrderLineModification(wol.getID(), slot, rr.getDestModification(slot).getID());
			}
		}
		return new ArrayList<>(orders.values());
	}
}
