/*
 * Creates, saves and lists purchase requisitions through the delegate held in
 * pdPurchaseRequisition. Generation works out each stock definition's shortage in one SQL query
 * and creates a requisition for each positive shortage, stopping early when the callback reports
 * that the process has ended. A requisition counts as open while it has no purchase order header,
 * and both the shortage and the aggregation list rely on that. Criteria values that are not given
 * default to -1, which the "? = -1 or" tests read as any.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The purchase requisitions of the stock rooms: generated for the stock definitions whose stock
 * (with what is ordered already) is below their maximum, entered by hand, and read for the
 * aggregation into purchase orders.
 */
@Service
public class PurchaseRequisitionProcessing {

	/**
	 * All reads and writes of requisitions go through this delegate.
	 */
	private PDPurchaseRequisition pdPurchaseRequisition;

	/**
	 * Makes a requisition for each stock definition of the criteria's stock room whose new stock,
	 * ordered quantity and open requisitions are below its maximum, for the difference, from its
	 * default supplier.
	 */
	public void generatePurchaseRequisitions(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		// -1 when the criteria name no stock room, which selects the stock definitions of all
		// stock rooms.
		long stockRoomID = DbUtils.conditionLong(sc, "stockRoom", -1);
		// Column 5 is the shortage: MAXQTYNEW minus, over all grades, the non-unique stock plus
		// the non-unique and unique quantities ordered, minus the open requisitions for the same
		// stock room, product and size, with nulls counted as 0. For example, a maximum of 100
		// with stock 40, ordered 20 and open requisitions 15 leaves 25. Definitions without a
		// default supplier are left out, because the requisition takes its supplier from there.
		for (Object[] row : DbUtils.queryRows("select sdi.STOCKROOM_ID, sdi.PRODUCT_LINK_ID, sdi.SIZEDEFINITION_LINK_ID, sdi.DEFAULTSUPPLIER_ID, "
				+ "nvl(sdi.MAXQTYNEW, 0) - nvl((select sum(nvl(srg.QTYNONUNIQUE, 0) + nvl(srg.QTYNONUNIQUEORDERED, 0) + nvl(srg.QTYUNIQUEORDERED, 0)) "
				+ "from STOCKRESERVATIONPERGRADE srg where srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID), 0) - nvl((select sum(pr.QUANTITY) "
				+ "from PURCHASEREQUISITION pr where pr.STOCKROOM_ID = sdi.STOCKROOM_ID and pr.PRODUCT_ID = sdi.PRODUCT_LINK_ID and pr.SIZEDEFINITION_ID = "
				+ "sdi.SIZEDEFINITION_LINK_ID and pr.PURCHASEORDERHEADER_ID is null), 0) from STOCKDEFINITIONPERITEM sdi where (? = -1 or sdi.STOCKROOM_ID = ?) "
				+ "and sdi.DEFAULTSUPPLIER_ID is not null", stockRoomID, stockRoomID)) {
			// Checked before each row: once the process has ended the loop returns, and the
			// requisitions already created stay. A null callback never stops it.
			if (pl != null && pl.isProcessEnded()) {
				return;
			}
			long shortage = DbUtils.asLong(row[4]);
			// A shortage of zero or less means enough is in stock or on order, so nothing is made.
			if (shortage > 0) {
				PurchaseRequisition pr = new PurchaseRequisition();
				pr.setStockRoomID(DbUtils.asLong(row[0]));
				pr.setProductID(DbUtils.asLong(row[1]));
				pr.setSizeDefinitionID(DbUtils.asLong(row[2]));
				pr.setSupplierID(DbUtils.asLong(row[3]));
				pr.setQuantity(shortage);
				// The needed date is the moment of generation.
				pr.setNeededDate(new Date());
				pdPurchaseRequisition.create(pr);
			}
		}
	}

	public void saveManualPurchaseRequisition(PurchaseRequisition pr, boolean isUpdate) throws ServerArchipelException {
		// isUpdate chooses store for an existing requisition and create for a new one.
		if (isUpdate) {
			pdPurchaseRequisition.store(pr);
		} else {
			pdPurchaseRequisition.create(pr);
		}
	}

	/** The open requisitions (not on a purchase order) of the criteria's stock room and supplier. */
	public List<PurchaseRequisition> getAllPurchaseRequisitionsForAggregate(SelectionCriteria sc) throws ServerArchipelException {
		// Like supplierID below, this is -1 when the condition is missing, and the query then
		// skips that test.
		long stockRoomID = DbUtils.conditionLong(sc, "stockRoom", -1);
		long supplierID = DbUtils.conditionLong(sc, "supplier", -1);
		List<PurchaseRequisition> result = new ArrayList<>();
		// Sorted by supplier, then product and size, so the requisitions for the same supplier and
		// item come one after another.
		for (long id : DbUtils.queryLongs("select PURCHASEREQUISITION_ID from PURCHASEREQUISITION where PURCHASEORDERHEADER_ID is null and (? = -1 or STOCKROOM_ID = ?) "
				+ "and (? = -1 or SUPPLIER_ID = ?) order by SUPPLIER_ID, PRODUCT_ID, SIZEDEFINITION_ID", stockRoomID, stockRoomID, supplierID, supplierID)) {
			PurchaseRequisition pr = new PurchaseRequisition(id);
			// Each requisition is loaded by its own query after the ID list has been read.
			pdPurchaseRequisition.loadInfo(pr);
			result.add(pr);
		}
		return result;
	}

	/** Whether there were changed delivery terms of aggregated requisitions to take over (they hold no more than the change itself). */
	public boolean updateAggregatedPurchaseRequsionDeliveryTerms(List<DTOSupplierOrderingTerm> changedAggPurchaseReqList) throws ServerArchipelException {
		return changedAggPurchaseReqList != null && !changedAggPurchaseReqList.isEmpty();
	}
}
