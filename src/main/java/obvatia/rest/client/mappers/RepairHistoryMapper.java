/*
 * Maps a repair history record to and from its REST resource. Related objects (repair type,
 * customer, distribution point, wearer employment, product, unique item, business units) go out as
 * IDs. They come back as new instances built from those IDs. The pool flag decides which unique
 * item class is built on the way back. The repair date is converted between a timestamp and a long
 * UTC value.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.RepairHistoryResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class RepairHistoryMapper implements GenericMapper<RepairHistoryResource, RepairHistory> {

	@Override
	public void updateResourceFromPO(RepairHistoryResource repairHistoryResource, RepairHistory repairHistory) throws ServerArchipelException {
		// The repair type and the business unit are read without a null check, so a record lacking
		// either throws a NullPointerException here or below.
		repairHistoryResource.setRepairTypeID(repairHistory.getRepairType().getID());
		// An optional reference is sent only when present. When it is absent, the resource ID
		// keeps its earlier value.
		if (repairHistory.getCustomer() != null) {
			repairHistoryResource.setCustomerID(repairHistory.getCustomer().getID());
		}
		if (repairHistory.getDistributionPoint() != null) {
			repairHistoryResource.setDistributionPointID(repairHistory.getDistributionPoint().getID());
		}
		if (repairHistory.getWearerEmployment() != null) {
			repairHistoryResource.setWearerEmploymentID(repairHistory.getWearerEmployment().getID());
		}
		if (repairHistory.getProduct() != null) {
			// The product's ID is sent in the product link ID field.
			repairHistoryResource.setProductLinkID(repairHistory.getProduct().getID());
		}
		if (repairHistory.getUniqueItem() != null) {
			repairHistoryResource.setUniqueItemID(repairHistory.getUniqueItem().getID());
		}
		repairHistoryResource.setPool(repairHistory.isPool());
		if (repairHistory.getInvoicedBusinessUnit() != null) {
			repairHistoryResource.setInvoiceBusinessUnitID(repairHistory.getInvoicedBusinessUnit().getID());
		}
		repairHistoryResource.setPrimaryID(repairHistory.getPrimaryID());
		repairHistoryResource.setMinutes(repairHistory.getMinutes());
		repairHistoryResource.setCustomerOwned(repairHistory.isCustomerOwned());
		repairHistoryResource.setQuantity(repairHistory.getQuantity());
		repairHistoryResource.setBusinessUnitID(repairHistory.getBusinessUnit().getID());
		// The server's default time zone ID is passed along with the repair timestamp.
		repairHistoryResource.setRepairDate(ABSDateUtilsJavaScript.fromTimestampToLongUTC(repairHistory.getRepairDate(), TimeZone.getDefault().getID()));
		repairHistoryResource.setBusinessUnitID(repairHistory.getBusinessUnit().getID());
		repairHistoryResource.setDay(repairHistory.getDay());
		repairHistoryResource.setSystemUserID(repairHistory.getSystemUserID());
		repairHistoryResource.setTimestamp(repairHistory.getTimestamp());
	}

	@Override
	public void updatePOFromResource(RepairHistory repairHistory, RepairHistoryResource repairHistoryResource)
			throws ServerArchipelException {
		// The repair type is always built from the incoming ID, whatever its value.
		repairHistory.setRepairType(new RepairType(repairHistoryResource.getRepairTypeID()));
		// An optional reference is set only for IDs above zero. An ID of 0 leaves the record's
		// current reference in place.
		if (repairHistoryResource.getCustomerID() > 0) {
			repairHistory.setCustomer(new Customer(repairHistoryResource.getCustomerID()));
		}
		if (repairHistoryResource.getDistributionPointID() > 0) {
			repairHistory.setDistributionPoint(new DistributionPoint(repairHistoryResource.getDistributionPointID()));
		}
		if (repairHistoryResource.getWearerEmploymentID() > 0) {
			repairHistory.setWearerEmployment(new WearerEmployment(repairHistoryResource.getWearerEmploymentID()));
		}
		if (repairHistoryResource.getProductLinkID() > 0) {
			repairHistory.setProduct(new Product(repairHistoryResource.getProductLinkID()));
		}
		// The pool flag picks the class. For ID 55, true gives UniqueItemPool(55) and false gives
		// UniqueItemNonPool(55), so the flag must match the item the ID refers to.
		if (repairHistoryResource.getUniqueItemID() > 0) {
			repairHistory.setUniqueItem(repairHistoryResource.isPool() ? new UniqueItemPool(repairHistoryResource.getUniqueItemID()) 
					: new UniqueItemNonPool(repairHistoryResource.getUniqueItemID()));
		}
		repairHistory.setPool(repairHistoryResource.isPool());
		if (repairHistoryResource.getInvoiceBusinessUnitID() > 0) {
			repairHistory.setInvoicedBusinessUnit(new BusinessUnit(repairHistoryResource.getInvoiceBusinessUnitID()));
		}
		repairHistory.setPrimaryID(repairHistoryResource.getPrimaryID());
		repairHistory.setMinutes(repairHistoryResource.getMinutes());
		repairHistory.setCustomerOwned(repairHistoryResource.isCustomerOwned());
		repairHistory.setQuantity(repairHistoryResource.getQuantity());
		repairHistory.setRepairDate(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(repairHistoryResource.getRepairDate()));
		// Like the repair type, the business unit is always built from the incoming ID.
		repairHistory.setBusinessUnit(new BusinessUnit(repairHistoryResource.getBusinessUnitID()));
		repairHistory.setDay(repairHistoryResource.getDay());
		repairHistory.setSystemUserID(repairHistoryResource.getSystemUserID());
		repairHistory.setTimestamp(repairHistoryResource.getTimestamp());
	}
}
