/*
 * Builds the item description used for bundle assembly by copying the query's fields one to one
 * and adding one computed flag: whether the item's business unit may handle it. The flag is true
 * when the item's business unit is the current session's business unit. Otherwise it comes from a
 * data-layer check on the item's product.
 */
package obvatia.bl.bundle;

import obvatia.bl.GenericService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.bundle.UniqueItemInfoForBundleAssemblyDTO;
import obvatia.rest.client.dtos.bundle.UniqueItemInfoForBundleAssemblyQueryDTO;

import org.springframework.stereotype.Service;

@Service
public class UniqueBundleAssemblyService extends GenericService {

	private PDBusinessUnitActivities pdBusinessUnitActivities;

	/**
	 * Apart from the authorization flag, every value is taken unchanged from the query, so the
	 * query must not be null.
	 */
	public UniqueItemInfoForBundleAssemblyDTO buildUniqueItemForBundleAssembly(UniqueItemInfoForBundleAssemblyQueryDTO uniqueItemInfoQuery)
			throws ServerArchipelException {
		UniqueItemInfoForBundleAssemblyDTO uniqueItemInfo = new UniqueItemInfoForBundleAssemblyDTO();
		uniqueItemInfo.setUniqueItemID(uniqueItemInfoQuery.getUniqueItemID());
		uniqueItemInfo.setPoolItem(uniqueItemInfoQuery.getPoolItem());
		uniqueItemInfo.setBundleSize(uniqueItemInfoQuery.getBundleSize());
		uniqueItemInfo.setPrevStayID(uniqueItemInfoQuery.getPrevStayID());
		uniqueItemInfo.setPrevStayNumber(uniqueItemInfoQuery.getPrevStayNumber());
		uniqueItemInfo.setCustomerOwned(uniqueItemInfoQuery.isCustomerOwned());
		uniqueItemInfo.setMaxWashes(uniqueItemInfoQuery.getMaxWashes());
		uniqueItemInfo.setItemTotalWashes(uniqueItemInfoQuery.getItemTotalWashes());
		uniqueItemInfo.setProhibitDeliveryFlags(uniqueItemInfoQuery.isProhibitDeliveryFlags());
		uniqueItemInfo.setCurrentUniqueBundleID(uniqueItemInfoQuery.getCurrentUniqueBundleID());
		uniqueItemInfo.setActivePLPC(uniqueItemInfoQuery.isActivePLPC());
		// The product is read through getProduct().getID(), so the query must carry a product even
		// when the business unit matches.
		uniqueItemInfo.setAuthorizedBusinessUnitForItem(isAuthorizedBusinessUnit(uniqueItemInfoQuery.getBusinessUnitID(), uniqueItemInfoQuery.getProduct().getID()));
		return uniqueItemInfo;
	}

	private boolean isAuthorizedBusinessUnit(long uniqueItemBusinessUnitID, long uniqueItemProductID) throws ServerArchipelException{
		// The || short-circuits, so the product activity lookup runs only when the item belongs to
		// a different business unit than the session's current one. The lookup receives only the
		// product ID and not the item's business unit ID.
		return uniqueItemBusinessUnitID == ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID() ||
				(pdBusinessUnitActivities.existsBusinessUnitActivityForProduct(uniqueItemProductID));
	}

}
