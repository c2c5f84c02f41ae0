/*
 * Builds purchase orders out of a list of purchase requisitions. Requisitions that share a
 * grouping key share one new purchase order header, and the map keeps each header by its key. Each
 * requisition then adds its own order line. That line is written onto the requisition's work order
 * line, and the header ID is stored back on the requisition. The headers are returned in the order
 * they were first created.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Turns purchase requisitions into purchase orders: one order per stock room and supplier (and
 * per purchase category, unless categories may be combined), new (status 10), a line per requisition,
 * named on the requisition's work order line (if any).
 */
@Service
public class GeneratePurchaseOrdersFromPurchaseRequisitions {

	private AppServerCache appServerCache;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDPurchaseOrderLine pdPurchaseOrderLine;
	private PDPurchaseRequisition pdPurchaseRequisition;

	public List<PurchaseOrderHeader> generatePurchaseOrdersFromPRequisions(List<PurchaseRequisition> preqList, boolean allowCombinationOfPurchaseCategories)
			throws ServerArchipelException {
		// LinkedHashMap keeps the headers in the order of the first requisition of each group, so
		// the returned list follows the input.
		Map<String, PurchaseOrderHeader> orders = new LinkedHashMap<>();
		for (PurchaseRequisition pr : preqList) {
			// The key is stock room and supplier, for example "12/7". When categories may not be
			// combined, the requisition's status is appended, for example "12/7/3", so those
			// requisitions get separate orders.
			String key = pr.getStockRoomID() + "/" + pr.getSupplierID() + (allowCombinationOfPurchaseCategories ? "" : "/" + pr.getStatus());
			PurchaseOrderHeader poh = orders.get(key);
			if (poh == null) {
				poh = new PurchaseOrderHeader();
				poh.setStockRoom(new StockRoom(pr.getStockRoomID()));
				poh.setSupplier(new Supplier(pr.getSupplierID()));
				// A new header gets the ID of the "PO" status "10", looked up in the app server
				// cache.
				poh.setStatus(new Status(appServerCache.getStatusID("PO", "10", Locale.getDefault())));
				// The next number is one above the highest existing PURCHASEORDERNUMBER. nvl makes
				// it 1 when the table is empty.
				poh.setPurchaseOrderNumber((int) DbUtils.queryLong(1, "select nvl(max(PURCHASEORDERNUMBER), 0) + 1 from PURCHASEORDERHEADER"));
				pdPurchaseOrderHeader.create(poh);
				orders.put(key, poh);
			}
			PurchaseOrderLine pol = new PurchaseOrderLine();
			pol.setPurchaseOrderHeader(poh);
			pol.setProduct(new Product(pr.getProductID()));
			pol.setSizeDefinition(new SizeDefinition(pr.getSizeDefinitionID()));
			// The requisition quantity is cast to int for the line.
			pol.setQuantityOrdered((int) pr.getQuantity());
			pdPurchaseOrderLine.create(pol);
			// The subquery finds the requisition's work order line. When the requisition has none,
			// no row is updated.
			DbUtils.update("update WORKORDERLINE set PURCHASEORDERLINE_ID = ? where WORKORDERLINE_ID = (select WORKORDERLINE_ID from PURCHASEREQUISITION "
					+ "where PURCHASEREQUISITION_ID = ?)", pol.getID(), pr.getID());
			// The header ID is set on the requisition only after its line exists, and store() then
			// persists the requisition with it.
			pr.setPurchaseOrderHeaderID(poh.getID());
			pdPurchaseRequisition.store(pr);
		}
		return new ArrayList<>(orders.values());
	}
}
