/*
 * Converts between the client-side ScannedItemDTO and the customer-owned unique-item types, in
 * both directions. getDTOUniqueCustomerOwnedItem builds a new DTOUniqueCustomerOwnedItem from the
 * DTO's IDs. It copies idCode into primaryID and takes the processing business unit from the
 * current server session, not from the DTO, so it only works while a session is current.
 * getScannedItemDTO goes the other way from a UniqueItemNonPool, reading each ID from the item's
 * related objects and also filling uniqueItemID.
 */
package obvatia.rest.client.mappers.dtos.scan;

import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.garment.DTOUniqueCustomerOwnedItem;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

@Service
public class UniqueCustomerOwnedItemDTOMapper implements IABSInjectable {

	public DTOUniqueCustomerOwnedItem getDTOUniqueCustomerOwnedItem(ScannedItemDTO scannedItemDTO) {
		var dtoUniqueItem = new DTOUniqueCustomerOwnedItem();
		dtoUniqueItem.setCustomerID(scannedItemDTO.getCustomerID());
		dtoUniqueItem.setWearerEmploymentID(scannedItemDTO.getWearerEmploymentID());
		dtoUniqueItem.setProductID(scannedItemDTO.getProductID());
		dtoUniqueItem.setSizeDefinitionID(scannedItemDTO.getSizeDefinitionID());
		dtoUniqueItem.setFinishingMethodID(scannedItemDTO.getFinishingMethodID());
		dtoUniqueItem.setPrimaryID(scannedItemDTO.getIdCode());
		// The processing unit is session state, so the same DTO mapped under two sessions can
		// yield two different business units.
		dtoUniqueItem.setProcessingBU(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit());
		return dtoUniqueItem;	
	}
	
	public ScannedItemDTO getScannedItemDTO(UniqueItemNonPool uniqueItemNonPool) {
		var scannedItemDTO = new ScannedItemDTO();
		
		// Each related object (customer, wearer employment, product, size definition, finishing
		// method) is dereferenced with no null check, so every one must be set on the item.
		scannedItemDTO.setCustomerID(uniqueItemNonPool.getCustomer().getID());
		scannedItemDTO.setWearerEmploymentID(uniqueItemNonPool.getWearerEmployment().getID());
		scannedItemDTO.setProductID(uniqueItemNonPool.getProduct().getID());
		scannedItemDTO.setSizeDefinitionID(uniqueItemNonPool.getSizeDefinition().getID());
		scannedItemDTO.setFinishingMethodID(uniqueItemNonPool.getFinishingMethod().getID());
		scannedItemDTO.setIdCode(uniqueItemNonPool.getPrimaryID());
		// uniqueItemID is filled only in this direction; the DTO-to-item mapping above does not
		// carry it over.
		scannedItemDTO.setUniqueItemID(uniqueItemNonPool.getID());
		return scannedItemDTO;
		
	}
}
